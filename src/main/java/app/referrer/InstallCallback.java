/*
 * Callbacks for a background task: start, cancel, integer progress, and end with a Long result.
 */
package app.referrer;

public interface InstallCallback {
    void onStartBackgroundTask();

    void onCancelledTask();

    void onProgressUpdate(int progress);

    void onEndBackgroundTask(Long result);
}
