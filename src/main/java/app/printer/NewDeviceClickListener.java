/*
 * Handles a tap on a newly found device: it stops discovery, saves and connects the address at
 * that position, then closes the picker.
 */
package app.printer;

import android.view.View;
import android.widget.AdapterView;

final class NewDeviceClickListener implements AdapterView.OnItemClickListener {
    private DeviceListDialog dialog;

    NewDeviceClickListener(DeviceListDialog deviceListDialog) {
        this.dialog = deviceListDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BtLog.info("New Device OnItemClick");
        this.dialog.adapter.cancelDiscovery();
        try {
            String address = this.dialog.newAddresses.get(position);
            BtLog.info("New Device Address : " + address);
            BluetoothPrinter bluetoothPrinter = BluetoothPrinter.INSTANCE;
            // Set before saveDevice so resumeConnection and ensureServerStarted leave the new link
            // alone.
            bluetoothPrinter.autoConnect = true;
            bluetoothPrinter.saveDevice(address);
        } catch (IndexOutOfBoundsException e) {
            BtLog.error("ERROR in New Device", e);
            BtLog.logException(e);
        }
        BluetoothPrinter.devicePickerOpen = false;
        // cancel also fires CancelListener, which disposes the dialog.
        this.dialog.dialog.cancel();
    }
}
