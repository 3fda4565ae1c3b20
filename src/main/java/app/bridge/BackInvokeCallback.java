/*
 * Routes a platform back-invoked event to its target, so one callback class can serve the
 * activity's predictive back, Kotlin lambdas, BackDelegate objects and plain runnables.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.mitavel.family.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import ui.BackDelegate;

/**
 * kind fixes the target type: 0 MainActivity, 1 Function0, 2 BackDelegate, other Runnable. A
 * mismatched target fails the cast.
 */
public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    /**
     * The target is not checked here; a wrong type or null shows up only when back is invoked.
     */
    public BackInvokeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        switch (this.kind) {
            case 0:
                MainActivity.onPredictiveBack((MainActivity) this.target);
                break;
            case 1:
                Function0 onBackCallback = (Function0) this.target;
                // Throws for a null lambda before invoke is attempted.
                Intrinsics.checkNotNullParameter(onBackCallback, "$onBackInvoked");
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
