/*
 * Captures what ReferralXBootstrap.main prints and checks that it is exactly the proxy start
 * message, which requires the proxy API to be loadable on the test class path.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BootstrapTest {

    @Test
    void reportsVelocityWhereItsApiLoads() {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ReferralXBootstrap.main(new String[0]);
        } finally {
            // Restored in finally, so later tests print normally even if main throws.
            System.setOut(standardOut);
        }
        assertEquals("Starting ReferralX for Velocity proxy...", printed.toString().trim());
    }
}
