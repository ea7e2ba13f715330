package com.bralerio.mod.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Generic leader-follower request coalescer: concurrent callers ride along a
 * short linger window into one bulk processor call and collect their results
 * by submission order.
 *
 * <pre>
 *  caller 1 (leader)    callers 2..N (followers)
 *  joins batch   ====>   join same batch     <== during linger window
 *      |
 *   processor(batch) -> [r1..rN]
 *      |
 *   publish [r2..rN] to followers; return r1 to self
 * </pre>
 *
 * <p>The batch is claimed under the lock; the processor runs outside it, so new
 * callers can start the next batch meanwhile. A follower whose result is
 * missing from the processor's list receives null.
 */
public final class BatchCoalescer<Q, R> {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition joined = lock.newCondition();
    private final Condition published = lock.newCondition();
    private final Function<List<Q>, List<R>> processor;
    /**
     * Defaults to never-bulk, so leaders use the adaptive window until a signal is injected. It is
     * volatile so a signal set from another thread is seen by later leaders.
     */
    private volatile BooleanSupplier bulkMode = () -> false;
    private final int maxBatch;
    private final long minLingerNanos;
    private final long maxLingerNanos;

    private final List<Q> pending = new ArrayList<>();
    /**
     * Keyed by generation. An entry is removed once every caller of that batch has taken its slot.
     */
    private final Map<Long, Completed<R>> completed = new HashMap<>();
    /**
     * Identifies the batch that callers are currently joining. It advances when a leader claims
     * the batch, so later callers start a new one.
     */
    private long generation;
    // Adaptive linger window. Starts at the minimum and moves between the minimum and
    // the maximum as batches form or callers arrive alone.
    private long lingerNanos;

    /**
     * Written only under the lock but read without it; volatile makes those reads see the latest
     * values.
     */
    private volatile long batches;
    private volatile long items;
    private volatile int largestBatch;

    private static final class Completed<R> {
        private final List<R> slots;
        private int outstanding;

        Completed(List<R> slots, int outstanding) {
            this.slots = slots;
            this.outstanding = outstanding;
        }
    }

    public BatchCoalescer(
            int maxBatch,
            long minLinger,
            long maxLinger,
            Function<List<Q>, List<R>> processor
    ) {
        // Clamped to at least 1. With 1, every caller is a leader and never waits for followers.
        this.maxBatch = Math.max(1, maxBatch);
        // The window grows toward maxLinger while callers stack up and shrinks
        // toward minLinger for lone callers.
        this.minLingerNanos = minLinger;
        // Keeps the maximum from falling below the minimum, so the adaptive clamps stay
        // consistent.
        this.maxLingerNanos = Math.max(minLinger, maxLinger);
        this.lingerNanos = minLinger;
        this.processor = processor;
    }

    public long batches() {
        return batches;
    }

    public long items() {
        return items;
    }

    public int largestBatch() {
        return largestBatch;
    }

    /**
     * Inject the "bulk mode" condition. While it holds, a leader waits the full
     * maximum linger for followers instead of the adaptive window.
     */
    public void setBulkModeSignal(BooleanSupplier signal) {
        this.bulkMode = signal;
    }

    /**
     * The linger window in millis, for counters and reports.
     */
    public double lingerMillis() {
        return lingerNanos / 1_000_000.0;
    }

