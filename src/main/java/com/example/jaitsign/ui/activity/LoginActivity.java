package com.example.jaitsign.ui.activity;

import app.report.BaseActivity;
import com.example.jaitsign.api.RetrofitService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.JsonTreeWriter;

import databinding.LoginBinding;
import logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

// Login screen. Holds its APK file model, its state fields, and helpers for
// version comparison, path handling, file deletion and fetching the list of
// APK files from the server.
public class LoginActivity extends BaseActivity {
    public static final int PERMISSION_REQUEST_CODE = 0;

    public LoginBinding binding;
    public String dataDir = "";
    public String apkName = "";
    public String password = "";
    public final String apkPath = "/storage/emulated/0/jaitsign/apk";
    public String pendingApkName = "";
    public boolean downloading = false;
    public long downloadedBytes = 0;
    public boolean needsEformInstall = false;
    public boolean autoLogin = false;
    public String serverIp = "";

    public static final class ApkFileInfo {
        public String fileName;
        public long fileSize;
    }

    public static String buildUpdateUrl(LoginActivity activity, String baseUrl, String fileName) throws MalformedURLException {
        String base = sanitize(baseUrl);
        String name = normalizePath(fileName);
        // An empty base or file name after cleanup is rejected instead of producing a partial URL.
        if (base.equals("") || name.equals("")) throw new MalformedURLException("empty update url");
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    // Compares by the version number in the file names, falling back to the file names themselves.
    public static int compareApkVersion(String leftFileName, String rightFileName) {
        String leftVersion = extractVersion(leftFileName);
        String rightVersion = extractVersion(rightFileName);
        // A side with no version is compared as "0", so a versioned name ranks above an
        // unversioned one. A part that is not a number or overflows int makes compareVersions
        // throw; that falls back to comparing file names, and so do equal versions.
        if (!leftVersion.equals("") || !rightVersion.equals("")) {
            try {
                int compared = compareVersions(leftVersion, rightVersion);
                if (compared != 0) return compared;
            } catch (Exception ignored) {
            }
        }
        return fileNameOf(leftFileName).compareToIgnoreCase(fileNameOf(rightFileName));
    }

    public static int compareVersions(String left, String right) {
        // A null or blank version counts as "0". Missing trailing parts count as 0, so "1.2"
        // equals "1.2.0". Parts compare numerically: "1.10" is greater than "1.9".
        String[] leftParts = (left == null || left.trim().isEmpty() ? "0" : left).split("\\.");
        String[] rightParts = (right == null || right.trim().isEmpty() ? "0" : right).split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i += 1) {
            int leftValue = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            if (leftValue < rightValue) return -1;
            if (leftValue > rightValue) return 1;
        }
        return 0;
    }

