package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

/**
 * Checks ComputePipeline's two flush paths through the same cases, with each loop running flush in
 * round 0 and flushWithCallback in round 1. A batch below the minimum completes every future with
 * null without calling the processor. Results are matched to futures by position, so a short
 * result list leaves the rest null. A processor exception completes every future exceptionally and
 * skips the callback.
 */
class ComputePipelineTest {
    @Test
    void batchBelowMinimumCompletesWithNullUnprocessed() {
        List<List<Integer>> seen = new ArrayList<>();
        // The minimum of 3 exceeds the two enqueued items, so seen stays empty only if both the
        // processor and the callback are skipped.
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(r -> { seen.add(r); return r; }, 3);
        for (int round = 0; round < 2; round++) {
            CompletableFuture<Integer> a = p.enqueue(1), b = p.enqueue(2);
            assertEquals(2, p.getPendingCount());
            if (round == 0) p.flush(); else p.flushWithCallback(seen::add);
            assertNull(a.join());
            assertNull(b.join());
            assertEquals(0, p.getPendingCount());
        }
        assertTrue(seen.isEmpty(), "neither processor nor callback ran");
    }

    @Test
    void resultsMatchByPositionAndAShortListEndsInNull() {
        List<List<Integer>> got = new ArrayList<>();
        // The processor returns two results for three requests, so the third future must complete
        // with null rather than fail.
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(r -> List.of(r.get(0) * 10, r.get(1) * 10), 1);
        for (int round = 0; round < 2; round++) {
            List<CompletableFuture<Integer>> f = List.of(p.enqueue(1), p.enqueue(2), p.enqueue(3));
            if (round == 0) p.flush(); else p.flushWithCallback(got::add);
            assertEquals(10, f.get(0).join());
            assertEquals(20, f.get(1).join());
            assertNull(f.get(2).join());
        }
        // Only round 1 passes a callback, so got holds exactly one result list.
        assertEquals(List.of(List.of(10, 20)), got);
    }

    @Test
    void processorFailureReachesEveryFuture() {
        IllegalStateException boom = new IllegalStateException("boom");
        ComputePipeline<Integer, Integer> p = new ComputePipeline<>(r -> { throw boom; }, 1);
        List<Object> called = new ArrayList<>();
        for (int round = 0; round < 2; round++) {
            List<CompletableFuture<Integer>> f = List.of(p.enqueue(1), p.enqueue(2));
            if (round == 0) p.flush(); else p.flushWithCallback(called::add);
            // join wraps the failure in CompletionException; its cause must be the very instance
            // the processor threw.
            for (CompletableFuture<Integer> x : f)
                assertSame(boom, assertThrows(CompletionException.class, x::join).getCause());
        }
        assertTrue(called.isEmpty(), "no callback for a failed batch");
    }
}
