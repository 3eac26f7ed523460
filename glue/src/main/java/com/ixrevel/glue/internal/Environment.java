/*
 * Gathers process facts for the library: version, host name and JVM command words are read once at
 * class load and logged together. The pid is looked up on each call, through JNA native calls
 * first and the JMX runtime name second, with 0 used throughout as the not-found marker. A system
 * property switches getPid to the parent pid, falling back to the own pid when that lookup yields
 * 0.
 */
package com.ixrevel.glue.internal;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.unix.LibCAPI;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.ixrevel.glue.core.GlueException;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment {
    private static final Logger log = LoggerFactory.getLogger(Environment.class);
    static final String VERSION = Main.glueVersion();
    /**
     * Must be set before the static block below logs it; static initializers run in textual order,
     * so moving this line after the block would log null.
     */
    private static String hostName = Environment.getHostName();

    static String[] commandLineArgs;

    static {
        String javaVersion = System.getProperty("java.version");
        String userName = System.getProperty("user.name");

        log.debug("Running java-glue42 {} on java {} (user: {}, machine: {})",
                VERSION, javaVersion, userName, hostName);

        commandLineArgs = getCommandLineArgs0();
    }

    static String[] getCommandLineArgs0() {
        String commandProperty = System.getProperty("sun.java.command");

        // With no property, the empty string splits to a one-element array holding an empty
        // string, so callers get length 1, not 0.
        if (commandProperty == null) {
            log.warn("No sun.java.command property detected! Command line args will be ignored.");
            commandProperty = "";
        }

        log.debug("Command line property: {}", commandProperty);
        // Splits on single spaces only, so a quoted argument containing spaces becomes several
        // elements and a double space gives an empty one; e.g. "app.Main -x  y" gives [app.Main,
        // -x, , y].
        return commandProperty.split(" ");
    }

    private interface LibC extends LibCAPI, Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        long getpid();
        long getppid();
    }

    /**
     * Returns current process pid.
     *
     * @return current process pid.
     */
    public static long getPid() {
        // Boolean.getBoolean reads a system property and is true only for the text "true" ignoring
        // case; an unset property counts as false.
        if (Boolean.getBoolean("tick42.glue.use-parent-pid")) {
            log.debug("-Dtick42.glue.use-parent-pid detected.");

            long ppid = getParentPid();
            if (ppid != 0L) {
                return ppid;
            }

            log.warn("No parent pid detected!");
        }

        return getPid0();
    }

    private static long getPid0() {
        long pid;

        try {
            if (Platform.isWindows()) {
                pid = Kernel32.INSTANCE.GetCurrentProcessId();
            } else {
                pid = LibC.INSTANCE.getpid();
            }
        } catch (Throwable ex) {
            log.debug("Failed to obtain pid from jna.", ex);
            pid = 0L;
        }

        // Fallback when JNA threw or returned 0: the runtime name commonly has the form pid@host,
        // e.g. "4312@box" yields 4312; a parse error leaves pid at 0.
        if (pid == 0L) {
            try {
                String name = ManagementFactory.getRuntimeMXBean().getName();
                pid = Long.parseLong(name.split("@")[0]);
            } catch (Exception ex) {
                log.debug("Failed to obtain pid from JMX", ex);
            }
        }

        // Both sources failed, so the method throws rather than returning 0.
        if (pid == 0L) {
            throw new GlueException("Failed to get pid.");
        }

        return pid;
    }

    private static long getParentPid() {
        long ppid;

        try {
            if (Platform.isWindows()) {
                long pid = Kernel32.INSTANCE.GetCurrentProcessId();

                ppid = 0L;

                WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(
                        Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));

                try {
                    Tlhelp32.PROCESSENTRY32.ByReference procInfo = new Tlhelp32.PROCESSENTRY32.ByReference();

                    // Walks the process snapshot until the entry for the own pid is found; if none
                    // matches, ppid stays 0, which getPid treats as absent.
                    if (Kernel32.INSTANCE.Process32First(snapshot, procInfo)) {
                        do {
                            if (pid == procInfo.th32ProcessID.longValue()) {
                                ppid = procInfo.th32ParentProcessID.longValue();
                                break;
                            }
                        } while (Kernel32.INSTANCE.Process32Next(snapshot, procInfo));
                    }
                } finally {
                    Kernel32.INSTANCE.CloseHandle(snapshot);
                }
            } else {
                ppid = LibC.INSTANCE.getppid();
            }
        } catch (Throwable ex) {
            log.debug("Failed to obtain parent pid from jna.", ex);
            ppid = 0L;
        }

        return ppid;
    }

    /**
     * Returns current host name.
     *
     * @return current host name.
     */
    public static String getHost() {
        return hostName;
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.error("Failed to get host name", e);
        }
        // Reached only when the lookup throws UnknownHostException.
        return "localhost";
    }

    /**
     * Returns the current command line args.
     *
     * @return command line args.
     */
    public static String[] getCommandLineArgs() {
        return commandLineArgs;
    }

}
