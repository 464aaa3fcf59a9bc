/*
 * Tests the Bukkit plug-in on its own, started by Console in server mode in a temporary folder,
 * with state kept in plugins/ReferralX/standalone_data.yml. preset writes that file before a
 * start, so players begin with chosen codes, ages, playtime and counts, and bukkitConfig changes
 * limits the same way. Each case drives joins and commands through Hosts.run and checks printed
 * lines with assertShows. It can also read the data file back with YamlConfiguration while the
 * server still runs, because changes reach the file as they happen.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The Bukkit plug-in alone, as the stand-in server loads it and its console drives it. */
class StandaloneTest {
    /**
     * One hour in milliseconds, the unit of firstJoin and playtime in the data file.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;

    private Hosts start() throws Exception {
        return new Hosts(dir, "server").start();
    }

    private Path dataFile() {
        return dir.resolve("plugins/ReferralX/standalone_data.yml");
    }

    private YamlConfiguration data() {
        // Loads the file afresh on every call, so each check sees it as it is now; a missing file
        // loads as empty.
        return YamlConfiguration.loadConfiguration(dataFile().toFile());
    }

    private static String uuid(String name) {
        return Console.offlineUuid(name).toString();
    }

    /** Stores players before the start, each as "name code hoursSinceFirstJoin hoursPlayed referrals". */
    private void preset(String... players) throws IOException {
        // Each entry has five space-separated fields. For example, "Old OLD001 30 2 1" gives a
        // first join 30 hours ago, a playtime of 2 × 3,600,000 = 7,200,000 ms and one referral,
        // stored under Old's offline UUID.
        StringBuilder yaml = new StringBuilder("players:\n");
        for (String player : players) {
            String[] field = player.split(" ");
            yaml.append("  ").append(uuid(field[0])).append(":\n    code: ").append(field[1])
                    .append("\n    firstJoin: ").append(System.currentTimeMillis() - Long.parseLong(field[2]) * HOUR)
                    .append("\n    playtime: ").append(Long.parseLong(field[3]) * HOUR)
                    .append("\n    referrals: ").append(field[4]).append('\n');
        }
        // The file is replaced whole, so presets must come before start.
        Hosts.write(dataFile(), yaml.toString());
    }

    private static String code(String printed) {
        // find takes the first six-character code followed by a line break, so when there are
        // several /referral outputs the earliest wins.
        Matcher matcher = Pattern.compile("Your referral code: ([A-Z0-9]{6})\n").matcher(printed);
        assertTrue(matcher.find(), printed);
        return matcher.group(1);
    }

    private static void assertShows(String printed, String... lines) {
        for (String line : lines) {
            assertTrue(printed.contains(line + "\n"), "missing «" + line + "» in:\n" + printed);
        }
    }

    @Test
    void restartKeepsEverySavedFieldAndTheAddressLimit() throws Exception {
        String aliceCode;
        try (Hosts server = start()) {
            assertTrue(Files.exists(dir.resolve("plugins/ReferralX/config.yml")));
            assertFalse(data().contains("players"));
            aliceCode = code(server.run("join Alice 127.0.0.1", "Alice /referral"));
            for (String name : new String[] {"P1", "P2", "P3"}) {
                assertShows(server.run("join " + name + " 127.0.0.7", name + " /refer " + aliceCode), "[" + name + "] [ReferralX] You used a referral code!");
            }
            // P1 plays at least 0.2 s before quitting, so a playtime and lastIP are saved for it.
            server.run("wait 0.2", "quit P1");
        }
        String saved = Files.readString(dataFile());
        YamlConfiguration data = data();
        String p1 = "players." + uuid("P1");
        assertEquals(aliceCode, data.getString("players." + uuid("Alice") + ".code"));
        assertEquals(3, data.getInt("players." + uuid("Alice") + ".referrals", 0));
        assertTrue(data.getBoolean(p1 + ".hasBeenReferred", false));
        assertEquals(uuid("Alice"), data.getString(p1 + ".referredBy"));
        assertEquals("127.0.0.7", data.getString(p1 + ".lastIP"));
        assertTrue(data.getLong(p1 + ".playtime", 0) >= 200);
        // Dots in the address become underscores in the key, since a dot separates paths in this
        // configuration API; the list holds one entry per referral from that address.
        assertEquals(3, data.getStringList("ip_tracking.127_0_0_7").size());

        try (Hosts server = start()) {
            // Nobody joins, so what is saved again is exactly what was loaded.
        }
        // Byte-for-byte equality shows that every field survives a load and save round trip.
        assertEquals(saved, Files.readString(dataFile()));

        try (Hosts server = start()) {
            // The address still holds its three referrals against the default per-address limit of
            // 3, so P4 is refused after the restart.
            assertShows(server.run("join P4 127.0.0.7", "P4 /refer " + aliceCode), "[P4] [ReferralX] Your network has reached the referral limit.");
            assertShows(server.run("join Alice 127.0.0.1", "Alice /referral"), "[Alice] Your referral code: " + aliceCode, "[Alice] Referrals made: 3");
        }
    }

