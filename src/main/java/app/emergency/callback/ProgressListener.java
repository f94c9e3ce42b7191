/*
 * Reports a float progress value and shows, hides, enables or disables a progress view.
 */
package app.emergency.callback;

public interface ProgressListener {

    void onProgress(float progress);
    void setVisible(boolean visible);
    void setEnabled(boolean enabled);
}
