/*
 * Keeps the listeners for one event type, together with the subscription handles that remove them.
 * emit calls each current listener in turn on the caller's thread. Closing the support completes
 * its own close stage, then closes every open subscription, which removes its listener. A
 * subscription requested after close is returned already closed.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.core.ReifiedType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSupport<T, E extends GlueEvent<T>> implements AsynchronousCloseable {
    /**
     * A copy-on-write list lets emit iterate a snapshot while listeners subscribe or unsubscribe
     * concurrently, even from inside a listener.
     */
    private final List<GlueEvent.Listener<? super E>> listeners  = new CopyOnWriteArrayList<>();
    private final Set<GlueEvent.Subscription<E>> subscriptions = ConcurrentHashMap.newKeySet();
    private final CompletableFuture<Void> onClose = new CompletableFuture<>();
    private final ReifiedType<E> eventType;

    public  EventSupport(ReifiedType<E> eventType) {
      this.eventType = eventType;
    }

    public GlueEvent.Subscription<E> on(GlueEvent.Listener<? super E> listener) {
        listeners.add(listener);
        GlueEvent.Subscription<E> subscription = new GlueEvent.Subscription<E>() {
          // Each subscription has its own close stage, which shadows the support's onClose field
          // inside this class.
          private CompletableFuture<Void> onClose = new CompletableFuture<>();

          @Override
          public ReifiedType<E> getEventType() {
            return eventType;
          }

          @Override
          public CompletionStage<Void> onClose() {
            return onClose;
          }

          @Override
          public CompletionStage<Void> closeAsync() {
            // Calling closeAsync again is harmless: the removes find nothing and complete returns
            // false.
            listeners.remove(listener);
            subscriptions.remove(this);
            onClose.complete(null);
            return onClose;
          }
        };
        // Closing this support closes every open subscription. If it is already closed, the
        // subscription is returned already closed.
        subscriptions.add(subscription);
        if (onClose.isDone()) {
            subscription.closeAsync();
        }
        return subscription;
    }

    public void emit(E e) {
        // A listener that throws stops the remaining listeners, and the exception propagates to
        // emit's caller.
        listeners.forEach(listener -> listener.accept(e));
    }

    @Override
    public CompletionStage<Void> onClose() {
        return onClose;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // The support's stage is completed first, so any on call from now on sees it done and
        // closes its own subscription.
        onClose.complete(null);
        subscriptions.forEach(GlueEvent.Subscription::closeAsync);
        return onClose();
    }
}
