package com.ixrevel.glue.desktop.applications;

import java.util.Map;

/**
 * Represents the configuration (details) of an application obtained from the App directory {@link ApplicationManager}
 * <p>
 * An application configuration may contain any arbitrary properties obtained from different sources and environments,
 * that can be accessed through the {@link Map map-like} interface exposed: {icon: 'http://someicon.png',
 * tooltipText: 'Application tooltip', title: 'Application Title' ...}
 */
public interface ApplicationConfiguration extends Map<String, Object> {
    /**
     * A unique (per application) name that identifies the application description.
     *
     * @return the application configuration name
     */
    String getName();

    /**
     * Gets the value associated with the supplied property name in the application configuration.
     *
     * @param property the name of the property to retrieve as defined in the application configuration
     * @param <T>      the expected type of property
     * @return the value associated with this property or null otherwise
     */
    <T> T get(String property);

    /**
     * Internal builder used for {@link ApplicationManager#registerInstanceHandler(String, Consumer, ApplicationInstanceHandler)}
     * configuration
     */
    interface Builder {
        <T> Builder with(String name, T value);
    }
}
