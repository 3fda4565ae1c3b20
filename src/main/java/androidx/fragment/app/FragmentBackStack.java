/*
 * Tracks back stack entries, a store of active entries keyed by string, and a BackHandler whose
 * enabled flag follows whether the stack is empty. execPendingActions checks for re-entry and then
 * refreshes that flag, executeRecords walks records beside their pop flags, and cleanupExec resets
 * the executing flag and empties both pending lists.
 */
package androidx.fragment.app;

import androidx.activity.OnBackPressedDispatcher;

import app.bridge.BackHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A back stack of BackStackEntry entries. Its BackHandler (kind 1) is enabled while the stack has
 * entries; while it is disabled, the back press goes on to the dispatcher.
 */
public final class FragmentBackStack {
    /**
     * The store of active entries: active maps an entry's key to its value.
     */
    public static final class Store {
        public final HashMap active = new HashMap();
    }

    public boolean executingTransactions;
    public final Store store = new Store();
    public final ArrayList backStack = new ArrayList();
    public final OnBackPressedDispatcher dispatcher;
    public final BackHandler backHandler = new BackHandler(this);
    // Entries being popped, and their pop flags
    public final ArrayList poppedRecords = new ArrayList();
    public final ArrayList popFlags = new ArrayList();

    public FragmentBackStack(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    // Runs pending actions: none are queued outside a back press, so it readies execution and
    // brings the back handler's state up to date
    public final void execPendingActions(boolean allowStateLoss) {
        ensureExecReady(allowStateLoss);
        updateBackHandlerEnabled();
    }

    // Readies execution, refusing re-entry
    public final void ensureExecReady(boolean allowStateLoss) {
        // Throws while executingTransactions is set; cleanupExec is the step that clears it again.
        if (this.executingTransactions) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
    }

    // Executes the popped records: what a popped entry added leaves the active map
    public final void executeRecords(ArrayList records, ArrayList isPop) {
        for (int i = 0; i < records.size(); i++) {
            // records and isPop are parallel lists read at the same index, so isPop must be at
            // least as long as records; a null flag counts as not popped.
            if (Boolean.TRUE.equals(isPop.get(i))) {
                // The key is mapped to null rather than removed, so it stays in the map and
                // containsKey still returns true for it.
                this.store.active.put(((BackStackEntry) records.get(i)).added, null);
            }
        }
    }

    // Clears up after executing
    public final void cleanupExec() {
        this.executingTransactions = false;
        this.popFlags.clear();
        this.poppedRecords.clear();
    }

    // The back handler is enabled while the stack has entries
    public final void updateBackHandlerEnabled() {
        // Within this class the handler's flag is written only here, so a change to backStack
        // reaches it only when this method runs.
        this.backHandler.enabled = !this.backStack.isEmpty();
    }
}
