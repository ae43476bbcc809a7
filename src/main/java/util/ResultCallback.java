package util;

public interface ResultCallback {
    void onFail(String message, String detail);
}
