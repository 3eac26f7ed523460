/*
 * Subscription handle returned by the bus. It reports the topic and options it was created with,
 * and closing it stops delivery by disposing the drain of the peer's message stream.
 */
package com.ixrevel.glue.internal.bus;

import com.ixrevel.glue.core.bus.MessageOptions;
import com.ixrevel.glue.core.bus.Subscription;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.DefaultAsynchronousCloseable;

import reactor.core.Disposable;
import reactor.core.scheduler.Scheduler;

class MessageBusSubscription extends DefaultAsynchronousCloseable implements Subscription {

    private final String topic;
    private final MessageOptions options;
    private final Scheduler scheduler;
    private final Disposable disposable;

    MessageBusSubscription(String topic, MessageOptions options, Scheduler scheduler, Disposable disposable) {
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.topic = Check.notNull(topic, "topic");
        this.options = options;
        this.disposable = disposable;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public MessageOptions getOptions() {
        return options;
    }

    @Override
    protected void onCloseAsync() {
        // The dispose is queued on the bus scheduler rather than run on the closing thread, the
        // same scheduler that delivers messages.
        scheduler.schedule(disposable::dispose);
    }
}
