package app.printer;

import android.view.View;
import android.widget.AdapterView;

final class NewDeviceClickListener implements AdapterView.OnItemClickListener {
    private DeviceListDialog dialog;

    NewDeviceClickListener(DeviceListDialog deviceListDialog) {
        this.dialog = deviceListDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        BtLog.info("New Device OnItemClick");
        this.dialog.adapter.cancelDiscovery();
        try {
            String str = (String) this.dialog.newAddresses.get(i);
            BtLog.info("New Device Address : " + str);
            BluetoothPrinter bluetoothPrinter = BluetoothPrinter.INSTANCE;
            // Set before saveDevice so that resumeConnection and ensureServerStarted leave the new
            // connection attempt alone.
            bluetoothPrinter.autoConnect = true;
            bluetoothPrinter.saveDevice(str);
        } catch (IndexOutOfBoundsException e) {
            BtLog.error("ERROR in New Device", e);
            BtLog.logException(e);
        }
        // The flag is cleared and the dialog closed even when the row had no address.
        BluetoothPrinter.devicePickerOpen = false;
        this.dialog.dialog.cancel();
    }
}
