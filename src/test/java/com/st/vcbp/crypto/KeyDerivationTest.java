/*
 * Checks each KeyDerivation method against results rebuilt with the JDK's own DESede cipher and
 * SHA-256, using two fixed 16-byte keys. A null value gives an uninitialised key, which lets tests
 * reach the -1 return that signals failure.
 */
package com.st.vcbp.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javacard.security.DESKey;
import javacard.security.KeyBuilder;

import org.junit.Test;

public class KeyDerivationTest {

    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] DS = HEX.parseHex("0123456789abcdeffedcba9876543210");
    private static final byte[] CC = HEX.parseHex("1032547698badcfeefcdab8967452301");
    /**
     * Derivation data the tests expect for the arguments "6", "0123", "01": it is encrypted
     * directly for CVN43 and hashed into a key for CVN17 and CVN10.
     */
    private static final byte[] BLOCK = HEX.parseHex("16012301800000002601230180000000");

    private static DESKey key(byte[] value) {
        DESKey key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
        if (value != null) {
            key.setKey(value, (short) 0);
        }
        return key;
    }

    /** 2-key 3DES ECB with the JDK's own provider. */
    private static byte[] des(byte[] key, byte[] data) throws Exception {
        // The JDK's DESede wants 24 bytes, so the 16-byte key is padded and its first 8 bytes
        // repeated at 16 to give K1 K2 K1.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void kcvIsZeroBlockEncrypted() throws Exception {
        byte[] out = new byte[10];
        // Writing at offset 2 checks that the offset is honoured; the KCV is the whole 8-byte
        // block.
        assertEquals(8, KeyDerivation.generateKcv(key(DS), out, (short) 2));
        assertArrayEquals(des(DS, new byte[8]), Arrays.copyOfRange(out, 2, 10));
    }

    @Test
    public void cvn18SkipsUninitialisedSecondKey() throws Exception {
        byte[] out = new byte[16];
        // ATC 0x2A fills bytes 0-1 of each half, followed by F0 in the left half and 0F in the
        // right; a second key that is set makes the call fail.
        assertEquals(16, KeyDerivation.deriveCvn18SessionKey(key(DS), key(null), (short) 0x2A, out, (short) 0));
        assertArrayEquals(des(DS, HEX.parseHex("002af00000000000002a0f0000000000")), out);
        assertEquals(-1, KeyDerivation.deriveCvn18SessionKey(key(DS), key(CC), (short) 0x2A, out, (short) 0));
    }

    @Test
    public void cvn43WithBothKeys() throws Exception {
        byte[] out = new byte[32];
        assertEquals(32, KeyDerivation.deriveCvn43Luk(key(DS), key(CC), "6", "0123", "01", out, (short) 0));
        assertArrayEquals(concat(des(DS, BLOCK), des(CC, BLOCK)), out);
        // A 16-byte buffer cannot hold the 32-byte result, so -1 is expected.
        assertEquals(-1, KeyDerivation.deriveCvn43Luk(key(DS), key(CC), "6", "0123", "01", new byte[16], (short) 0));
    }

    @Test
    public void encKeysUnderDigestKey() throws Exception {
        // The first 16 bytes of SHA-256 over BLOCK act as a 2-key 3DES key that encrypts each
        // long-term key.
        byte[] digestKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(BLOCK), 16);
        byte[] expected = concat(des(digestKey, DS), des(digestKey, CC));
        byte[] out17 = new byte[32];
        byte[] out10 = new byte[32];
        assertEquals(32, KeyDerivation.encCvn17Key(key(DS), key(CC), "6", "0123", "01", out17, (short) 0));
        assertEquals(32, KeyDerivation.encCvn10Key(key(DS), key(CC), "6", "0123", "01", out10, (short) 0));
        assertArrayEquals(expected, out17);
        assertArrayEquals(expected, out10);
    }

    @Test
    public void uninitialisedKeyReturnsMinusOne() {
        assertEquals(-1, KeyDerivation.deriveCvn43Luk(key(null), null, "6", "0123", "01", new byte[32], (short) 0));
    }
}
