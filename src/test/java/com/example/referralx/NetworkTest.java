/*
 * End-to-end tests of the proxy and one backend running together in Console's network mode,
 * checking what players and the console see and what reaches the database. Every test drops the
 * tables first. network() then writes the proxy config and a backend config that is switched on
 * and named Survival, and starts both. Since run returns only fresh output, each assertShows
 * checks the effect of its own lines. Rows are found by player name through Console.offlineUuid.
 */
package com.example.referralx;

import static com.example.referralx.Hosts.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The proxy and one backend in Velocity mode, joined over referralx:sync, against MariaDB. */
class NetworkTest {

    @TempDir
    Path dir;

    @BeforeEach
    void emptyDatabase() throws Exception {
        Hosts.emptyDatabase();
    }

    /** Starts the network; the backend's config.yml is the default in Velocity mode as Survival, then the given replacements. */
    private Hosts network(String enabledServers, String referral, String... backendReplacements) throws Exception {
        Hosts.proxyConfig(dir.resolve("proxy"), enabledServers, referral);
        // The default pairs switch the backend on and name it Survival. The caller's pairs run
        // after them, so "serverId: Survival" to "serverId: Lobby" renames it again. List.of is
        // immutable, hence the ArrayList copy.
        List<String> replacements = new ArrayList<>(List.of("enabled: false", "enabled: true", "serverId: standalone", "serverId: Survival"));
        replacements.addAll(Arrays.asList(backendReplacements));
        Hosts.bukkitConfig(dir.resolve("Survival"), replacements.toArray(new String[0]));
        return new Hosts(dir, "network").start();
    }

    private static String column(String column, String name) throws Exception {
        // Returns null while the player has no row.
        return query("SELECT " + column + " FROM referralx_players WHERE uuid = '" + Console.offlineUuid(name) + "'");
    }

    private static void assertShows(String printed, String... lines) {
        for (String line : lines) {
            // Each expected line must end at a line break, so a prefix of a longer printed line
            // does not match; order is not checked.
            assertTrue(printed.contains(line + "\n"), "missing «" + line + "» in:\n" + printed);
        }
    }

    @Test
    void joinedPlayerIsSyncedAndTheBackendReportsTheNetwork() throws Exception {
        try (Hosts hosts = network("Survival", "")) {
            // The code shown to Alice must equal the one stored in the database.
            assertShows(hosts.run("join Alice 127.0.0.1", "Alice /referral"),
                    "[Alice] Your referral code: " + column("referral_code", "Alice"), "[Alice] Mode: Velocity Network");
            assertShows(hosts.run("/referraladmin info Alice"), "[console] Mode: Velocity Network", "[console] Synced: Yes");
            assertShows(hosts.run("/referraladmin stats"), "[console] Velocity mode, server: Survival", "[console] Synced Players: 1",
                    "[console] Pending Requests: 0");
            assertShows(hosts.run("/referraladmin mode"), "[console] Current Mode: Velocity Network", "[console] Server ID: Survival",
                    "[console] Features: Database, Cross-server sync, Mojang API");
            assertShows(hosts.run("/referraladmin sync", "/referraladmin save", "/referraladmin reset Alice"),
                    "[console] ✅ Requested sync for all online players", "[console] ❌ Save command only available in standalone mode",
                    "[console] ❌ Reset command requires Velocity database support");
        }
    }

    @Test
    void serverNotListedGetsNoDataOnConnectButAsksForIt() throws Exception {
        // Only Lobby is enabled, so the Survival backend is not listed.
        try (Hosts hosts = network("Lobby", "")) {
            hosts.run("join Alice 127.0.0.1");
            String code = column("referral_code", "Alice");
            // Not synced yet, so the own code goes to the proxy, which finds it is the player's own.
            assertShows(hosts.run("Alice /referral", "Alice /refer " + code), "[Alice] [ReferralX] Loading your referral data from database...",
                    "[Alice] [ReferralX] That referral code does not exist.");
            // The code appears only in output printed during this 2.5-second wait, after the
            // backend has asked for and received the data.
            assertShows(hosts.run("wait 2.5"), "[Alice] Your referral code: " + code);
        }
    }

