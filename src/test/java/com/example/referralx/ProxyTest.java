/*
 * Tests the proxy plug-in in two ways: through Console in proxy mode, where joins and quits drive
 * it, and by calling DatabaseManager directly against the test database. Tables are dropped before
 * each test. connected() builds a manager after pointing the Mojang system properties at a
 * MojangStandIn server, and the @AfterEach disconnects the manager and stops that server. Raw SQL
 * through execute puts rows into the states a case needs, Hosts.query reads results back, and
 * connection counts come from information_schema.PROCESSLIST.
 */
package com.example.referralx;

import static com.example.referralx.Hosts.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.referralx.database.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.Console;
import standin.MojangStandIn;

/** The Velocity plug-in as the stand-in proxy loads it, and its DatabaseManager, against MariaDB. */
class ProxyTest {
    /**
     * One hour in milliseconds, the unit of the first-join and playtime columns: 100 * HOUR is
     * 360,000,000.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;

    private MojangStandIn mojang;
    private DatabaseManager database;

    @BeforeEach
    void emptyDatabase() throws Exception {
        Hosts.emptyDatabase();
    }

    @AfterEach
    void disconnect() {
        if (database != null) {
            database.disconnect();
            mojang.stop();
        }
    }

    /** A DatabaseManager on the test database, its Mojang lookups answered by the stand-in. */
    private DatabaseManager connected() throws Exception {
        mojang = new MojangStandIn();
        // Both lookup properties point at the same local server and are set before the manager is
        // built.
        System.setProperty("referralx.mojang.sessionserver", mojang.baseUrl());
        System.setProperty("referralx.mojang.api", mojang.baseUrl());
        database = new DatabaseManager(System.getProperty("db.host", "localhost"), Integer.parseInt(System.getProperty("db.port", "3306")),
                System.getProperty("db.name", "referralx_test"), System.getProperty("db.user", "referralx"),
                System.getProperty("db.password", "referralx"), LoggerFactory.getLogger("test"));
        // connect() reports success as a boolean, so a failed connection ends the test here.
        assertTrue(database.connect());
        return database;
    }

    private static UUID player(DatabaseManager database) {
        UUID uuid = UUID.randomUUID();
        assertTrue(database.ensurePlayerExists(uuid));
        return uuid;
    }

    private static String column(String column, UUID uuid) throws Exception {
        return query("SELECT " + column + " FROM referralx_players WHERE uuid = '" + uuid + "'");
    }

