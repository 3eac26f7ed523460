package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.desktop.channels.ChannelContext;
import com.ixrevel.glue.desktop.channels.ChannelContextSubscriber;
import com.ixrevel.glue.internal.channels.ChannelContexts;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixrevel.stubs.platform.WindowsTest.await;
import static com.ixrevel.stubs.platform.WindowsTest.get;
import static org.junit.jupiter.api.Assertions.*;

/** Channel jobs, run from applications against the platform stand-in. */
class ChannelsTest {

    private static StandIns stand;

    @BeforeAll
    static void start() throws Exception {
        stand = new StandIns();
    }

    @AfterAll
    static void stop() throws Exception {
        stand.close();
    }

    @Test
    void joinPublishSwitchFromThePlatformAndLeave() throws Exception {
        Glue trader = stand.app("Trader");
        Glue viewer = stand.app("Viewer");
        assertTrue(get(trader.channels().all()).containsAll(List.of("Red", "Green", "Blue")));
        ChannelContext<Map<String, Object>> publisher = trader.channels().create(null);
        ChannelContext<Map<String, Object>> subscriber = viewer.channels().create(null);
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        get(subscriber.subscribe(new ChannelContextSubscriber<>() {
            @Override
            public void onChanged(String channel) {
                seen.add("joined " + channel);
            }

            @Override
            public void onUpdated(String channel, Map<String, String> meta, Map<String, Object> data) {
                seen.add(channel + " " + meta.get("color") + " " + data);
            }
        }));

        get(subscriber.changeChannel("Red"));
        get(publisher.changeChannel("Red"));
        get(publisher.publish(Map.of("client", "c1")));
        await(seen, "joined Red", "Red #FF0000 {client=c1}");
        assertEquals(Map.of("client", "c1"), subscriber.getData());
        Map<String, ?> contexts = get(((ChannelContexts) viewer.channels()).list());
        assertEquals(Map.of("client", "c1"), ((Map<?, ?>) contexts.get("Red")).get("data"));
        assertTrue(contexts.keySet().containsAll(List.of("Red", "Green", "Blue")), contexts.toString());

        List<String> keys = stand.platform.channels().keys(viewer.interop().instance());
        get(stand.platform.channels().changeChannel(keys.get(0), "Green"));
        await(seen, "joined Green");
        assertEquals(Optional.of("Green"), subscriber.channel());

        get(subscriber.changeChannel(null));
        await(seen, "joined null");
        ExecutionException notJoined = assertThrows(ExecutionException.class, () -> get(subscriber.publish(Map.of("client", "c2"))));
        assertEquals("Not joined to any channel", notJoined.getCause().getMessage());
    }
}
