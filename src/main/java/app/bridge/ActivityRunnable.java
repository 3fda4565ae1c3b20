/*
 * Runs one MainActivity action chosen by kind, so that the action can be posted, for example
 * through runOnUiThread.
 */
package app.bridge;

import com.mitavel.family.MainActivity;

public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.queryGuardKeysFromWebView(this.activity);
                break;
            case 1:
                MainActivity.flushNativeAlertFromIntent(this.activity);
                break;
            case 2:
                MainActivity.notifyFamilyResume(this.activity);
                break;
            case 3:
                this.activity.loadServerUrl();
                break;
            // Kind 4, which ServerJsBridge.resetServer posts, and any other unlisted kind reload
            // the server URL just as kind 3 does.
            default:
                this.activity.loadServerUrl();
                break;
        }
    }
}