    public static void deleteFileOrThrow(File file) throws IOException {
        // A file that doesn't exist is not an error. Only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete file: " + file.getAbsolutePath());
        }
    }

    public static void deleteInvalidApk(File file) {
        // A failed delete is only logged, never thrown.
        if (file.exists() && !file.delete()) {
            AppLogger.getInstance().log(1, "invalid apk delete failed: " + file.getAbsolutePath());
        }
    }

    public static void clearDocSaveDir() {
        File dir = new File("/storage/emulated/0/jaitsign/doc_save");
        try {
            while (dir.exists()) {
                File[] imgFiles = dir.listFiles();

                for (int i = 0; i < imgFiles.length; i++) {
                    imgFiles[i].delete();
                }

                if (imgFiles.length == 0 && dir.isDirectory()) {
                    dir.delete();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Returns the last dotted version number found in the file name.
    public static String extractVersion(String fileName) {
        String base = fileNameOf(fileName);
        String lower = base.toLowerCase(java.util.Locale.US);
        // The extension is cut off first so ".apk" can't join the match. At least one dot is
        // needed, so "app7.apk" gives "". The last match wins: "b2.0-v1.4.3.apk" gives "1.4.3".
        if (lower.endsWith(".apk")) base = base.substring(0, base.length() - 4);
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)+)").matcher(base);
        String last = "";
        while (matcher.find()) last = matcher.group(1);
        return stripApkExtension(last);
    }

    public static String fileNameOf(String path) {
        String normalized = normalizePath(path);
        int slash = normalized.lastIndexOf("/");
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    public static boolean isApkFile(String fileName) {
        String normalized = normalizePath(fileName).toLowerCase(java.util.Locale.US);
        // Empty names and names under "logs/" are rejected. That check relies on normalizePath
        // having removed leading slashes.
        return !normalized.equals("") && normalized.endsWith(".apk") && !normalized.endsWith(".apk.tmp") && !normalized.startsWith("logs/");
    }

    public static String normalizePath(String value) {
        String normalized = sanitize(value).replace("\\", "/");
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized;
    }

    public static String sanitize(String value) {
        // Null becomes "". CR, LF, tab and double quotes are removed anywhere in the string, then
        // it is trimmed.
        return value == null ? "" : value.replace("\r", "").replace("\n", "").replace("\t", "").replace("\"", "").trim();
    }

    public static String stripApkExtension(String value) {
        String result = sanitize(value);
        if (result.toLowerCase().endsWith(".apk")) result = result.substring(0, result.length() - 4);
        return result;
    }

    public static java.util.ArrayList<ApkFileInfo> fetchApkList(String server) throws IOException {
        Gson jsonSerializer = new Gson();
        JsonObject contents = new JsonObject();
        contents.addProperty("clientType", "android_apk");

        java.util.ArrayList<ApkFileInfo> emptyList = new java.util.ArrayList();
        JsonTreeWriter emptyFilesJson = new JsonTreeWriter();
        jsonSerializer.toJson(emptyList, emptyList.getClass(), emptyFilesJson);
        contents.add("files", emptyFilesJson.get());

        JsonObject request = new JsonObject();
        // The server receives "contents" as a JSON string holding the object, not as a nested
        // object. That object asks for client type android_apk and sends an empty files array.
        request.addProperty("contents", contents.toString());

        Response response = RetrofitService.create(server).DownloadFromServer(request).execute();
        AppLogger.getInstance().log(1,"server download apk list response: success=" + response.isSuccessful()
                + ", code=" + response.code());
        // A failed HTTP status or empty body gives an empty list, not an exception. Only network
        // failures from execute() throw.
        if (!response.isSuccessful() || response.body() == null) {
            return new java.util.ArrayList<>();
        }

        Map root = (Map) response.body();
        Object resultString = root.get("resultString");
        // Only this exact resultString counts as success. Anything else is logged and gives an
        // empty list.
        if (resultString == null || !"성공".equals(String.valueOf(resultString))) {
            AppLogger.getInstance().log(3,"server download apk list returned non-success result: " + resultString);
            return new java.util.ArrayList<>();
        }

        java.util.ArrayList<ApkFileInfo> result = new java.util.ArrayList<>();
        Object files = root.get("files");
        if (!(files instanceof java.util.List)) {
            return result;
        }

        for (Object item : (java.util.List<?>) files) {
            if (!(item instanceof Map)) {
                continue;
            }

            Map file = (Map) item;
            Object rawName = file.get("fileName");
            String fileName = normalizePath(rawName == null ? "" : String.valueOf(rawName));
            if (!isApkFile(fileName)) {
                continue;
            }

            ApkFileInfo info = new ApkFileInfo();
            info.fileName = fileName;

            Object rawSize = file.get("fileSize");
            // The size may come as a number or a numeric string. An unparsable or missing size
            // leaves 0.
            if (rawSize instanceof Number) {
                info.fileSize = ((Number) rawSize).longValue();
            } else if (rawSize != null) {
                try {
                    info.fileSize = Long.parseLong(String.valueOf(rawSize));
                } catch (Exception ignored) {
                    info.fileSize = 0;
                }
            }

            result.add(info);
        }

        AppLogger.getInstance().log(1,"server download apk file count: " + result.size());
        return result;
    }

    public static ApkFileInfo latestApk(java.util.ArrayList<ApkFileInfo> files) {
        ApkFileInfo latest = null;
        for (ApkFileInfo info : files) {
            if (info == null || !isApkFile(info.fileName)) continue;
            // The comparison is strictly greater, so on a tie the earlier entry stays. The result
            // is null when no entry is a valid APK.
            if (latest == null || compareApkVersion(info.fileName, latest.fileName) > 0) {
                latest = info;
            }
        }
        return latest;
    }

    // Returns the file whose version matches apkName; with no name given, the newest file.
    public static ApkFileInfo findApkByName(String apkName, java.util.ArrayList<ApkFileInfo> files) {
        // The ".apk" suffix is stripped so "1.2.3.apk" and "1.2.3" both match the version "1.2.3".
        String wanted = stripApkExtension(apkName);
        ApkFileInfo newest = null;
        for (ApkFileInfo info : files) {
            if (info == null || !isApkFile(info.fileName)) continue;
            String version = extractVersion(info.fileName);
            if (!wanted.equals("") && wanted.equals(version)) return info;
            if (newest == null || compareApkVersion(info.fileName, newest.fileName) > 0) newest = info;
        }
        // When a name was given but no version matched, the result is null, not the newest file.
        return wanted.equals("") ? newest : null;
    }

}
