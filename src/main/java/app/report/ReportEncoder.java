package app.report;

import android.content.res.Resources;
import android.util.Log;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.initSet.CodeName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class ReportEncoder implements Encoder<InputStream>, ResourceTranscoder<Bitmap, BitmapDrawable> {
    public final Object context;

    public ReportEncoder (Object context) {
        this.context = context;
    }

    public ReportEncoder (Resources resources) {
        this.context = resources;
    }

    public String buildXmlReport(String request, HashMap<String, String> param
            ,String [] form_id, String [] form_name, String [] server_info)
    {
        StringBuilder sb = new StringBuilder();

        /* default setting */
        sb.append("<?xml version='1.0' encoding='utf-8' ?>")
                .append("<fos version='1.0'>")
                // global setting.
                .append("\t<global>")
                .append("\t\t<parameters>")
                /** default setting **/
                .append("\t\t<param key='today'><![CDATA[")
                .append(param.get("today")).append("]]></param> ")
                .append("\t\t<param key='time'><![CDATA[")
                .append(param.get("time")).append("]]></param> ");

        if(param.get("today_time") != null)
        {
            sb.append("\t\t<param key='today_time'><![CDATA[")
                    .append(param.get("today_time")).append("]]></param> ");
        }

        if(param.get("filename") != null && !param.get("filename").trim().isEmpty())
        {
            sb.append("\t\t<param key='filename'><![CDATA[")
                    .append(param.get("filename")).append("]]></param> ");
        }

        /** custom setting **/
        if(request.equals("temp"))
        {
            request = "demo";
        }else{
            if(param.get("진단명") == null)
                param.put("진단명", "");
            if(param.get("수술명") == null)
                param.put("수술명", "");
            sb
                    .append("\t\t<param key='hos_logo'><![CDATA[").append(param.get("hos_logo")).append("]]></param> ")
                    .append("\t\t<param key='ptname'><![CDATA[").append(param.get("ptname")).append("]]></param> ")
                    .append("\t\t<param key='age'><![CDATA[").append(param.get("age")).append("]]></param> ")
                    .append("\t\t<param key='sex'><![CDATA[").append(param.get("sex")).append("]]></param> ")
                    .append("\t\t<param key='age_sex'><![CDATA[").append(param.get("age")).append(" / ").append(param.get("sex")).append("]]></param> ")
                    .append("\t\t<param key='jumin_no'><![CDATA[").append(param.get("JUMIN_NO")).append("]]></param> ")
                    .append("\t\t<param key='jumin_no_all'><![CDATA[").append(param.get("JUMIN_NO_ALL")).append("]]></param> ")
                    .append("\t\t<param key='pt_birthday'><![CDATA[").append(param.get("PT_BIRTHDAY")).append("]]></param> ")
                    .append("\t\t<param key='pt_address'><![CDATA[").append(param.get("PT_ADDRESS")).append("]]></param> ")
                    .append("\t\t<param key='pt_phone'><![CDATA[").append(param.get("PT_PHONE")).append("]]></param> ")
                    .append("\t\t<param key='pt_home_phone'><![CDATA[").append(param.get("PT_HOME_PHONE")).append("]]></param> ")
                    .append("\t\t<param key='ptno'><![CDATA[").append(param.get("ptno")).append("]]></param> ")
                    .append("\t\t<param key='dr_name'><![CDATA[").append(param.get("DR_NAME")).append("]]></param> ")
                    .append("\t\t<param key='room'><![CDATA[").append(param.get("ROOM")).append("]]></param> ")
                    .append("\t\t<param key='hos_sign_1'><![CDATA[").append(param.get("hos_sign_1")).append("]]></param> ")
                    .append("\t\t<param key='hos_sign_2'><![CDATA[").append(param.get("hos_sign_2")).append("]]></param> ")
                    .append("\t\t<param key='hos_sign_login'><![CDATA[").append(param.get("hos_sign_login")).append("]]></param> ")
                    .append("\t\t<param key='hos_txt_1'><![CDATA[").append(param.get("hos_txt_1")).append("]]></param> ")
                    .append("\t\t<param key='pt_email'><![CDATA[").append(param.get("PT_EMAIL")).append("]]></param> ")
                    .append("\t\t<param key='dept_drcode'><![CDATA[").append(param.get("DEPT")).append("/").append(param.get("DR_NAME")).append("]]></param> ")
                    .append("\t\t<param key='disease_name'><![CDATA[").append(param.get("진단명").replaceAll("(\r\n|\r|\n|\n\r)", " ")).append("]]></param> ")
                    .append("\t\t<param key='surgery_name'><![CDATA[").append(param.get("수술명").replaceAll("(\r\n|\r|\n|\n\r)", " ")).append("]]></param> ")
                    .append("\t\t<param key='hos_name'><![CDATA[").append(param.get("hos_name")).append("]]></param> ")
                    .append("\t\t<param key='surgery_date'><![CDATA[").append(param.get("surgery_date")).append("]]></param> ")
                    .append("\t\t<param key='blood_1'><![CDATA[").append(param.get("blood_1")).append("]]></param> ")
                    .append("\t\t<param key='blood_2'><![CDATA[").append(param.get("blood_2")).append("]]></param> ")
                    .append("\t\t<param key='admission_date'><![CDATA[").append(param.get("admission_date")).append("]]></param> ")
                    .append("\t\t<param key='writer'><![CDATA[").append(param.get("writer")).append("]]></param> ")
                    .append("\t\t<param key='sex_age'><![CDATA[").append(param.get("sex")).append(" / ").append(param.get("age")).append("]]></param> ")
                    .append("\t\t<param key='licensecode'><![CDATA[").append(param.get("의사면허")).append("]]></param> ");

            String deptnm = "";
            MainActivity activity = (MainActivity) context;
            List<CodeName> deptlist = activity.initSet.getDeptcode();
            for (CodeName dept : deptlist) {
                if (dept.getCode().equals( param.get("DEPT"))) {
                    deptnm = dept.getName();
                }
            }
            sb.append("\t\t<param key='deptname'><![CDATA[").append(deptnm).append("]]></param> ")
                    .append("\t\t<param key='dept_deptname'><![CDATA[").append(param.get("DEPT")).append("/").append(deptnm).append("]]></param> ");

            if(MainActivity.loginUser.getcst().equals("cst106"))
            {
                sb.append("\t\t<param key='dept'><![CDATA[").append(deptnm).append("]]></param> ");
            }else {
                sb.append("\t\t<param key='dept'><![CDATA[").append(param.get("DEPT")).append("]]></param> ");
            }

            List<CodeName> wardlist = activity.initSet.getWardcode();
            String wardnm = "";
            for (CodeName ward : wardlist) {
                if (ward.getCode().equals( param.get("WARD").trim()) ) {
                    wardnm = ward.getName();
                }
            }
            sb.append("\t\t<param key='ward'><![CDATA[").append(wardnm).append("]]></param> ");
        }
        sb.append("\t\t</parameters>")
                .append("\t</global>");

        sb.append("\t<form-list>");

        /* form setting */
        for(int i=0; i<form_id.length; i++)
        {
            if (request.equals("new")) {
                // 폼정보
                sb.append("        <form name= '").append(form_name[i])
                        .append("' open-sequence='").append(i)
                        .append("' path='").append(server_info == null ? param.get("serverInfo") : server_info[i])
                        .append("' request-encode = 'utf-8' response-encode='utf-8'>")
                        // 폼에대한 매개변수
                        .append("\t        <parameters>")
                        .append("\t        </parameters>")
                        // 팬드로잉
                        .append("             <attachments>")
                        .append("                 <pen-drawing>")
                        .append("                     <document path='http://").append(MainActivity.loginUser.getIp()).append("/jaitsign/LoadPenDrawing' method='get'>")
                        .append("                         <pen-drawing-get-parameters>")
                        .append("                             <post-param key='userId'><![CDATA[").append(MainActivity.loginUser.getIdnumber())
                        .append("]]></post-param>                             <post-param key='doc_id'><![CDATA[").append(form_id[i]).append("]]></post-param>")
                        .append("                         </pen-drawing-get-parameters>")
                        .append("                     </document>")
                        .append("                 </pen-drawing>")
                        .append("             </attachments>")
                        // parameter
                        .append("            <form-get-parameters>")
                        .append("<post-param key='use-repository'>").append("<![CDATA[true]]>").append("</post-param>")
                        .append("<post-param key='parameter'>").append("<![CDATA[{'formId':'")
                        .append(form_id[i]).append("', 'formVersion':'")
                        .append(param.get("formVersion")).append("'}]]>").append("</post-param>")
                        .append("\t            </form-get-parameters>")
                        .append("         </form>");

            } else if(request.equals("demo")){
                sb.append("        <form name='").append(form_name[i])
                        .append("' open-sequence='").append(i).append("' path='")
                        .append(server_info[i])
                        .append("' ").append("request-encode='UTF-8' response-encode='utf-8'>")
                        .append("            <form-get-parameters>")
                        .append("            </form-get-parameters>")
                        .append("            <parameters>")
                        .append("            </parameters>")
                        .append("        </form>");
            }
        }
        /* close tag */
        sb.append("    </form-list>")
                .append("</fos>");


        return sb.toString();
    }

    // Copies the stream into the file through a pooled buffer.
    @Override
    public boolean encode(InputStream data, File file, Options options) {
        OutputStream os = null;
        ArrayPool arrayPool = (ArrayPool) context;
        byte[] buffer = arrayPool.get(65536, byte[].class);
        try{
            os = new FileOutputStream(file);
            int read;
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.close();

            return true;

        }catch (IOException e){
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        }finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            arrayPool.put(buffer);
        }

        return false;
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> resource, Options options) {
        Resources res = (Resources) context;

        return resource == null ? null : LazyBitmapDrawableResource.obtain(res, resource);
    }
}
