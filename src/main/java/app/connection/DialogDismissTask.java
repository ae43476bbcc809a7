/*
 * Closes the held AlertDialog when run. UpdateCheckTask posts it with a 10000 ms delay to close
 * its install notice.
 */
package app.connection;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissTask implements Runnable {
    public final AlertDialog dialog;

    public DialogDismissTask(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
