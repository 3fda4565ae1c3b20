package androidx.fragment.app;

import androidx.activity.OnBackPressedDispatcher;

import app.bridge.BackHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A back stack d of a_2 entries. Its BackHandler g (kind 1) is enabled while the stack has entries;
 * while it is disabled, the back press goes on to the dispatcher f.
 */
public final class r_2 {
    /**
     * The store of active entries: b maps an entry's key to its value.
     */
    public static final class Store {
        public final HashMap b = new HashMap();
    }

    public boolean b;
    public final Store c = new Store();
    public final ArrayList d = new ArrayList();
    public final OnBackPressedDispatcher f;
    public final BackHandler g = new BackHandler(this);
    // Entries being popped, and their pop flags
    public final ArrayList B = new ArrayList();
    public final ArrayList C = new ArrayList();

    public r_2(OnBackPressedDispatcher dispatcher) {
        this.f = dispatcher;
    }

    // Runs pending actions: none are queued outside a back press, so it readies execution and
    // brings the back handler's state up to date
    public final void f(boolean allowStateLoss) {
        e(allowStateLoss);
        k();
    }

    // Readies execution, refusing re-entry
    public final void e(boolean allowStateLoss) {
        if (this.b) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
    }

    // Executes the popped records: what a popped entry added leaves the active map
    public final void j(ArrayList records, ArrayList isPop) {
        for (int i = 0; i < records.size(); i++) {
            if (Boolean.TRUE.equals(isPop.get(i))) {
                this.c.b.put(((a_2) records.get(i)).added, null);
            }
        }
    }

    // Clears up after executing
    public final void a() {
        this.b = false;
        this.C.clear();
        this.B.clear();
    }

    // The back handler is enabled while the stack has entries
    public final void k() {
        this.g.enabled = !this.d.isEmpty();
    }
}
