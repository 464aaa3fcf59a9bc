/*
 * Asks PlatformDetector which server platform is running and prints a startup line for Velocity or
 * the Paper/Spigot/Bukkit family.
 */
package com.example.referralx;

public class ReferralXBootstrap {

    public static void main(String[] args) {
        // Detect the current platform
        PlatformDetector.Platform platform = PlatformDetector.detectPlatform();

        // Report the detected platform
        switch (platform) {
            case VELOCITY:
                System.out.println("Starting ReferralX for Velocity proxy...");
                break;

            case PAPER_SPIGOT_BUKKIT:
                System.out.println("Starting ReferralX for Paper/Spigot/Bukkit...");
                break;

            // Any other detected platform prints nothing, and main simply returns.
            default:
                break;
        }
    }
}
