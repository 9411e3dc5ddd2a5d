/*
 * Checks that PlatformUtils.SHA1 returns lower-case hex SHA-1 digests, 40 characters long,
 * including for the empty string.
 */
package com.ralretia.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlatformUtilsTest {
    @Test
    public void sha1GivesLowerCaseHexDigests() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", PlatformUtils.SHA1("abc"));
        assertEquals("2fd4e1c67a2d28fced849ee1bb76e7391b93eb12",
                PlatformUtils.SHA1("The quick brown fox jumps over the lazy dog"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", PlatformUtils.SHA1(""));
    }
}
