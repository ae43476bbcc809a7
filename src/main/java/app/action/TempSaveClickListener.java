/*
 * On a dialog button click, builds the form map for a temp save and encodes it as a "temp" XML
 * report that points at the given file. It then uploads the report through TempSaveUploadTask on a
 * new thread.
 */
package app.action;

import android.content.DialogInterface;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.TempSaveUploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class TempSaveClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final Map<String,String> params;
    public final String[] codes;
    public final String[] names;
    public final String tabName;
    public final File file;

    public TempSaveClickListener(MainActivity activity, Map<String,String> params, String[] codes, String[] names, String tabName, File file)
    {
        this.activity = activity;
        this.params = params;
        this.codes = codes;
        this.names = names;
        this.tabName = tabName;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        HashMap<String, String> args = activity.buildFormMap(params, codes, names, true, tabName);
        // The file info is set on the activity before the XML is built from the same path.
        activity.setFileInfo(file.getAbsolutePath(), "", false, -1, 0, "");
        String xml = activity.reportEncoder.buildXmlReport("temp", args, codes, names, new String[]{file.getAbsolutePath()});
        MainActivity.RequestTask task = new TempSaveUploadTask(activity, xml);
        task.label = "";
        // Starting a Thread keeps the upload off the thread that delivered the click.
        new Thread(task).start();
    }
}
