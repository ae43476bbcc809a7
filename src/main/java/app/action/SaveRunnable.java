package app.action;

import com.example.jaitsign.MainActivity;
import com.google.gson.JsonObject;

/**
 * The field names do not match their use: path, name and code are passed on as doc id, doc version
 * and form version.
 */
public final class SaveRunnable implements Runnable
{
    public final MainActivity activity;
    public final String path;
    public final String name;
    public final String code;
    public final JsonObject formParams;


    public SaveRunnable(MainActivity activity, String path, String name, String code, JsonObject formParams)
    {
        this.activity = activity;
        this.path = path;
        this.name = name;
        this.code = code;
        this.formParams = formParams;
    }

    @Override
    public final void run()
    {
        MainActivity activity = this.activity;
        String docid = this.path;
        String docVer = this.name;
        String formVer = this.code;
        JsonObject params = this.formParams;
        activity.sendTempSave(docid, docVer, formVer, params, 0);
    }
}
