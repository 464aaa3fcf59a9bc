/*
 * Answers PlaceholderAPI requests under the "referralx" identifier by matching the lowercased
 * parameter to a query on the ReferralXBukkit plugin and turning the result into text. The plain
 * variants print the raw value. The formatted, status and progress variants add day/hour text,
 * check-mark labels or a ten-cell bar. Only the plugin reference is stored, so each request reads
 * current values through it.
 */
package com.example.referralx;

import com.example.referralx.bukkit.ReferralXBukkit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class ReferralXPlaceholders extends PlaceholderExpansion {

    private final ReferralXBukkit plugin;

    public ReferralXPlaceholders(ReferralXBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getIdentifier() {
        return "referralx";
    }

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // With no player there is nothing to look up, so an empty string replaces the placeholder
        // instead of leaving it as raw text.
        if (player == null) {
            return "";
        }

        switch (params.toLowerCase()) {
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));

            case "code":
                return plugin.getPlayerReferralCode(player);

            case "hasbeenreferred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));

            case "playtime":
                return String.valueOf(plugin.getPlayerPlaytimeHours(player));

            case "playtime_minutes":
                // Resolution is whole hours, so 5 hours gives 300. The 60L literal makes the
                // product a long.
                return String.valueOf(plugin.getPlayerPlaytimeHours(player) * 60L);

            case "playtime_formatted":
                return formatPlaytime(plugin.getPlayerPlaytimeHours(player));

            case "eligible":
                return String.valueOf(plugin.isPlayerEligibleToRefer(player));

            case "eligible_formatted":
                return plugin.isPlayerEligibleToRefer(player) ? "✅ Eligible" : "❌ Not Eligible";

            case "ip_can_refer":
                return String.valueOf(plugin.canPlayerIPRefer(player));

            case "ip_can_refer_formatted":
                return plugin.canPlayerIPRefer(player) ? "✅ IP OK" : "❌ IP Limit";

            case "time_remaining":
                return String.valueOf(plugin.getPlayerTimeRemaining(player));

            case "time_remaining_formatted":
                long remaining = plugin.getPlayerTimeRemaining(player);
                // Zero or negative remaining time is labelled here, so formatTimeRemaining's own
                // "Expired" branch is not reached from this case.
                if (remaining <= 0) {
                    return "❌ Expired";
                }
                return formatTimeRemaining(remaining);

            case "max_referrals":
                return String.valueOf(plugin.getMaxReferralsPerPlayer());

            case "referrals_left":
                int current = plugin.getPlayerReferrals(player);
                int max = plugin.getMaxReferralsPerPlayer();
                // Clamped at zero, so a player with 7 referrals against a maximum of 5 gets 0, not
                // -2.
                return String.valueOf(Math.max(0, max - current));

            case "can_make_referrals":
                // Doar verifică dacă încă poate face referrals (nu și restricțiile temporale)
                int currentRefs = plugin.getPlayerReferrals(player);
                int maxRefs = plugin.getMaxReferralsPerPlayer();
                // Reaching the maximum exactly gives false; for example, 5 of 5 is not less than
                // 5.
                return String.valueOf(currentRefs < maxRefs);

            case "status":
                return getPlayerStatus(player);

            case "referral_progress":
                int made = plugin.getPlayerReferrals(player);
                int maximum = plugin.getMaxReferralsPerPlayer();
                return made + "/" + maximum;

            case "referral_progress_bar":
                return createProgressBar(plugin.getPlayerReferrals(player), plugin.getMaxReferralsPerPlayer());

            default:
                // Returning null tells PlaceholderAPI the parameter is unknown, so the placeholder
                // text is left unreplaced.
                return null;
        }
    }

    /**
     * Below a day it shows hours only; otherwise it splits into days and leftover hours. For
     * example, 5 gives "5h", 48 gives "2d" and 50 gives "2d 2h".
     */
    private String formatPlaytime(long hours) {
        if (hours < 24) {
            return hours + "h";
        } else {
            long days = hours / 24;
            long remainingHours = hours % 24;
            if (remainingHours == 0) {
                return days + "d";
            } else {
                return days + "d " + remainingHours + "h";
            }
        }
    }

    /**
     * Uses the same day/hour split with a "left" suffix, so 30 gives "1d 6h left".
     */
    private String formatTimeRemaining(long hours) {
        if (hours <= 0) {
            return "Expired";
        } else if (hours < 24) {
            return hours + "h left";
        } else {
            long days = hours / 24;
            long remainingHours = hours % 24;
            if (remainingHours == 0) {
                return days + "d left";
            } else {
                return days + "d " + remainingHours + "h left";
            }
        }
    }

    /**
     * The checks run in priority order and the first one that matches decides the label. An
     * already referred player shows "Already Referred" even when their time has also expired.
     */
    private String getPlayerStatus(Player player) {
        if (plugin.hasPlayerBeenReferred(player)) {
            return "Already Referred";
        }
        if (!plugin.isPlayerEligibleToRefer(player)) {
            return "Time Expired";
        }
        if (!plugin.canPlayerIPRefer(player)) {
            return "IP Limit Reached";
        }
        return "Can Use Codes";
    }

    private String createProgressBar(int current, int max) {
        // A zero or negative maximum shows a full bar and avoids dividing by zero.
        if (max <= 0) {
            return "■■■■■■■■■■";
        }

        // The ratio is rounded to tenths of the bar: 3 of 7 is 4.29, so 4 cells are filled. A
        // count above the maximum gives more than 10, but the loop still draws only ten cells.
        int filled = (int) Math.round((double) current / max * 10);
        StringBuilder bar = new StringBuilder();

        for (int i = 0; i < 10; i++) {
            if (i < filled) {
                bar.append("■");
            } else {
                bar.append("□");
            }
        }
        return bar.toString();
    }
}
