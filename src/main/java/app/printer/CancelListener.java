/*
 * Dialog cancel callback that calls dispose on the device list dialog, which cancels discovery,
 * clears the picker flag and unregisters the receiver.
 */
package app.printer;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    private DeviceListDialog deviceListDialog;

    CancelListener(DeviceListDialog deviceListDialog) {
        this.deviceListDialog = deviceListDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.deviceListDialog.dispose();
    }
}
