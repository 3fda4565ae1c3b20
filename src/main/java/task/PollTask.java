/*
 * Runs on GuardService's handler and keeps rescheduling itself every ten seconds.
 */
package task;

import com.mitavel.family.GuardService;

/**
 * GuardService's poll loop: while the service runs, it starts one poll and posts itself again
 * after a fixed interval.
 */
public final class PollTask implements Runnable {
    public static final long INTERVAL_MS = 10_000L;

    public final GuardService service;

    public PollTask(GuardService service) {
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Checked first, so once the service stops running, the next run returns without reposting
        // and the chain ends.
        if (!this.service.getRunning()) {
            return;
        }
        GuardService.Companion.startPolling(this.service);
        this.service.getHandler().postDelayed(this, INTERVAL_MS);
    }
}
