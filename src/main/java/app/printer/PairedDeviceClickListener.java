package app.printer;

import android.view.View;
import android.widget.AdapterView;

final class PairedDeviceClickListener implements AdapterView.OnItemClickListener {
    private DeviceListDialog dialog;

    PairedDeviceClickListener(DeviceListDialog deviceListDialog) {
        this.dialog = deviceListDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        BtLog.info("Paired Device OnItemClick");
        // Discovery is stopped before connecting.
        this.dialog.adapter.cancelDiscovery();
        // The "No paired devices found" row has no address. The index error is ignored and the
        // dialog just closes.
        try {
            String str = (String) this.dialog.pairedAddresses.get(i);
            BtLog.info("Paired Device Address : " + str);
            BluetoothPrinter.INSTANCE.saveDevice(str);
        } catch (IndexOutOfBoundsException ignore) {
        }
        BluetoothPrinter.devicePickerOpen = false;
        this.dialog.dialog.cancel();
    }
}
