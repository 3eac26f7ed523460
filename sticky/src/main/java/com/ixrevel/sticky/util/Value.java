/*
 * Exposes one int per constant, which Flags ORs together into masks.
 */
package com.ixrevel.sticky.util;

public interface Value {

    int value();
    
}
