package com.ixrevel.glue.internal;

import com.ixrevel.glue.Glue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Implements main extra capabilities.
 */
public class Main {
    /**
     * Reads glue.version from Glue.properties next to the Glue class. Returns null when the key is
     * absent or reading fails.
     */
    public static String glueVersion() {
        try (
                InputStream s = Glue.class.getResourceAsStream("Glue.properties");
                Reader r = new InputStreamReader(s, StandardCharsets.UTF_8);
        ) {
            final Properties properties = new Properties();

            properties.load(r);

            return properties.getProperty("glue.version");
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Entry point for standalone execution; prints the result of {@link #glueVersion()}.
     *
     * @param args
     *     ignored
     */
    public static void main(String[] args) {
        System.out.println(glueVersion());
    }
}
