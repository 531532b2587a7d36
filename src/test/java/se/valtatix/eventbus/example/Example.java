/*
 * Runs a small demo of the bus. main subscribes two listeners that print each message with the
 * receiving thread's name. It posts a sync and an async greeting through getProxy and waits until
 * both async deliveries have printed. It then posts through the field filled by initProxies,
 * unsubscribes the second listener, posts again and shuts the bus down.
 */
package se.valtatix.eventbus.example;

import java.util.concurrent.CountDownLatch;

import se.valtatix.eventbus.EventBus;
import se.valtatix.eventbus.EventBus.Callback;
import se.valtatix.eventbus.EventBus.EventBusProxy;
import se.valtatix.eventbus.EventBus.Execution;

/**
 * Two listeners on one interface, posted to through getProxy and through an
 * {@link EventBusProxy} field.
 */
public class Example {

    public interface Greetings {

        @Callback
        void hello(String message);

        @Callback(execution = Execution.ASYNC)
        void helloLater(String message);
    }

    @EventBusProxy
    private Greetings mGreetings;

    public static void main(String[] args) throws InterruptedException {
        EventBus eventBus = new EventBus();
        // Set to two because each of the two listeners counts down once on helloLater, so await
        // returns only after both async prints.
        final CountDownLatch asyncDelivered = new CountDownLatch(2);
        eventBus.subscribe(Greetings.class, newListener("first", asyncDelivered));
        Greetings second = eventBus.subscribe(Greetings.class, newListener("second", asyncDelivered));

        Greetings proxy = eventBus.getProxy(Greetings.class);
        proxy.hello("SYNC through getProxy");
        proxy.helloLater("ASYNC through getProxy");
        asyncDelivered.await();

        Example poster = new Example();
        eventBus.initProxies(poster);
        poster.mGreetings.hello("SYNC through @EventBusProxy field");

        // second holds the instance subscribe returned, which serves as the key for unsubscribe.
        eventBus.unsubscribe(Greetings.class, second);
        // Only "first" should print this message.
        poster.mGreetings.hello("SYNC after second unsubscribed");
        eventBus.shutdown();
    }

    private static Greetings newListener(final String name, final CountDownLatch asyncDelivered) {
        return new Greetings() {

            @Override
            public void hello(String message) {
                print(message);
            }

            @Override
            public void helloLater(String message) {
                print(message);
                asyncDelivered.countDown();
            }

            private void print(String message) {
                System.out.println(name + " received '" + message + "' on thread "
                        + Thread.currentThread().getName());
            }
        };
    }
}
