/*
 * Starts a fresh Bluetooth device scan from the picker and switches the dialog to its scanning
 * look.
 */
package app.printer;

import android.view.View;

final class ScanButtonListener implements View.OnClickListener {
    private DeviceListDialog dialog;

    ScanButtonListener(DeviceListDialog deviceListDialog) {
        this.dialog = deviceListDialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.activity.setProgressBarIndeterminateVisibility(true);
        this.dialog.newLabel.setVisibility(View.VISIBLE);
        // Any running scan is cancelled first so that startDiscovery begins a new one.
        if (this.dialog.adapter.isDiscovering()) {
            this.dialog.adapter.cancelDiscovery();
        }
        this.dialog.adapter.startDiscovery();
        view.setVisibility(View.GONE);
        this.dialog.progressBar.setVisibility(View.VISIBLE);
    }
}