    public R submit(Q request) {
        lock.lock();
        try {
            // A full batch takes no more callers: wait until its leader claims it, then start or
            // join the next one.
            while (pending.size() >= maxBatch) {
                joined.awaitUninterruptibly();
            }
            long myGeneration = generation;
            // The caller's position in the batch. Index 0 makes this caller the leader.
            int index = pending.size();
            pending.add(request);
            if (index > 0) {
                // A full batch wakes the leader now instead of when its linger
                // runs out.
                if (pending.size() >= maxBatch) {
                    joined.signalAll();
                }
                while (true) {
                    R result = takeSlot(myGeneration, index);
                    // NOT_READY is compared by identity, so a genuine null result is not mistaken
                    // for "not published yet".
                    if (result == NOT_READY) {
                        // Uninterruptible on purpose: the published entry counts one take per
                        // caller, so a follower that left would keep its generation's entry in the
                        // map forever.
                        published.awaitUninterruptibly();
                        continue;
                    }
                    return result;
                }
            }

            // Leader: wait for followers to join, up to the linger window (the full
            // maximum in bulk mode), unless the batch fills first.
            if (maxBatch > 1) {
                // Bulk mode is read once per batch. The chosen window applies to this leader only.
                long remaining = bulkMode.getAsBoolean() ? maxLingerNanos : lingerNanos;
                while (pending.size() < maxBatch && remaining > 0) {
                    try {
                        // awaitNanos returns the time still left. Signals from followers that do
                        // not fill the batch, and spurious wakeups, loop back with the shorter
                        // remainder.
                        remaining = joined.awaitNanos(remaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); // claim the cluster as is
                        break;
                    }
                }
            }
            // Copied before clearing because the processor runs after the lock is released.
            List<Q> batchRequests = new ArrayList<>(pending);
            pending.clear();
            // Wakes callers held back by the full batch.
            joined.signalAll();
            // Advanced before unlocking, so callers arriving while the processor runs get index 0
            // of a fresh batch and become its leader.
            generation++;
            adaptWindow(batchRequests.size());
            recordStats(batchRequests.size());

            lock.unlock();
            List<R> batchResults;
            try {
                batchResults = processor.apply(batchRequests);
            } catch (RuntimeException | Error processError) {
                // Followers are already parked waiting for this generation. Publish
                // empty results so they wake with null, release the leader's own
                // slot, and let the leader's exception unwind to the caller.
                batchResults = List.of();
                lock.lock();
                try {
                    publish(myGeneration, batchRequests.size(), batchResults);
                    // The leader must take its own slot as well, or outstanding never reaches zero
                    // and the entry is never removed.
                    takeSlot(myGeneration, index);
                } finally {
                    lock.unlock();
                }
                throw processError;
            }

            lock.lock();
            publish(myGeneration, batchRequests.size(), batchResults);
            R leaderResult = takeSlot(myGeneration, index);
            // Maps the sentinel to null so it can never reach a caller.
            return leaderResult == NOT_READY ? null : leaderResult;
        } finally {
            // The lock may already be released here, for example when the processor has thrown.
            // Unlocking again would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Adjust the linger window for the next batch: stacked callers raise it by half,
     * a lone caller lowers it by a quarter, within the minimum and maximum.
     */
    private void adaptWindow(int clusterCalls) {
        if (clusterCalls > 1) {
            // 1.5x; the +1 keeps the climb moving when the window is zero.
            lingerNanos = Math.min(maxLingerNanos, lingerNanos + lingerNanos / 2 + 1);
        } else {
            // Example: 1000 ns becomes 750 ns. Below 4 ns the quarter rounds to 0, so the window
            // stops shrinking there.
            lingerNanos = Math.max(minLingerNanos, lingerNanos - lingerNanos / 4);
        }
    }

    private void recordStats(int clusterCalls) {
        batches++;
        items += clusterCalls;
        if (clusterCalls > largestBatch) {
            largestBatch = clusterCalls;
        }
    }

    private void publish(long forGeneration, int calls, List<R> results) {
        List<R> slots = new ArrayList<>(calls);
        for (int i = 0; i < calls; i++) {
            // Callers without a matching result get null. Results beyond the number of callers are
            // ignored.
            slots.add(i < results.size() ? results.get(i) : null);
        }
        // Outstanding starts at one per caller, the leader included.
        completed.put(forGeneration, new Completed<>(slots, calls));
        // Wake every waiting follower; each checks for its own generation.
        published.signalAll();
    }

    /**
     * One sentinel per coalescer. The unchecked cast is harmless because the sentinel is only
     * compared by identity and never returned.
     */
    private final R NOT_READY = (R) new Object();

    private R takeSlot(long forGeneration, int index) {
        Completed<R> batch = completed.get(forGeneration);
        if (batch == null) {
            return NOT_READY;
        }
        // set() returns the result and clears the slot, so the batch holds no reference to a
        // result after it has been handed out.
        R value = index < batch.slots.size() ? batch.slots.set(index, null) : null;
        if (--batch.outstanding == 0) {
            completed.remove(forGeneration);
        }
        return value;
    }
}
