package se.valtatix.eventbus;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads carrying one name, so that a program whose bus is never shut down
 * still exits.
 */
class DaemonThreadFactory implements ThreadFactory {

    DaemonThreadFactory(final String threadName) {
        mThreadName = threadName;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(runnable, mThreadName);
        thread.setDaemon(true);
        return thread;
    }

    private final String mThreadName;
}
