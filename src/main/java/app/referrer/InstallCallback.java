package app.referrer;

public interface InstallCallback {
    void onSuccess();

    void onFailure();

    void onStatusChanged(int state);

    void onTimestamp(Long timestamp);
}
