/*
 * Routes calls made on proxies of an annotated interface to every object subscribed to that
 * interface's methods. subscribe files each listener under the interface's @Callback methods, in a
 * map from Method to a copy-on-write list. getProxy and initProxies hand out proxies whose handler
 * passes the Method and arguments to postEvent. postEvent reads the method's Callback annotation
 * and either runs the listeners on the calling thread or submits them to the executor.
 * invokeAnnotations finds each listener's public method by name and parameter types and calls it
 * reflectively.
 */
package se.valtatix.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EventBus implementation for broadcasting events to multiple listeners.
 * It uses Java annotations for sending events and subscribing to events,
 * using the same interface as the Object publishing and receiving the events.
 * Sending events is initiated via virtual event-dispatcher objects.
 */
public class EventBus {

    private final static Logger LOGGER = LoggerFactory.getLogger(EventBus.class);
    private static final boolean DEBUG = false;

    public enum Execution {

        /**
         * Callbacks are invoked directly on the thread posting the event.
         */
        SYNC,

        /**
         * Callbacks are invoked on the event bus executor service.
         */
        ASYNC,

    }

    /**
     * Marks the interface methods that are delivered as events.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface Callback {

        /**
         * postEvent reads this from the interface method; when it is omitted, listeners run on the
         * posting thread.
         */
        Execution execution() default Execution.SYNC;
    }

    /**
     * initProxies fills fields carrying this with a proxy of the field's declared type.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface EventBusProxy {
    }

    public EventBus() {
        mExecutorService = new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("eventbus-worker")));
    }

    /**
     * The given executor runs ASYNC callbacks and is stopped by shutdown().
     */
    public EventBus(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    /**
     * @param callbackInterface - the interface containing the methods.
     *                          Remember the annotation.
     * @param annotatedCallback - an object containing the implementation.
     * @return the annotatedCallback keeping stuff simple.
     */
    public <T> T subscribe(final Class<T> callbackInterface, final T annotatedCallback) {
        // Verify that its possible to subscribe.
        if (!callbackInterface.isInterface()) {
            // Proxy.newProxyInstance accepts only interfaces.
            throw new IllegalArgumentException(
                    callbackInterface.getCanonicalName() + " must be a Java interface");
        }
        if (callbackInterface.getInterfaces().length != 0) {
            throw new IllegalArgumentException(
                    callbackInterface.getCanonicalName() + " must not extend interfaces");
        }

        // Should be safe to subscribe!
        for (Method m : callbackInterface.getMethods()) {
            if (m.isAnnotationPresent(Callback.class)) {
                // The key is the interface's Method. The proxy handler receives an equal Method
                // for the same interface, so lookups in postEvent match. Subscribing the same
                // object twice adds it twice, so it is called twice per event.
                mAnnotatedSubscriptions.add(m, annotatedCallback);
            }
        }

        // The listener is returned so it can be subscribed and assigned in one expression.
        return annotatedCallback;
    }

    public <T> void unsubscribe(final Class<? extends T> callbackInterface,
                                final Object annotatedCallback) {
        for (Method m : callbackInterface.getMethods()) {
            if (m.isAnnotationPresent(Callback.class)) {
                // get creates an empty list for a never-subscribed method. remove drops only the
                // first equal entry.
                mAnnotatedSubscriptions.get(m).remove(annotatedCallback);
            }
        }
    }

    /**
     * Maps each key to a list created on first access. get is synchronized so two threads cannot
     * create separate lists for one key. Copy-on-write lists let posting iterate a snapshot while
     * others add or remove.
     */
    private static class HashList<T, V> {

        synchronized List<V> get(final T key) {
            List<V> list = mHashMap.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<V>();
                mHashMap.put(key, list);
            }
            return list;
        }

        void add(final T key, final V value) {
            get(key).add(value);
        }

        private final HashMap<T, List<V>> mHashMap = new HashMap<T, List<V>>();
    }


    public <E> E getProxy(final Class<E> callbackInterface) {
        // Every call on the returned object, whatever its method, goes to invocationHandler.
        return (E) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{callbackInterface}, invocationHandler);
    }

    void invokeAnnotations(final Method method, Object... payload) {
        // Its safe to do this while methods are posted - we're holding a reference!
        List<Object> list = mAnnotatedSubscriptions.get(method);
        // The loop walks a snapshot, so listeners added or removed during delivery do not affect
        // this event.
        for (Object callback : list) {
            try {
                // Looks the method up on the listener's runtime class, so only public methods,
                // including inherited ones, are found.
                Method classMethod = callback.getClass().getMethod(method.getName(),
                        method.getParameterTypes());
                // The annotation is only checked for presence, on the listener's method first and
                // then on the interface method. Its execution value is not used here.
                Callback annotation = classMethod.getAnnotation(Callback.class);
                if (annotation == null) {
                    annotation = method.getAnnotation(Callback.class);
                    if (annotation == null) {
                        throw new RuntimeException("Callback annotation not found on '" +
                                classMethod.toGenericString() + "' or '" + method.toGenericString() + "'");
                    }
                }
                // Needed when the listener's class is not public, even though the method is.
                classMethod.setAccessible(true);
                classMethod.invoke(callback, payload);
            }
            catch (IllegalAccessException e) {
                // Any failure ends delivery, so later listeners in the list miss this event.
                // InvocationTargetException wraps the listener's own exception.
                throw new RuntimeException("Failed to invoke callback for " + method, e);
            }
            catch (InvocationTargetException e) {
                throw new RuntimeException("Failed to invoke callback for " + method, e);
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException("Failed to invoke callback for " + method, e);
            }
            catch (SecurityException e) {
                throw new RuntimeException("Failed to invoke callback for " + method, e);
            }
        }
    }

    /**
     * Returns a Future only on successful submission, and null otherwise. The proxy handler
     * discards the result.
     */
    private Future<Void> postEvent(final Method method, final Object... payload) {
        Callback annotation = method.getAnnotation(Callback.class);

        if (annotation.execution() != Execution.SYNC) {
            try {
                return mExecutorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            // payload is null for no-argument methods, which Method.invoke
                            // accepts.
                            invokeAnnotations(method, payload);
                        } catch (Throwable t) {
                            // Handing the failure to the worker thread's handler keeps it from
                            // ending up only in the returned Future, which callers of the proxy
                            // never see.
                            Thread thread = Thread.currentThread();
                            thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
                        }

                        return null;
                    }
                });
            } catch (RejectedExecutionException ex) {
                // The event is dropped, and the proxy call still returns normally.
                LOGGER.warn("Attempted to post event to shut down executor");
            }
        } else {
            // Exceptions from listeners propagate to the caller of the proxy method.
            invokeAnnotations(method, payload);
        }

        return null;
    }

    private final InvocationHandler invocationHandler = new InvocationHandler() {

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            postEvent(method, args);
            // Proxy methods therefore yield null to their callers.
            return null;
        }
    };

    private final HashList<Method, Object> mAnnotatedSubscriptions = new HashList<Method, Object>();

    private final ExecutorService mExecutorService;

    public void shutdown() {
        // Interrupts running callbacks and discards queued asynchronous events.
        mExecutorService.shutdownNow();
    }

    public void initProxies(Object o) {
        // getDeclaredFields covers only the object's own class, not its superclasses.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getAnnotation(EventBusProxy.class) != null) {
                try {
                    f.setAccessible(true);
                    // A field whose type is not an interface makes Proxy throw
                    // IllegalArgumentException. That is logged, and the field is left unchanged.
                    f.set(o, getProxy(f.getType()));
                } catch (IllegalArgumentException ex) {
                    LOGGER.error("Failed to init proxy", ex);
                } catch (IllegalAccessException ex) {
                    LOGGER.error("Failed to init proxy", ex);
                }
            }
        }
    }
}