    /**
     * Opens its own connection per statement, used to force states such as a cleared flag or an
     * older first_join.
     */
    private static void execute(String sql) throws Exception {
        try (Connection connection = Hosts.database(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The ids of the test user's connections to the server, other than the given one. */
    private static Set<Long> otherConnections(Connection own) throws Exception {
        Set<Long> ids = new HashSet<>();
        // CONNECTION_ID() leaves out the caller's own session, so with one fixed own connection
        // every other session of the referralx user is listed.
        try (Statement statement = own.createStatement(); ResultSet rows = statement.executeQuery(
                "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'referralx' AND ID <> CONNECTION_ID()")) {
            while (rows.next()) {
                ids.add(rows.getLong(1));
            }
        }
        return ids;
    }

    @Test
    void startWritesTheDefaultConfigThenCreatesTheTablesAndStopDisconnects() throws Exception {
        // With no config present, this first start writes the default; proxyConfig then replaces
        // it with the test database settings before the second start.
        try (Hosts proxy = new Hosts(dir, "proxy").start()) {
            String config = Files.readString(dir.resolve("plugins/referralx/config.yml"));
            for (String value : new String[] {"SurvivalBW", "your_password", "maxReferralsPerPlayer: 5", "referralTimeLimit: 24", "logIPTracking: true"}) {
                assertTrue(config.contains(value), config);
            }
        }
        Hosts.proxyConfig(dir, "Survival", "");
        // The test's own queries share one connection, so a new id is the plug-in's.
        try (Connection own = Hosts.database(); Statement statement = own.createStatement()) {
            Set<Long> before = otherConnections(own);
            // This Hosts is not in try-with-resources; it is closed by hand so that the connection
            // check can follow the close.
            Hosts proxy = new Hosts(dir, "proxy").start();
            try (ResultSet tables = statement.executeQuery(
                    "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE 'referralx%'")) {
                assertTrue(tables.next());
                assertEquals(4, tables.getInt(1));
            }
            Set<Long> plugin = otherConnections(own);
            plugin.removeAll(before);
            // Exactly one new session means the plug-in holds a single connection after start.
            assertEquals(1, plugin.size());
            proxy.close();
            // Polls up to 50 times every 100 ms, about five seconds, since a closed session can
            // stay listed briefly; it stops once none of the plug-in's ids remain.
            for (int i = 0; i < 50 && !Collections.disjoint(otherConnections(own), plugin); i++) {
                Thread.sleep(100);
            }
            assertTrue(Collections.disjoint(otherConnections(own), plugin));
        }
    }

    @Test
    void loginCreatesTheRowAndDisconnectAddsPlaytime() throws Exception {
        Hosts.proxyConfig(dir, "Survival", "");
        UUID dave = Console.offlineUuid("Dave");
        try (Hosts proxy = new Hosts(dir, "proxy").start()) {
            proxy.run("join Dave 127.0.0.9");
            String code = column("referral_code", dave);
            String firstJoin = column("first_join", dave);
            assertTrue(code.matches("[A-Z0-9]{6}"), code);
            assertEquals("127.0.0.9", column("last_known_ip", dave));
            // A session of at least 0.3 s, then a rejoin from a new address that must update
            // last_known_ip but keep the code and first_join.
            proxy.run("wait 0.3", "quit Dave", "join Dave 127.0.0.10");
            assertTrue(Long.parseLong(column("total_playtime", dave)) >= 300);
            assertEquals("127.0.0.10", column("last_known_ip", dave));
            assertEquals(code, column("referral_code", dave));
            assertEquals(firstJoin, column("first_join", dave));
        }
    }

    @Test
    void mojangTimeIsStoredAndDecidesEligibility() throws Exception {
        Hosts.proxyConfig(dir, "Survival", "");
        try (Hosts proxy = new Hosts(dir, "proxy").start()) {
            // Old's third field puts its account 100 hours back; the one-second wait gives the
            // plug-in time to store Mojang times before the close.
            proxy.run("join Old 127.0.0.11 100", "join Fresh 127.0.0.12", "wait 1");
        }
        long stored = Long.parseLong(column("mojang_first_join", Console.offlineUuid("Old")));
        // The stored time must be within a minute of now minus 100 hours, that is, 360,000,000 ms
        // back.
        assertTrue(Math.abs(System.currentTimeMillis() - 100 * HOUR - stored) < 60_000, "stored " + stored);
        assertEquals("0", column("mojang_first_join", Console.offlineUuid("Fresh")));
        DatabaseManager database = connected();
        // At a 24-hour limit, Old at 100 hours is ineligible, while Fresh, with 0 stored and a
        // first join just now, still qualifies.
        assertFalse(database.isPlayerEligibleToRefer(Console.offlineUuid("Old"), 24));
        assertTrue(database.isPlayerEligibleToRefer(Console.offlineUuid("Fresh"), 24));
    }

    @Test
    void processReferralRefusesAReferredPlayerAndRollsARepeatedPairBackWhole() throws Exception {
        DatabaseManager database = connected();
        UUID referrer = player(database);
        UUID other = player(database);
        UUID referred = player(database);
        assertTrue(database.processReferral(referred, referrer, "Survival", "127.0.0.2", "127.0.0.1"));
        assertEquals(referrer.toString(), column("referred_by", referred));
        // Refused because referred already has a referrer, even though other is a different
        // player.
        assertFalse(database.processReferral(referred, other, "Survival", "127.0.0.2", "127.0.0.3"));

        // With the flag cleared by hand, only the repeated referrer and referred pair can stop the
        // next call.
        execute("UPDATE referralx_players SET has_been_referred = FALSE WHERE uuid = '" + referred + "'");
        // This refusal must leave nothing behind: one referral row, one count for referrer and for
        // its address, and the flag still 0.
        assertFalse(database.processReferral(referred, referrer, "Survival", "127.0.0.2", "127.0.0.1"));
        assertEquals("1", column("referrals_made", referrer));
        assertEquals("0", column("referrals_made", other));
        assertEquals("0", column("has_been_referred", referred));
        assertEquals("1", query("SELECT COUNT(*) FROM referralx_referrals"));
        assertEquals("1", query("SELECT referrals_made FROM referralx_ip_tracking WHERE ip_address = '127.0.0.1'"));
    }

    @Test
    void codesAreSetUpperCasedAndUnique() throws Exception {
        DatabaseManager database = connected();
        UUID first = player(database);
        UUID second = player(database);
        // A lower-case code is stored upper-cased, and owner lookups ignore case.
        assertTrue(database.setPlayerCode(first, "mycode"));
        assertEquals("MYCODE", database.getPlayerCode(first));
        assertEquals(first, database.getCodeOwner("MyCode"));
        assertFalse(database.setPlayerCode(second, "MYCODE"));
        // Refused for a UUID that has no player row; getPlayerCode gives null for such a UUID too.
        assertFalse(database.setPlayerCode(UUID.randomUUID(), "FREE01"));
        assertNull(database.getPlayerCode(UUID.randomUUID()));
    }

    @Test
    void resetClearsHistoryBothWaysMilestonesAndCounters() throws Exception {
        DatabaseManager database = connected();
        UUID player = player(database);
        UUID referrer = player(database);
        UUID referred = player(database);
        // player is referred here and then refers in turn, so the reset must clear history on both
        // sides; null addresses are accepted.
        assertTrue(database.processReferral(player, referrer, "Survival", null, null));
        assertTrue(database.processReferral(referred, player, "Survival", null, null));
        database.updatePlayerPlaytime(player, 5 * HOUR);
        // Values follow the milestones table's column order, with the player's UUID first.
        execute("INSERT INTO referralx_milestones VALUES ('" + player + "', 1, 1)");
        String code = database.getPlayerCode(player);
        String firstJoin = column("first_join", player);

        assertTrue(database.resetPlayer(player));
        assertEquals("0", query("SELECT COUNT(*) FROM referralx_referrals"));
        assertEquals("0", query("SELECT COUNT(*) FROM referralx_milestones"));
        assertEquals("0", column("referrals_made", player));
        assertEquals("0", column("has_been_referred", player));
        assertNull(column("referred_by", player));
        assertEquals("0", column("total_playtime", player));
        // A new code replaces the old one, while first_join stays.
        assertNotEquals(code, database.getPlayerCode(player));
        assertEquals(firstJoin, column("first_join", player));
    }

    @Test
    void addressLimitAndTimeWindowHoldOnEachSide() throws Exception {
        DatabaseManager database = connected();
        UUID referrer = player(database);
        UUID referred = player(database);
        // There is no tracking row yet, so a limit of 1 allows the address.
        assertTrue(database.canIPMakeReferral("127.0.0.50", 1));
        assertTrue(database.processReferral(referred, referrer, "Survival", null, "127.0.0.50"));
        // After one referral the count equals the limit of 1 and is refused, while a limit of 2
        // still allows it.
        assertFalse(database.canIPMakeReferral("127.0.0.50", 1));
        assertTrue(database.canIPMakeReferral("127.0.0.50", 2));

        // A first join 23 hours back is inside a 24-hour window, 25 hours back is outside, and a
        // limit of 0 still answers eligible at 25 hours.
        execute("UPDATE referralx_players SET first_join = " + (System.currentTimeMillis() - 23 * HOUR) + " WHERE uuid = '" + referred + "'");
        assertTrue(database.isPlayerEligibleToRefer(referred, 24));
        execute("UPDATE referralx_players SET first_join = " + (System.currentTimeMillis() - 25 * HOUR) + " WHERE uuid = '" + referred + "'");
        assertFalse(database.isPlayerEligibleToRefer(referred, 24));
        assertTrue(database.isPlayerEligibleToRefer(referred, 0));
        // A Mojang time comes before the plug-in's own first join.
        execute("UPDATE referralx_players SET mojang_first_join = " + (System.currentTimeMillis() - HOUR) + " WHERE uuid = '" + referred + "'");
        // With first_join 25 hours back but mojang_first_join one hour back, the one-hour age
        // decides, so the 24-hour check passes.
        assertTrue(database.isPlayerEligibleToRefer(referred, 24));
    }

    @Test
    void connectRefusesAServerWhoseCertificateNamesAnotherHost() {
        // The test server's certificate names localhost only.
        assertFalse(new DatabaseManager("127.0.0.1", Integer.parseInt(System.getProperty("db.port", "3306")), System.getProperty("db.name", "referralx_test"),
                System.getProperty("db.user", "referralx"), System.getProperty("db.password", "referralx"), LoggerFactory.getLogger("test")).connect());
    }

    @Test
    void reconnectKeepsTheDatabaseAndTheMojangLookupsWorking() throws Exception {
        DatabaseManager database = connected();
        database.reconnect();
        assertTrue(database.isConnected());
        UUID uuid = UUID.randomUUID();
        // The account is registered only after reconnect(), so the result below depends on lookups
        // still working afterwards.
        mojang.addAccount(uuid, "Late", System.currentTimeMillis() - 48 * HOUR);
        assertTrue(database.ensurePlayerExists(uuid, "127.0.0.60"));
        // Polls up to 30 times every 100 ms, about three seconds, since the Mojang time may be
        // stored after ensurePlayerExists returns.
        for (int i = 0; i < 30 && "0".equals(column("mojang_first_join", uuid)); i++) {
            Thread.sleep(100);
        }
        assertFalse(database.isPlayerEligibleToRefer(uuid, 24));
        database.disconnect();
        assertFalse(database.isConnected());
    }
}
