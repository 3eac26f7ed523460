/**
 * Declares the sticky-windows module. Users of the module also get Jackson databind and
 * java.desktop, and Jackson may reflect into the config and jackson packages.
 */
module io.connect.desktop.client.sticky.windows {
    requires transitive com.fasterxml.jackson.databind;
    requires transitive java.desktop;
    // Because JavaFX is required as static, it is needed at compile time but may be absent at run
    // time.
    requires static javafx.graphics;
    requires com.sun.jna;
    requires com.sun.jna.platform;
    requires org.slf4j;
    requires java.management;

    exports com.ixrevel.sticky.config;
    exports com.ixrevel.sticky.util;
    exports com.ixrevel.sticky.jackson;
    exports com.ixrevel.sticky.windows;
    exports com.ixrevel.sticky.windows.spi;

    opens com.ixrevel.sticky.jackson to com.fasterxml.jackson.databind;
    opens com.ixrevel.sticky.config to com.fasterxml.jackson.databind;

    uses com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider;
    // Both providers are found through ServiceLoader, via the uses clause above.
    provides com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider
        with com.ixrevel.sticky.windows.desktop.JavaDesktop, com.ixrevel.sticky.windows.javafx.JavaFx;
}
