package app.connection;

import android.content.DialogInterface;

import com.example.jaitsign.ui.activity.LoginActivity;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int action;

    public DismissDialogListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                int pERMISSION_REQUEST_CODE = LoginActivity.PERMISSION_REQUEST_CODE;
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
