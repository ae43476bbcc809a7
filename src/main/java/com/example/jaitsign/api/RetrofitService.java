/*
 * Declares the server's HTTP endpoints under "jaitsign/" and builds a client for them. create
 * turns the address into a base URL and posts every callback to the main looper's handler, so
 * enqueue callbacks may touch views. The scalars converter is registered before Gson, so String
 * answers such as DecryptJuminAll's are read as plain text and every other type goes to Gson.
 */
package com.example.jaitsign.api;

import android.os.Handler;
import android.os.Looper;

import com.example.jaitsign.data.Data;
import com.example.jaitsign.data.initSet.InitSet;
import com.example.jaitsign.data.login.LoginUser;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The app's server. Answers come back on the main thread.
 */
public interface RetrofitService {

    static RetrofitService create(String server) {
        // Retrofit runs callbacks on the executor it is given, and posting to this handler puts
        // them on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(normalizeBaseUrl(server))
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitService.class);
    }

    // "http://" is added when the address has no scheme, and the url ends with "/".
    static String normalizeBaseUrl(String ip) {
        String url = ip.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The fields are sent URL-encoded, and Gson fills LoginUser from the JSON answer.
     */
    @FormUrlEncoded
    @POST("jaitsign/Login")
    Call<LoginUser> Login(@Field("id") String id, @Field("pw") String pw);

    @FormUrlEncoded
    @POST("jaitsign/InitSet")
    Call<InitSet> InitSet(@Field("cst") String cst);

    @FormUrlEncoded
    @POST("jaitsign/PatientList")
    Call<List<Data>> PatientList(@Field("tab") String tab, @Field("cst") String cst);

    @POST("jaitsign/DownloadFromServer")
    Call<Object> DownloadFromServer(@Body JsonObject body);

    @POST("jaitsign/Doctemshare_Update")
    Call<Object> Doctemshare_Update(@Body JsonObject body);

    @POST("jaitsign/DocComple_Update")
    Call<Object> DocComple_Update(@Body JsonObject body);

    @FormUrlEncoded
    @POST("jaitsign/DecryptJuminAll")
    Call<String> DecryptJuminAll(@Field("jumin") String jumin);

    /**
     * Each map entry goes out as a named part beside the file parts.
     */
    @Multipart
    @POST("jaitsign/Upload")
    Call<Object> Upload(@PartMap Map<String, RequestBody> fields, @Part List<MultipartBody.Part> files);

    @POST("jaitsign/SaveRecord")
    Call<Object> SaveRecord(@Body JsonObject body);

    @POST("jaitsign/TempSave")
    Call<Object> TempSave(@Body JsonObject body);

    @Multipart
    @POST("jaitsign/TempFileUpload")
    Call<Object> TempFileUpload(@Part MultipartBody.Part file);
}
