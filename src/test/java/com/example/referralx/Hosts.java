/*
 * Runs Console in a given folder and mode, captures everything it prints, and offers static
 * helpers that write configs and query the test database. start must come before run or close,
 * since the console is created there. run sends lines in order and returns only the text printed
 * since the previous run. Each database helper opens its own JDBC connection from db.* system
 * properties, with local defaults.
 */
package com.example.referralx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import standin.Console;

/** The stand-in hosts' console in a folder of its own, collecting what players and the console are shown. */
final class Hosts implements AutoCloseable {
    final Path folder;
    private final String mode;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Console console;
    /**
     * Length of the text already returned by run. After a first run returns 40 characters this is
     * 40; if 25 more are printed, the next run returns only those 25.
     */
    private int read;

    Hosts(Path folder, String mode) {
        this.folder = folder;
        this.mode = mode;
    }

    Hosts start() throws Exception {
        console = new Console(mode, "Survival", folder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        console.start();
        return this;
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        for (String line : lines) {
            console.line(line);
        }
        // The whole buffer is decoded and cut at the offset, so text printed since the last run by
        // anything, not only by these lines, is included.
        String all = printed.toString(StandardCharsets.UTF_8);
        String since = all.substring(read);
        read = all.length();
        return since;
    }

    @Override
    public void close() throws Exception {
        console.stop();
    }

    /** Writes a plug-in file, such as plugins/ReferralX/config.yml, before the start. */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The Bukkit plug-in's default config.yml with some lines replaced, for the backend in the given folder. */
    static void bukkitConfig(Path folder, String... replacements) throws IOException {
        String config = new String(Hosts.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Pairs of find and replace text, applied in order to every occurrence, so a later pair
        // can change an earlier result, as NetworkTest does with serverId. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        write(folder.resolve("plugins/ReferralX/config.yml"), config);
    }

    /** The Velocity plug-in's config.yml pointed at the test database, in the given folder. */
    static void proxyConfig(Path folder, String enabledServers, String referral) throws IOException {
        // Written in YAML flow style, so callers pass list and mapping bodies such as "Survival"
        // or "maxReferralsPerPlayer: 1", and an empty referral writes {}.
        write(folder.resolve("plugins/referralx/config.yml"), "enabledServers: [" + enabledServers + "]\n"
                + "database: {host: " + System.getProperty("db.host", "localhost") + ", port: " + System.getProperty("db.port", "3306")
                + ", database: " + System.getProperty("db.name", "referralx_test") + ", username: " + System.getProperty("db.user", "referralx")
                + ", password: " + System.getProperty("db.password", "referralx") + "}\n"
                + "referral: {" + referral + "}\n");
    }

    static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + System.getProperty("db.host", "localhost") + ":" + System.getProperty("db.port", "3306")
                + "/" + System.getProperty("db.name", "referralx_test"), System.getProperty("db.user", "referralx"), System.getProperty("db.password", "referralx"));
    }

    /** Drops the plug-in's tables, so that each test starts from an empty database. */
    static void emptyDatabase() throws SQLException {
        try (Connection connection = database(); Statement statement = connection.createStatement()) {
            // IF EXISTS keeps this working when the tables were never created.
            for (String table : new String[] {"players", "referrals", "milestones", "ip_tracking"}) {
                statement.execute("DROP TABLE IF EXISTS referralx_" + table);
            }
        }
    }

    /** The first column of the first row of a query, as text; null when there is no row. */
    static String query(String sql) throws SQLException {
        try (Connection connection = database(); Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            // Flags and counts come back as text, so callers compare with strings such as "1".
            return rows.next() ? rows.getString(1) : null;
        }
    }
}
