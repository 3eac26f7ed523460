package com.ixrevel.stubs.platform;

import com.ixrevel.stubs.gateway.StubGateway;

import java.net.URI;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the whole desktop: starts the gateway stand-in (port from {@code -Dgateway.port},
 * default 8385), then the desktop platform, Outlook and Excel stand-ins on it; runs until killed.
 */
public final class StubPlatform {

    public static void main(String[] args) throws Exception {
        StubGateway gateway = new StubGateway(Integer.parseInt(System.getProperty("gateway.port", "8385")));
        URI uri = gateway.start();
        Platform platform = Platform.start(uri);
        OutlookStandIn outlook = OutlookStandIn.start(uri);
        ExcelStandIn excel = ExcelStandIn.start(uri);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                excel.close();
                outlook.close();
                platform.close();
                gateway.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("desktop platform, Outlook and Excel stand-ins ready on " + uri);
        new CountDownLatch(1).await();
    }
}
