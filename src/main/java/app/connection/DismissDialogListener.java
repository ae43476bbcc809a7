/*
 * Handles a dialog button by closing the dialog it was clicked in. The action value chooses a
 * branch, but each branch dismisses in the same way.
 */
package app.connection;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int action;

    public DismissDialogListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // UpdateCheckTask passes action 0 for the viewer dialog's close button.
        switch (action) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
