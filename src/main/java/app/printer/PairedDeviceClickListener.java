/*
 * Handles a tap on a paired printer row: it stops discovery, saves and connects the address at the
 * same position, then closes the picker.
 */
package app.printer;

import android.view.View;
import android.widget.AdapterView;

final class PairedDeviceClickListener implements AdapterView.OnItemClickListener {
    private DeviceListDialog dialog;

    PairedDeviceClickListener(DeviceListDialog deviceListDialog) {
        this.dialog = deviceListDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BtLog.info("Paired Device OnItemClick");
        this.dialog.adapter.cancelDiscovery();
        // An out-of-range position, such as the placeholder row with no address, is ignored, and
        // the picker still closes.
        try {
            String address = this.dialog.pairedAddresses.get(position);
            BtLog.info("Paired Device Address : " + address);
            BluetoothPrinter.INSTANCE.saveDevice(address);
        } catch (IndexOutOfBoundsException ignore) {
        }
        BluetoothPrinter.devicePickerOpen = false;
        this.dialog.dialog.cancel();
    }
}
