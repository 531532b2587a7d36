/*
 * Drives EventBus through JUnit tests. Each test subscribes listeners built by listener(), posts
 * through a proxy and compares mReceived, where every delivery is recorded as name:message@thread.
 * Async tests wait on mAsyncDelivered or a queue with a timeout instead of sleeping. The @After
 * hook shuts down mEventBus, and tests that build their own bus from executor() shut that bus down
 * themselves.
 */
package se.valtatix.eventbus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import se.valtatix.eventbus.EventBus.Callback;
import se.valtatix.eventbus.EventBus.EventBusProxy;
import se.valtatix.eventbus.EventBus.Execution;

public class EventBusTest {

    public interface Events {

        @Callback
        void sync(String message);

        @Callback(execution = Execution.ASYNC)
        void async(String message);
    }

    /**
     * Adds no methods of its own, but subscribeRefusesClassesAndExtendingInterfaces expects
     * subscribe to reject it.
     */
    public interface ExtendedEvents extends Events {
    }

    static class Poster {

        @EventBusProxy
        Events mEvents;

        /**
         * Carries the annotation but has a String type, and
         * initProxiesFillsInterfaceFieldsThatThenPost expects it to stay null.
         */
        @EventBusProxy
        String mNotAnInterface;
    }

    private final EventBus mEventBus = new EventBus();
    /**
     * A copy-on-write list, because async listeners add to it on another thread while the test
     * thread reads it.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<String>();
    /**
     * Starts with no permits, and each async delivery releases one, so tryAcquire(n, ...) waits
     * for n deliveries.
     */
    private final Semaphore mAsyncDelivered = new Semaphore(0);
    /**
     * Taken when the test instance is built, and sync deliveries are expected to carry this thread
     * name.
     */
    private final String mPostingThread = Thread.currentThread().getName();
    /**
     * Volatile because the delivery thread writes it and the test thread reads it after the
     * semaphore wait.
     */
    private volatile Thread mDeliveryThread;
    /**
     * A single shared instance, so assertCausedByFailure can find it by identity however the bus
     * wraps it.
     */
    private final IllegalStateException mFailure = new IllegalStateException("listener failed");

    /**
     * Throws from both methods, which lets the tests check how sync and async failures travel.
     */
    private final Events mFailingListener = new Events() {

        @Override
        public void sync(String message) {
            throw mFailure;
        }

        @Override
        public void async(String message) {
            throw mFailure;
        }
    };

    @After
    public void shutdown() {
        mEventBus.shutdown();
    }

    private Events listener(final String name) {
        return new Events() {

            @Override
            public void sync(String message) {
                mReceived.add(name + ":" + message + "@" + Thread.currentThread().getName());
            }

            @Override
            public void async(String message) {
                mDeliveryThread = Thread.currentThread();
                // Reuses sync so async deliveries land in mReceived in the same format before the
                // permit is released.
                sync(message);
                mAsyncDelivered.release();
            }
        };
    }