    @Test
    void referThroughTheProxyWritesTheReferralAndRewardsBoth() throws Exception {
        try (Hosts hosts = network("Survival", "")) {
            // The third join field is the account age in hours, as ProxyTest's Mojang check shows;
            // Bob at 2 hours is inside the default 24-hour window.
            hosts.run("join Alice 127.0.0.1", "join Bob 127.0.0.2 2");
            // The code is sent in lower case, so the lookup must ignore case.
            assertShows(hosts.run("Bob /refer " + column("referral_code", "Alice").toLowerCase()),
                    "[Bob] [ReferralX] Searching for referral code in database...", "[Bob] [ReferralX] You used a referral code!",
                    "[Bob] ✅ Successfully used referral code!", "[Alice] \uD83C\uDF89 Bob used your referral code!",
                    "[console] ran /give Bob diamond 1", "[Bob] Welcome, Bob! Enjoy your referral reward.",
                    "[console] ran /give Alice diamond 3", "[Alice] Thanks for inviting a friend, Alice!");
            assertEquals("1", column("has_been_referred", "Bob"));
            assertEquals(Console.offlineUuid("Alice").toString(), column("referred_by", "Bob"));
            assertEquals("1", column("referrals_made", "Alice"));
            assertEquals("Survival", query("SELECT server_name FROM referralx_referrals WHERE referred_uuid = '" + Console.offlineUuid("Bob") + "'"));
            assertEquals("1", query("SELECT referrals_made FROM referralx_ip_tracking WHERE ip_address = '127.0.0.1'"));
        }
    }

    @Test
    void everyRefusalReachesThePlayer() throws Exception {
        // The proxy allows one referral per player and one per address, and the backend's own
        // per-player limit drops from 5 to 1.
        try (Hosts hosts = network("Survival", "maxReferralsPerPlayer: 1, maxReferralsPerIP: 1", "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 1")) {
            // Bob and Carl share Alice's address at one hour of age. Old is 100 hours old and past
            // the window. Dan has an address of his own.
            hosts.run("join Alice 127.0.0.1", "join Old 127.0.0.3 100", "join Bob 127.0.0.1 1", "join Carl 127.0.0.1 1", "join Dan 127.0.0.4 1", "wait 1");
            String code = column("referral_code", "Alice");
            assertShows(hosts.run("Dan /refer ZZZZZZ"), "[Dan] [ReferralX] That referral code does not exist.");
            assertShows(hosts.run("Old /refer " + code), "[Old] [ReferralX] The time to use a referral code has passed.");
            // Bob's referral uses up both the address allowance and Alice's one referral.
            assertShows(hosts.run("Bob /refer " + code), "[Bob] ✅ Successfully used referral code!");
            // Alice's address has made its one referral.
            assertShows(hosts.run("Carl /refer " + code), "[Carl] [ReferralX] Your network has reached the referral limit.");
            // Once the backend has Alice's count again, she is at her maximum.
            assertShows(hosts.run("/referraladmin sync Alice", "Dan /refer " + code), "[console] ✅ Requested sync for Alice",
                    "[Dan] [ReferralX] That player has reached the maximum number of referrals.");
            // Neither refusal left a referred flag behind.
            assertEquals("0", column("has_been_referred", "Dan"));
            assertEquals("0", column("has_been_referred", "Carl"));
        }
    }

    @Test
    void secondSearchWhileOneIsOpenIsRefusedAndTheOpenOneTimesOut() throws Exception {
        // A backend whose serverId the proxy does not know gets no answer to its search.
        try (Hosts hosts = network("Survival", "", "serverId: Survival", "serverId: Lobby")) {
            hosts.run("join Alice 127.0.0.1");
            // The second /refer arrives while the first search is still open.
            assertShows(hosts.run("Alice /refer ABCDEF", "Alice /refer ABCDEF"), "[Alice] [ReferralX] Searching for referral code in database...",
                    "[Alice] ⏳ Already searching for a referral code...");
            // Waiting 10.5 seconds outlasts the open search, which then reports its time-out.
            assertShows(hosts.run("wait 10.5"), "[Alice] ❌ Search timed out. Try again.");
        }
    }

    @Test
    void quitSendsThePlaytimeThatTheProxyStores() throws Exception {
        try (Hosts hosts = network("Survival", "")) {
            // The quit follows the two-second wait in the same batch, so the backend session lasts
            // at least two seconds.
            hosts.run("join Alice 127.0.0.1", "wait 2", "quit Alice");
            // The backend reports its 2 s on top of the 1 s synced at its data request; the proxy then adds
            // its own session since that request. Without the report the total would be 2 s.
            assertTrue(Long.parseLong(column("total_playtime", "Alice")) >= 3000, column("total_playtime", "Alice"));
        }
    }
}
