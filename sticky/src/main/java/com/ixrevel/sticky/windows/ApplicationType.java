/*
 * Application kinds, each with a text code: "Default" or "Citrix".
 */
package com.ixrevel.sticky.windows;

public enum ApplicationType {

    DEFAULT("Default"),
    CITRIX("Citrix");

    private final String code;

    ApplicationType(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