    /**
     * The single worker thread is named "custom" and carries the given handler; passing null
     * leaves the thread group's default handling.
     */
    private static ExecutorService executor(final Thread.UncaughtExceptionHandler handler) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "custom");
                thread.setUncaughtExceptionHandler(handler);
                return thread;
            }
        });
    }

    /**
     * Walks the cause chain until it reaches mFailure or runs out. For example, new
     * RuntimeException(mFailure) passes after one step, while a chain without mFailure ends at
     * null and assertSame fails.
     */
    private void assertCausedByFailure(Throwable throwable) {
        Throwable cause = throwable;
        while (cause != null && cause != mFailure) {
            cause = cause.getCause();
        }
        assertSame(mFailure, cause);
    }

    @Test
    public void syncPostReachesEverySubscriberOnThePostingThreadInOrder() {
        mEventBus.subscribe(Events.class, listener("first"));
        mEventBus.subscribe(Events.class, listener("second"));

        mEventBus.getProxy(Events.class).sync("hi");

        assertEquals(asList("first:hi@" + mPostingThread, "second:hi@" + mPostingThread), mReceived);
    }

    @Test
    public void asyncPostRunsOnTheDaemonWorkerInPostingOrder() throws InterruptedException {
        mEventBus.subscribe(Events.class, listener("first"));
        Events proxy = mEventBus.getProxy(Events.class);

        proxy.async("1");
        proxy.async("2");

        // Waits up to five seconds for both releases; "eventbus-worker" is the thread name the
        // default bus is expected to use.
        assertTrue(mAsyncDelivered.tryAcquire(2, 5, TimeUnit.SECONDS));
        assertEquals(asList("first:1@eventbus-worker", "first:2@eventbus-worker"), mReceived);
        assertTrue(mDeliveryThread.isDaemon());
    }

    @Test
    public void asyncPostRunsOnTheExecutorHandedToTheConstructor() throws InterruptedException {
        EventBus eventBus = new EventBus(executor(null));
        eventBus.subscribe(Events.class, listener("first"));

        eventBus.getProxy(Events.class).async("hi");

        assertTrue(mAsyncDelivered.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(asList("first:hi@custom"), mReceived);
        // This bus is separate from mEventBus, so the @After hook would not shut it down.
        eventBus.shutdown();
    }

    @Test
    public void unsubscribeStopsDeliveryToThatListenerAlone() {
        mEventBus.subscribe(Events.class, listener("first"));
        Events second = mEventBus.subscribe(Events.class, listener("second"));

        // Removes the listener by the instance that subscribe returned.
        mEventBus.unsubscribe(Events.class, second);
        mEventBus.getProxy(Events.class).sync("hi");

        assertEquals(asList("first:hi@" + mPostingThread), mReceived);
    }

    @Test
    public void initProxiesFillsInterfaceFieldsThatThenPost() {
        mEventBus.subscribe(Events.class, listener("first"));
        Poster poster = new Poster();

        mEventBus.initProxies(poster);
        poster.mEvents.sync("hi");

        assertEquals(asList("first:hi@" + mPostingThread), mReceived);
        assertNull(poster.mNotAnInterface);
    }

    @Test
    public void afterShutdownAsyncPostIsDroppedAndSyncStillArrives() throws InterruptedException {
        mEventBus.subscribe(Events.class, listener("first"));
        Events proxy = mEventBus.getProxy(Events.class);

        mEventBus.shutdown();
        // After shutdown the async post is expected to be dropped without throwing, while the sync
        // post still arrives on the posting thread.
        proxy.async("dropped");
        proxy.sync("kept");

        // Getting no permit within 200 ms is taken to mean the async message never arrived.
        assertFalse(mAsyncDelivered.tryAcquire(200, TimeUnit.MILLISECONDS));
        assertEquals(asList("first:kept@" + mPostingThread), mReceived);
    }

    @Test
    public void subscribeRefusesClassesAndExtendingInterfaces() {
        try {
            mEventBus.subscribe(Object.class, new Object());
            fail("a class was subscribed");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Passes a null listener, and only an IllegalArgumentException is expected.
            mEventBus.subscribe(ExtendedEvents.class, null);
            fail("an extending interface was subscribed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void failingSyncSubscriberReachesThePosterAndStopsDelivery() {
        mEventBus.subscribe(Events.class, mFailingListener);
        // Subscribed after the failing listener, so an empty mReceived shows that delivery stopped
        // at the failure.
        mEventBus.subscribe(Events.class, listener("after"));

        try {
            mEventBus.getProxy(Events.class).sync("hi");
            fail("the failure did not reach the poster");
        } catch (RuntimeException e) {
            // Catches any RuntimeException because the bus may wrap the failure;
            // assertCausedByFailure digs out mFailure.
            assertCausedByFailure(e);
        }
        assertTrue(mReceived.isEmpty());
    }

    @Test
    public void failingAsyncSubscriberReachesTheWorkerThreadsHandler() throws InterruptedException {
        final LinkedBlockingQueue<Throwable> handled = new LinkedBlockingQueue<Throwable>();
        // The handler records its thread's name and queues the throwable so the test can wait for
        // it.
        EventBus eventBus = new EventBus(executor(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable failure) {
                mReceived.add("handled@" + thread.getName());
                handled.add(failure);
            }
        }));
        eventBus.subscribe(Events.class, mFailingListener);

        eventBus.getProxy(Events.class).async("hi");

        // poll returns null after five seconds without a failure, and the null then fails
        // assertCausedByFailure.
        assertCausedByFailure(handled.poll(5, TimeUnit.SECONDS));
        // A single entry shows the failing listener recorded nothing and the handler ran on the
        // "custom" thread.
        assertEquals(asList("handled@custom"), mReceived);
        eventBus.shutdown();
    }
}
