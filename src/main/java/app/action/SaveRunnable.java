/*
 * Holds a temp-save request. When run, it passes the stored document id, versions and form
 * parameters to the activity's sendTempSave.
 */
package app.action;

import com.example.jaitsign.MainActivity;
import com.google.gson.JsonObject;

public final class SaveRunnable implements Runnable
{
    public final MainActivity activity;
    public final String docId;
    public final String docVer;
    public final String formVer;
    public final JsonObject formParams;


    public SaveRunnable(MainActivity activity, String docId, String docVer, String formVer, JsonObject formParams)
    {
        this.activity = activity;
        this.docId = docId;
        this.docVer = docVer;
        this.formVer = formVer;
        this.formParams = formParams;
    }

    @Override
    public final void run()
    {
        // The final argument is always 0 for this runnable.
        activity.sendTempSave(docId, docVer, formVer, formParams, 0);
    }
}
