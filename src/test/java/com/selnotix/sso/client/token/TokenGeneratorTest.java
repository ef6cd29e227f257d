/*
 * Unit tests of creating and reading tokens through the TokenGenerator singleton. Keys are
 * generated once and kept in a static field. Before each test, a temporary key file with those
 * keys, domain localhost and a given maxAge is written and loaded, so every test starts from a
 * generator whose tokens last 3600 seconds. The expiry test reloads with a negative maxAge, mints
 * a token, and reloads again before reading it.
 */
package com.selnotix.sso.client.token;

import static org.junit.Assert.*;

import com.selnotix.sso.client.KeyDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class TokenGeneratorTest {

    /**
     * Generated on first use and then reused, so a token made under one load can be read after
     * another load.
     */
    private static LRTokenGenerator keys;

    /** Writes a key file with new keys and the given maxAge, and loads it. */
    private static void loadKeyFile(int maxAge) throws Exception {
        if (keys == null) {
            keys = new LRTokenGenerator();
            keys.generateKeys();
        }
        File file = File.createTempFile("lrtoken", ".key");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("security.key.public=" + keys.getPublicKey() + "\nsecurity.key.private=" + keys.getPrivateKey()
                + "\ndomain=localhost\nmaxAge=" + maxAge + "\n");
        writer.close();
        // Replaces the static instance that getInstance returns for every later call.
        TokenGenerator.loadFromKeyFile(file.getPath());
    }

    @Before
    public void load() throws Exception {
        loadKeyFile(3600);
    }

    @Test
    public void tokenMadeForAUserIsReadBack() {
        TokenGenerator generator = TokenGenerator.getInstance();
        // The key file sets no cookieName, so the default applies.
        assertEquals("LRToken", generator.getCookieName());
        Token token = generator.generateTokenByUserName("alice");
        // 256 lowercase hex digits.
        assertTrue(token.toString().matches("[0-9a-f]{256}"));
        Token read = generator.generateTokenByTokenString(token.toString());
        assertEquals("alice", read.getUsername());
        assertFalse(read.isExpired());
        // Equality compares token strings only.
        assertEquals(token, read);
    }

    @Test
    public void tamperedTokenIsNotRead() {
        String token = TokenGenerator.getInstance().generateTokenByUserName("alice").toString();
        String tampered = token.substring(0, 10) + (token.charAt(10) == '0' ? '1' : '0') + token.substring(11);
        // A changed token string reads as null, not as a token.
        assertNull(TokenGenerator.getInstance().generateTokenByTokenString(tampered));
    }

    @Test
    public void tokenPastMaxAgeIsExpired() throws Exception {
        loadKeyFile(-60);
        String token = TokenGenerator.getInstance().generateTokenByUserName("alice").toString();
        loadKeyFile(3600);
        Token read = TokenGenerator.getInstance().generateTokenByTokenString(token);
        assertEquals("alice", read.getUsername());
        // The user is still read back, and the token counts as expired although the generator now
        // uses 3600. The expiry is therefore fixed when the token is made.
        assertTrue(read.isExpired());
    }

    @Test
    public void tokenEqualsItsCookieString() {
        Token token = new Token(0, "alice", "abc");
        assertTrue(token.equals("abc"));
        assertFalse(token.equals("abd"));
        // Different expiry, same string, so the hash is the same.
        assertEquals(new Token(1, "alice", "abc").hashCode(), token.hashCode());
    }

    @Test
    public void keyDescriptorGivesTheUserOfAToken() throws Exception {
        String token = TokenGenerator.getInstance().generateTokenByUserName("alice").toString();
        assertEquals("alice", KeyDescriptor.descriptUsername(token));
        // A short hex string that is no token gives null.
        assertNull(KeyDescriptor.descriptUsername("0123abcd"));
    }

    @Test
    public void mainProgramsRunOutsideARequest() throws Exception {
        // Must run without arguments, outside any request, without throwing.
        KeyDescriptor.main(new String[0]);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, then restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            LRTokenGenerator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The test expects exactly this one line of output.
        assertEquals("http://sdfsdf/asdf.jsp", printed.toString().trim());
    }
}
