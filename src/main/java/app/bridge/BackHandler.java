package app.bridge;

import android.webkit.WebView;

import com.mitavel.family.CustomerServiceActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import ui.BackDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Back action with two variants chosen by kind: 0 drives a CustomerServiceActivity WebView, 1 a
 * fragment manager. The target cast depends on the matching constructor.
 */
public final class BackHandler implements BackDelegate {
    public Object target;
    public boolean enabled;
    public final CopyOnWriteArrayList callbacks;
    public Function0 callback;
    public int kind;

    public BackHandler(boolean enabled) {
        this.enabled = enabled;
        // Copy-on-write, so the list can be iterated while entries are added or removed.
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    public BackHandler(CustomerServiceActivity customerServiceActivity) {
        this(true);
        this.kind = 0;
        this.target = customerServiceActivity;
    }

    public BackHandler(androidx.fragment.app.r_2 manager) {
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
                if (webView == null) {
                    // A null webView ends in an exception here; the activity is not finished.
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Steps back through WebView history first. The activity finishes only when no
                // history remains.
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
                androidx.fragment.app.r_2 manager = (androidx.fragment.app.r_2) this.target;
                manager.f(true);
                if (manager.g.enabled) {
                    manager.f(false);
                    manager.e(true);
                    ArrayList records = manager.B;
                    ArrayList isPop = manager.C;
                    ArrayList backStack = manager.d;
                    // lastIndex is size - 1, so the loop moves exactly one entry, the top of d,
                    // into B with a TRUE flag in C.
                    int lastIndex = (backStack == null || backStack.isEmpty()) ? -1 : manager.d.size() - 1;
                    if (lastIndex >= 0) {
                        for (int index = manager.d.size() - 1; index >= lastIndex; index--) {
                            records.add((androidx.fragment.app.a_2) manager.d.remove(index));
                            isPop.add(Boolean.TRUE);
                        }
                        manager.b = true;
                        try {
                            manager.j(manager.B, manager.C);
                        } finally {
                            // a() runs in finally, so it happens even when j throws.
                            manager.a();
                        }
                    }
                    manager.k();
                    // Drops every entry of c.b whose value is null.
                    manager.c.b.values().removeAll(Collections.singleton(null));
                } else {
                    manager.f.onBackPressed();
                }
                return;
        }
    }
}
