/*
 * Finds the host platform by probing the class loader for a proxy API class and then a server API
 * class, without initialising either. The first that resolves wins, so a class path holding both
 * reports VELOCITY, and UNKNOWN comes back when neither resolves.
 */
package com.example.referralx;

/**
 * Tells the platform from which host API can be loaded, without initialising it.
 */
public final class PlatformDetector {

    public enum Platform {
        VELOCITY,
        PAPER_SPIGOT_BUKKIT,
        UNKNOWN
    }

    private PlatformDetector() {
    }

    public static Platform detectPlatform() {
        if (isLoadable("com.velocitypowered.api.proxy.ProxyServer")) {
            return Platform.VELOCITY;
        }
        if (isLoadable("org.bukkit.Bukkit")) {
            return Platform.PAPER_SPIGOT_BUKKIT;
        }
        return Platform.UNKNOWN;
    }

    /**
     * A class that is absent and one that fails to link both count as not loadable.
     */
    private static boolean isLoadable(String className) {
        try {
            Class.forName(className, false, PlatformDetector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
