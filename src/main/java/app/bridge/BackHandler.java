/*
 * Handles a back press for one of two targets chosen by kind. For kind 0 the target is a
 * CustomerServiceActivity: the WebView goes back one page, or the activity finishes when there is
 * no history. For kind 1 the target is a FragmentBackStack: the top entry is popped when the
 * stack's own back handler is enabled, and otherwise the press goes on to the stack's dispatcher.
 */
package app.bridge;

import android.webkit.WebView;

import androidx.fragment.app.BackStackEntry;
import androidx.fragment.app.FragmentBackStack;

import com.mitavel.family.CustomerServiceActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import ui.BackDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackHandler implements BackDelegate {
    /**
     * Holds a CustomerServiceActivity when kind is 0 and a FragmentBackStack when kind is 1;
     * onBack casts it on that basis.
     */
    public Object target;
    /**
     * Starts true for the activity handler and false for the stack handler.
     */
    public boolean enabled;
    public final CopyOnWriteArrayList callbacks;
    public Function0 callback;
    public int kind;

    public BackHandler(boolean enabled) {
        this.enabled = enabled;
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    public BackHandler(CustomerServiceActivity customerServiceActivity) {
        this(true);
        this.kind = 0;
        this.target = customerServiceActivity;
    }

    public BackHandler(FragmentBackStack manager) {
        this(false);
        this.kind = 1;
        this.target = manager;
    }

    @Override // ui.BackDelegate
    public final void handleBack() {
        onBack();
    }

    public final void onBack() {
        switch (this.kind) {
            case 0:
                CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) this.target;
                WebView webView = customerServiceActivity.webView;
                // webView is set later, so a back press before it exists throws an
                // uninitialized-property error.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (webView.canGoBack()) {
                    WebView webView2 = customerServiceActivity.webView;
                    if (webView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView2.goBack();
                    return;
                }
                customerServiceActivity.finish();
                return;
            default:
                FragmentBackStack manager = (FragmentBackStack) this.target;
                // Pending actions run before backHandler.enabled is read, so the flag is checked
                // after they run.
                manager.execPendingActions(true);
                if (manager.backHandler.enabled) {
                    manager.execPendingActions(false);
                    manager.ensureExecReady(true);
                    ArrayList records = manager.poppedRecords;
                    ArrayList isPop = manager.popFlags;
                    ArrayList backStack = manager.backStack;
                    // lastIndex is size - 1, so the loop moves exactly one entry, the top of the
                    // back stack, into poppedRecords with a TRUE flag in popFlags.
                    int lastIndex = (backStack == null || backStack.isEmpty()) ? -1 : manager.backStack.size() - 1;
                    if (lastIndex >= 0) {
                        for (int index = manager.backStack.size() - 1; index >= lastIndex; index--) {
                            records.add((BackStackEntry) manager.backStack.remove(index));
                            isPop.add(Boolean.TRUE);
                        }
                        // executingTransactions is set before the records run; cleanupExec is
                        // responsible for resetting state afterwards.
                        manager.executingTransactions = true;
                        try {
                            manager.executeRecords(manager.poppedRecords, manager.popFlags);
                        } finally {
                            // cleanupExec runs in finally, so it happens even when executeRecords
                            // throws.
                            manager.cleanupExec();
                        }
                    }
                    // Runs whether or not anything was popped, so enabled is recomputed from the
                    // stack as it now is.
                    manager.updateBackHandlerEnabled();
                    // Drops every active entry whose value is null.
                    manager.store.active.values().removeAll(Collections.singleton(null));
                } else {
                    // A disabled stack handler passes the press on to the dispatcher rather than
                    // popping.
                    manager.dispatcher.onBackPressed();
                }
                return;
        }
    }
}
