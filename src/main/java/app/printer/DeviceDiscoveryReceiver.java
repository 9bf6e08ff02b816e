/*
 * Handles Bluetooth broadcasts for a DeviceListDialog. During discovery it lists unpaired devices
 * whose names pass BluetoothPrinter.isPrinterName, keeping the display row in newAdapter and the
 * address in newAddresses at the same position. When discovery finishes it hides the progress bar.
 * A device reaching the bonded state clears BluetoothPrinter.INSTANCE.autoConnect.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class DeviceDiscoveryReceiver extends BroadcastReceiver {

    private DeviceListDialog dialog;

    DeviceDiscoveryReceiver(DeviceListDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // If it's already paired, skip it
            int bondState = device.getBondState();
            if (bondState != BluetoothDevice.BOND_BONDED) {
                //list it only if it's a printer
                if (BluetoothPrinter.isPrinterName(device.getName())) {
                    // When BtLog.isDebug() is true, the row also shows the address on a second
                    // line.
                    if (BtLog.isDebug()) {
                        dialog.newAdapter.add(device.getName() + "\n" + device.getAddress());
                    } else {
                        dialog.newAdapter.add(device.getName());
                    }

                    // Added alongside the row, so a row's index also finds its address.
                    dialog.newAddresses.add(device.getAddress());
                }
            }
        }

        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // The progress bar is hidden. The "No devices found" row is added only when no
            // printer was listed during discovery.
            dialog.progressBar.setVisibility(View.GONE);
            if (dialog.newAdapter.getCount() == 0) {
                // This placeholder row has no matching entry in newAddresses.
                dialog.newAdapter.add("No devices found");
            }
        }

        else if (BluetoothDevice.ACTION_UUID.equals(action)) {
            BtLog.log("ACTION_UUID");
        }

        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                BluetoothPrinter.INSTANCE.autoConnect = false;
            }
        }

    }
}