    @Test
    void joinGivesAUniqueCodeAndQuitAddsTheSession() throws Exception {
        try (Hosts server = start()) {
            String alice = code(server.run("join Alice 127.0.0.1", "Alice /referral"));
            String bob = code(server.run("join Bob 127.0.0.2", "Bob /referral"));
            assertNotEquals(alice, bob);
            server.run("wait 0.3", "quit Alice");
            // Playtime is in milliseconds and saved on quit, so the 0.3 s wait gives at least 300.
            assertTrue(data().getLong("players." + uuid("Alice") + ".playtime", 0) >= 300);
            assertEquals("127.0.0.1", data().getString("players." + uuid("Alice") + ".lastIP"));
        }
    }

    @Test
    void referralShowsCodeStatsAndEligibility() throws Exception {
        // Old's first join is 30 hours back, past the 24-hour window, with 2 hours played and one
        // referral.
        preset("Old OLD001 30 2 1");
        try (Hosts server = start()) {
            assertShows(server.run("join Old 127.0.0.1", "Old /referral", "/referral"),
                    "[Old] Your referral code: OLD001", "[Old] Share it: new players type /refer <code>", "[Old] Referrals made: 1",
                    "[Old] Playtime: 2 hours", "[Old] ❌ You are no longer eligible to use referral codes (time limit exceeded).",
                    "[Old] Mode: Standalone", "[console] [ReferralX] Only players can use this command.");
            // New has no preset, so the first join is now and New is still eligible.
            assertShows(server.run("join New 127.0.0.2", "New /referral"), "[New] ✅ You are eligible to use referral codes!");
        }
    }

