/*
 * Forwards execute and the shutdown and termination methods to the wrapped executor service.
 * submit, invokeAll and invokeAny come from AbstractExecutorService, which builds them on execute,
 * so their tasks also run on the wrapped service. The wrapper keeps no state besides that
 * reference.
 */
package se.valtatix.eventbus;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Exposes only the ExecutorService side of the executor it wraps.
 */
class ExecutorWrapper extends AbstractExecutorService {

    ExecutorWrapper(final ExecutorService executorService) {
        mExecutorService = executorService;
    }

    @Override
    public void execute(final Runnable command) {
        mExecutorService.execute(command);
    }

    @Override
    public void shutdown() {
        mExecutorService.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Hands back the wrapped service's list of tasks that never started, as that service
        // returns it.
        return mExecutorService.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return mExecutorService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return mExecutorService.isTerminated();
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return mExecutorService.awaitTermination(timeout, unit);
    }

    private final ExecutorService mExecutorService;
}
