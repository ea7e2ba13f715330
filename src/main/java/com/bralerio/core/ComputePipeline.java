/*
 * Collects requests with a matching future each and hands them to a BatchProcessor only when a
 * caller invokes flush or flushWithCallback; nothing dispatches on its own. enqueue appends under
 * the lock. A flush swaps both pending lists out under the lock and then runs the processor
 * without holding it. Results are matched to futures by list index. Batches smaller than
 * minBatchSize are never processed, and a processor exception fails every future in that batch.
 */
package com.bralerio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Accumulates requests and dispatches them as batches.
 */
public class ComputePipeline<R, T> {

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * pendingRequests and pendingFutures are parallel lists, where future i belongs to request i;
     * both are only changed or replaced together while the lock is held.
     */
    private List<R> pendingRequests = new ArrayList<>();
    private List<CompletableFuture<T>> pendingFutures = new ArrayList<>();
    private final BatchProcessor<R, T> processor;
    private final int minBatchSize;

    @FunctionalInterface
    public interface BatchProcessor<R, T> {
        List<T> processBatch(List<R> requests);
    }

    public ComputePipeline(BatchProcessor<R, T> processor, int minBatchSize) {
        this.processor = processor;
        this.minBatchSize = minBatchSize;
    }

    /**
     * Enqueue a request for batched processing.
     */
    public CompletableFuture<T> enqueue(R request) {
        CompletableFuture<T> future = new CompletableFuture<>();
        lock.lock();
        try {
            // Adding both entries under one lock keeps the two lists the same length and aligned
            // even with concurrent enqueues.
            pendingRequests.add(request);
            pendingFutures.add(future);
        } finally {
            lock.unlock();
        }
        return future;
    }

    /**
     * Get the current pending request count.
     */
    public int getPendingCount() {
        lock.lock();
        try {
            return pendingRequests.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Flush all pending requests by dispatching them to the batch processor.
     */
    public void flush() {
        List<R> requests;
        List<CompletableFuture<T>> futures;

        lock.lock();
        try {
            if (pendingRequests.isEmpty()) return;
            // Taking the current lists and installing fresh ones lets the processor run without
            // holding the lock; requests enqueued meanwhile wait for the next flush.
            requests = pendingRequests;
            futures = pendingFutures;
            pendingRequests = new ArrayList<>();
            pendingFutures = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        // With minBatchSize 4 and three pending requests, the processor is not called and all
        // three futures complete with null; the requests are discarded, not kept for later.
        if (requests.size() < minBatchSize) {
            // Too few to dispatch, complete with null
            for (CompletableFuture<T> f : futures) {
                f.complete(null);
            }
            return;
        }

        try {
            List<T> results = processor.processBatch(requests);
            // With 5 futures and 3 results, futures 0 to 2 get results and futures 3 and 4 get
            // null; a null results list completes every future with null.
            int n = Math.min(futures.size(), results == null ? 0 : results.size());
            for (int i = 0; i < n; i++) {
                futures.get(i).complete(results.get(i));
            }
            // Complete remaining with null if results were short
            for (int i = n; i < futures.size(); i++) {
                futures.get(i).complete(null);
            }
        } catch (Exception e) {
            for (CompletableFuture<T> f : futures) {
                f.completeExceptionally(e);
            }
        }
    }

    /**
     * Flush with a callback invoked after all futures are completed.
     */
    public void flushWithCallback(Consumer<List<T>> callback) {
        List<R> requests;
        List<CompletableFuture<T>> futures;

        lock.lock();
        try {
            if (pendingRequests.isEmpty()) return;
            requests = pendingRequests;
            futures = pendingFutures;
            pendingRequests = new ArrayList<>();
            pendingFutures = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        if (requests.size() < minBatchSize) {
            for (CompletableFuture<T> f : futures) {
                f.complete(null);
            }
            return;
        }

        try {
            List<T> results = processor.processBatch(requests);
            int n = Math.min(futures.size(), results == null ? 0 : results.size());
            for (int i = 0; i < n; i++) {
                futures.get(i).complete(results.get(i));
            }
            for (int i = n; i < futures.size(); i++) {
                futures.get(i).complete(null);
            }
            // The callback runs only after every future is completed and may receive null if the
            // processor returned null.
            callback.accept(results);
        } catch (Exception e) {
            for (CompletableFuture<T> f : futures) {
                f.completeExceptionally(e);
            }
        }
    }
}