    @Test
    void referRewardsBothPlayersAndSavesAtOnce() throws Exception {
        // Alice has no playtime; Bob's first join was an hour ago and he has 2 hours played.
        preset("Alice ALICE1 0 0 0", "Bob BOBBO1 1 2 0");
        try (Hosts server = start()) {
            // Bob holds two reward permissions and enters Alice's code in lower case.
            String printed = server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "perm Bob referralx.reward.vip",
                    "perm Bob referralx.reward.1", "Bob /refer alice1");
            assertShows(printed, "[Bob] [ReferralX] You used a referral code!", "[console] ran /give Bob diamond 1",
                    "[Bob] Welcome, Bob! Enjoy your referral reward.", "[console] ran /give Bob emerald 3", "[Bob] VIP bonus: 3 emeralds!",
                    "[console] ran /give Bob iron_ingot 8", "[Bob] Playtime bonus for 1 hour played!",
                    "[Alice] [ReferralX] Bob used your referral code!", "[console] ran /give Alice diamond 3",
                    "[Alice] Thanks for inviting a friend, Alice!");
            assertFalse(printed.contains("gold_ingot"), "only the highest permission tier");
            // Alice's zero playtime earns her no playtime bonus, while Bob's two hours earn the
            // one-hour tier.
            assertFalse(printed.contains("give Alice iron_ingot"), "no playtime tier below one hour");
            // Read from disk while the server still runs, so the referral was saved at once.
            assertTrue(data().getBoolean("players." + uuid("Bob") + ".hasBeenReferred", false));
            assertEquals(1, data().getInt("players." + uuid("Alice") + ".referrals", 0));
        }
    }

    @Test
    void referRefusesInTheCodesOrder() throws Exception {
        // Both limits drop to 1, so one referral fills Alice's allowance and the allowance of
        // Bob's address.
        Hosts.bukkitConfig(dir, "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 1", "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        preset("Alice ALICE1 0 0 0", "Carl CARL01 0 0 0", "Old OLD001 30 0 0");
        try (Hosts server = start()) {
            server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join Carl 127.0.0.3", "join Old 127.0.0.4", "join Dan 127.0.0.2");
            assertShows(server.run("Bob /refer ALICE1"), "[Bob] [ReferralX] You used a referral code!");
            // Bob, with no argument, is told he is already referred, so that check comes before
            // the argument count.
            assertShows(server.run("Bob /refer"), "[Bob] [ReferralX] You have already been referred.");
            assertShows(server.run("Carl /refer", "Carl /refer A B"), "[Carl] Usage: /refer <code>");
            // The own-code check ignores case: carl01 matches CARL01.
            assertShows(server.run("Carl /refer carl01"), "[Carl] [ReferralX] You cannot use your own referral code.");
            // Old is refused for time with a code that does not exist, so the time check comes
            // before the code lookup.
            assertShows(server.run("Old /refer ZZZZZZ"), "[Old] [ReferralX] The time to use a referral code has passed.");
            // Dan's address already made Bob's referral against a limit of 1, and this check also
            // comes before the code lookup.
            assertShows(server.run("Dan /refer ZZZZZZ"), "[Dan] [ReferralX] Your network has reached the referral limit.");
            assertShows(server.run("Carl /refer ZZZZZZ"), "[Carl] [ReferralX] That referral code does not exist.");
            // Alice's one referral meets the per-player limit of 1.
            assertShows(server.run("Carl /refer ALICE1"), "[Carl] [ReferralX] That player has reached the maximum number of referrals.");
            assertFalse(data().getBoolean("players." + uuid("Carl") + ".hasBeenReferred", true));
        }
    }

    @Test
    void topListsMostReferralsFirst() throws Exception {
        preset("Alice ALICE1 0 0 0", "Bob BOBBO1 0 0 0");
        try (Hosts server = start()) {
            assertShows(server.run("/referraltop"), "[console] [ReferralX] Nobody has made a referral yet.");
            // C1 uses Bob's code while C2 and C3 use Alice's, giving 2 against 1.
            server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join C1 127.0.0.3", "join C2 127.0.0.4", "join C3 127.0.0.5",
                    "C1 /refer BOBBO1", "C2 /refer ALICE1", "C3 /refer ALICE1");
            String printed = server.run("/referraltop");
            assertShows(printed, "[console] === Top Referrers ===", "[console] \uD83E\uDD47 #1 Alice - 2 referrals", "[console] \uD83E\uDD48 #2 Bob - 1 referrals");
            assertTrue(printed.indexOf("Alice") < printed.indexOf("Bob"));
        }
    }

    @Test
    void adminCommandsNeedThePermissionAndTheirArguments() throws Exception {
        try (Hosts server = start()) {
            server.run("join Eve 127.0.0.1");
            assertShows(server.run("Eve /referraladmin stats"), "[Eve] [ReferralX] You don't have permission to do that.");
            server.run("perm Eve referralx.admin");
            assertShows(server.run("Eve /referraladmin"), "[Eve] Usage: /referraladmin <reload|info|sync|reset|stats>");
            // An unknown subcommand prints the usage, including the line of extra commands.
            assertShows(server.run("Eve /referraladmin nope"), "[Eve] Additional commands: save, mode");
            // The console may use admin commands; sync is refused in standalone mode.
            assertShows(server.run("/referraladmin info", "/referraladmin info Nobody", "/referraladmin reset", "/referraladmin sync"),
                    "[console] Usage: /referraladmin info <player>", "[console] [ReferralX] Player not found.",
                    "[console] Usage: /referraladmin reset <player>", "[console] ❌ Sync command only available in Velocity mode");
        }
    }

    @Test
    void adminReportsInfoStatsAndMode() throws Exception {
        // Alice has 1 hour played and Bob 2, both with a first join now.
        preset("Alice ALICE1 0 1 0", "Bob BOBBO1 0 2 0");
        try (Hosts server = start()) {
            server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "Bob /refer ALICE1");
            // Bob was referred but has made no referrals himself, and his address is still under
            // the limit of 3.
            assertShows(server.run("/referraladmin info Bob"), "[console] === Bob ===", "[console] Code: BOBBO1", "[console] Referrals: 0",
                    "[console] Referred: Yes", "[console] Playtime: 2 hours", "[console] Mode: Standalone", "[console] Time Eligible: Yes",
                    "[console] IP Can Refer: Yes");
            // First Join holds a time that changes on each run, so only its label is checked.
            assertTrue(server.run("/referraladmin info Bob").contains("[console] First Join: "));
            // Two players with codes and one referral give 1 / 2 = 0.50 on average, and playtime
            // totals 1 + 2 = 3 hours. The default limits are 24 hours, 3 per address and 5 per
            // player.
            assertShows(server.run("/referraladmin stats"), "[console] Total players: 2", "[console] Players with codes: 2",
                    "[console] Total referrals: 1", "[console] Average referrals: 0.50", "[console] Total playtime: 3 hours",
                    "[console] IP Tracking Entries: 1", "[console] Referral Time Limit: 24 hours", "[console] Max Referrals per IP: 3",
                    "[console] Max Referrals per Player: 5");
            assertShows(server.run("/referraladmin mode"), "[console] Current Mode: Standalone", "[console] Server ID: standalone",
                    "[console] Features: Local file storage, Single server");
        }
    }

    @Test
    void reloadTakesNewLimitsAndMessages() throws Exception {
        try (Hosts server = start()) {
            // The config is rewritten while the server runs; only the reload makes the plug-in
            // read the new per-player limit of 7 and the new message.
            Hosts.bukkitConfig(dir, "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 7", "Configuration reloaded.", "Reloaded!");
            assertShows(server.run("/referraladmin reload", "/referraladmin stats"), "[console] [ReferralX] Reloaded!", "[console] Max Referrals per Player: 7");
        }
    }

    @Test
    void saveFlushesSessionsAndResetGivesAFreshStart() throws Exception {
        Hosts.bukkitConfig(dir, "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        preset("Alice ALICE1 0 0 0", "Bob BOBBO1 1 0 0");
        try (Hosts server = start()) {
            // Bob stays online, so his 0.3 s session reaches the file only if save flushes it.
            server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "Bob /refer ALICE1", "wait 0.3");
            assertShows(server.run("/referraladmin save"), "[console] ✅ Saved all standalone data");
            assertTrue(data().getLong("players." + uuid("Bob") + ".playtime", 0) >= 300);
            long firstJoin = data().getLong("players." + uuid("Bob") + ".firstJoin", 0);

            // Both players are reset; only Bob's confirmation line is checked here, and the
            // effects on Alice are checked below.
            assertShows(server.run("/referraladmin reset Bob", "/referraladmin reset Alice"), "[console] ✅ Reset Bob (standalone mode)");
            assertNotEquals("BOBBO1", code(server.run("Bob /referral")));
            assertEquals(firstJoin, data().getLong("players." + uuid("Bob") + ".firstJoin", 0));
            assertEquals(0, data().getInt("players." + uuid("Alice") + ".referrals", -1));
            assertEquals(0, data().getLong("players." + uuid("Bob") + ".playtime", -1));
            // Neither the referred flag nor the address count stops Bob now.
            assertShows(server.run("Bob /refer " + code(server.run("Alice /referral"))), "[Bob] [ReferralX] You used a referral code!");
        }
    }

    @Test
    void placeholdersAnswerEveryKeyWhileRegistered() throws Exception {
        // Alice has a first join 30 hours back, 50 hours played and 7 referrals; Bob has a first
        // join now, 5 hours played and 3 referrals.
        preset("Alice ALICE1 30 50 7", "Bob BOBBO1 0 5 3");
        // The keys are joined by |, so one papi line returns all answers in the same order; the
        // last key is unknown.
        String keys = "%referralx_referrals%|%referralx_code%|%referralx_hasbeenreferred%|%referralx_playtime%|%referralx_playtime_minutes%|"
                + "%referralx_playtime_formatted%|%referralx_eligible%|%referralx_eligible_formatted%|%referralx_ip_can_refer%|"
                + "%referralx_ip_can_refer_formatted%|%referralx_time_remaining%|%referralx_time_remaining_formatted%|%referralx_max_referrals%|"
                + "%referralx_referrals_left%|%referralx_can_make_referrals%|%referralx_status%|%referralx_referral_progress%|"
                + "%referralx_referral_progress_bar%|%referralx_nope%";
        try (Hosts server = start()) {
            server.run("join Alice 127.0.0.1", "join Bob 127.0.0.2");
            // For Alice, 50 hours is 3000 minutes and 2d 2h. At 30 hours she is past 24, so she is
            // ineligible with 0 hours left. Her 7 referrals against a maximum of 5 leave 0, show
            // 7/5 and fill all ten segments. The unknown key comes back unchanged.
            assertShows(server.run("papi Alice " + keys), "[papi] 7|ALICE1|false|50|3000|2d 2h|false|❌ Not Eligible|true|✅ IP OK|0|❌ Expired|5|0|false|"
                    + "Time Expired|7/5|■■■■■■■■■■|%referralx_nope%");
            // For Bob, 5 hours is 300 minutes, and his first join moments ago leaves 23 whole
            // hours. 5 - 3 = 2 referrals are left, and 3/5 fills six of ten segments.
            assertShows(server.run("papi Bob " + keys), "[papi] 3|BOBBO1|false|5|300|5h|true|✅ Eligible|true|✅ IP OK|23|23h left|5|2|true|"
                    + "Can Use Codes|3/5|■■■■■■□□□□|%referralx_nope%");
        }
        // After the server stops, the placeholder comes back unchanged, so the expansion is no
        // longer registered.
        assertEquals("%referralx_code%", PlaceholderAPI.setPlaceholders(null, "%referralx_code%"));
    }
}
