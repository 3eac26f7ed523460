/*
 * Declares one operation, unregister, with no arguments or result.
 */
package com.ixrevel.sticky.windows;

public interface Registration {
    
    void unregister();
}
