package com.bralerio.mod.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/**
 * Checks BatchCoalescer with callers on separate threads. Callers that arrive together share one
 * processor call, and a full batch is processed without waiting out the linger. Requests past the
 * batch limit wait for later batches. A processor failure is thrown to one caller while the others
 * get null. A bulk-mode signal makes even a lone caller wait the maximum linger. In each
 * constructor call the first argument is the batch limit and the next two are the minimum and
 * maximum linger.
 */
class BatchCoalescerTest {
    /**
     * One second in nanoseconds, the unit used for the linger arguments here.
     */
    static final long SECOND = 1_000_000_000L;

    /** Each caller's result, or what it threw, in submission order. */
    static List<Object> submitTogether(BatchCoalescer<Integer, Integer> coalescer, int... requests) throws Exception {
        // One thread per request, so every submit can block at the same time and meet in one
        // batch.
        ExecutorService pool = Executors.newFixedThreadPool(requests.length);
        try {
            List<Future<Integer>> callers = new ArrayList<>();
            for (int request : requests) callers.add(pool.submit(() -> coalescer.submit(request)));
            List<Object> outcomes = new ArrayList<>();
            for (Future<Integer> caller : callers) {
                try {
                    // Futures are read in submission order, so outcomes line up with requests; a
                    // caller stuck past 10 seconds fails the test with a TimeoutException.
                    outcomes.add(caller.get(10, TimeUnit.SECONDS));
                } catch (ExecutionException e) {
                    // A thrown exception is recorded as its cause instead of failing here, so the
                    // failure test can count it.
                    outcomes.add(e.getCause());
                }
            }
            return outcomes;
        } finally {
            // shutdownNow interrupts any caller still blocked, so no thread outlives the helper.
            pool.shutdownNow();
        }
    }

    @Test
    void callersArrivingTogetherShareOneCallAndAFullBatchGoesAtOnce() throws Exception {
        List<List<Integer>> calls = new CopyOnWriteArrayList<>();
        BatchCoalescer<Integer, Integer> lingering = new BatchCoalescer<>(8, SECOND / 2, SECOND / 2, batch -> {
            calls.add(batch);
            return batch.stream().map(x -> x * 10).toList();
        });
        assertEquals(List.of(10, 20, 30), submitTogether(lingering, 1, 2, 3));
        // Three requests under a limit of 8, inside a half-second linger, go out in one call.
        assertEquals(1, calls.size());

        BatchCoalescer<Integer, Integer> full = new BatchCoalescer<>(3, 60 * SECOND, 60 * SECOND,
            batch -> batch.stream().map(x -> -x).toList());
        long start = System.nanoTime();
        assertEquals(List.of(-1, -2, -3), submitTogether(full, 1, 2, 3));
        // With both lingers at 60 seconds, finishing within 5 shows the third request released the
        // batch at once.
        assertTrue(System.nanoTime() - start < 5 * SECOND, "a full batch does not wait out the linger");
    }

    @Test
    void callersBeyondAFullBatchWaitForTheNextOne() throws Exception {
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        BatchCoalescer<Integer, Integer> pairs = new BatchCoalescer<>(2, SECOND / 10, SECOND / 10, batch -> {
            sizes.add(batch.size());
            return batch;
        });
        int[] requests = IntStream.range(0, 32).toArray();
        assertEquals(IntStream.of(requests).boxed().toList(), submitTogether(pairs, requests));
        // 32 requests under a limit of 2 need at least 16 calls, and no call may carry more than
        // 2.
        assertTrue(sizes.stream().allMatch(size -> size <= 2), sizes.toString());
    }

    @Test
    void processorFailureGivesFollowersNullAndRethrowsToLeader() throws Exception {
        // Runs once with an Error and once with a RuntimeException, so both kinds must reach the
        // leader unchanged.
        for (boolean error : new boolean[] {false, true}) {
            BatchCoalescer<Integer, Integer> failing = new BatchCoalescer<>(2, 60 * SECOND, 60 * SECOND, batch -> {
                if (error) throw new AssertionError("boom");
                throw new IllegalStateException("boom");
            });
            List<Object> outcomes = submitTogether(failing, 1, 2);
            Class<?> thrown = error ? AssertionError.class : IllegalStateException.class;
            // Exactly one of the two callers sees the exception.
            assertEquals(1, outcomes.stream().filter(thrown::isInstance).count(), outcomes.toString());
            // The other caller's null shows that followers receive no exception.
            assertTrue(outcomes.contains(null), outcomes.toString());
        }
    }

    @Test
    void bulkSignalMakesLoneLeaderWaitMaximumLinger() {
        BatchCoalescer<Integer, Integer> coalescer = new BatchCoalescer<>(4, 0, SECOND / 4, batch -> batch);
        coalescer.setBulkModeSignal(() -> true);
        long start = System.nanoTime();
        // A lone request under a limit of 4 would go at once with a minimum linger of 0, but the
        // signal makes it wait the full quarter second.
        assertEquals(7, coalescer.submit(7));
        assertTrue(System.nanoTime() - start >= SECOND / 4);
    }
}
