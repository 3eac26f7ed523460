/*
 * Holds two package-private long command codes, 1 and 2.
 */
package com.ixrevel.sticky.windows;

class AgentCommands {

    static final long REGISTER = 1;
    static final long UNREGISTER = 2;
}
