package app.bridge;

import android.window.OnBackInvokedCallback;

import com.mitavel.family.MainActivity;

import a0.d_2;
import callback.OnBackCallback;
import ui.BackDelegate;

/**
 * kind fixes the target type: 0 MainActivity, 1 OnBackCallback, 2 BackDelegate, other Runnable. A
 * mismatched target fails the cast.
 */
public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackInvokeCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        switch (this.kind) {
            case 0:
                MainActivity.onPredictiveBack((MainActivity) this.target);
                break;
            case 1:
                OnBackCallback onBackCallback = (OnBackCallback) this.target;
                d_2.e(onBackCallback, "$onBackInvoked");
                onBackCallback.invoke();
                break;
            case 2:
                ((BackDelegate) this.target).handleBack();
                break;
            default:
                ((Runnable) this.target).run();
                break;
        }
    }
}
