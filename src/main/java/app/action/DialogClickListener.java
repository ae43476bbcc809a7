/*
 * Handles dialog buttons by action number. Action 0 ends MainActivity's processing and dismisses
 * the dialog; 1 and any other value dismiss it and call finishAffinity on a LoginActivity.
 */
package app.action;

import android.content.DialogInterface;

import app.report.BaseActivity;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.ui.activity.LoginActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final BaseActivity target;
    public final int action;


    public DialogClickListener(BaseActivity target, int action)
    {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (action)
        {
            // Action 0 requires the target to be a MainActivity.
            case 0:
                ((MainActivity)this.target).endProcessing();
                dialog.dismiss();
                break;

            case 1:
            // Action 1 and any unknown value require a LoginActivity target.
            default:
                LoginActivity activity = (LoginActivity)target;
                dialog.dismiss();
                activity.finishAffinity();
                break;
        }
    }
}
