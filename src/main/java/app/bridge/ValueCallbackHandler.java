/*
 * Receives a string result from the WebView and passes it to a MainActivity handler chosen by
 * kind.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.mitavel.family.MainActivity;

public final class ValueCallbackHandler implements ValueCallback {
    public final MainActivity activity;
    public final int kind;

    public ValueCallbackHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Kind 0 stores synced guard keys; any other kind handles a back result. The value is cast
        // to String, so any other type throws.
        switch (this.kind) {
            case 0:
                MainActivity.storeSyncedGuardKeys(this.activity, (String) obj);
                break;
            default:
                MainActivity.handleBackResult(this.activity, (String) obj);
                break;
        }
    }
}
