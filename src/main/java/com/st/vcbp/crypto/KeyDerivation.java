package com.st.vcbp.crypto;

import com.st.vcbp.DataUtil;

import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;

import javacardx.crypto.Cipher;

/**
 * Static methods to perform various key derivation.
 */
public final class KeyDerivation {
    
    /**
     * Byte length of a two-key triple DES key. The second derived or encrypted key is always
     * written this many bytes after the first.
     */
    public static final short BYTE_LENGTH_DES3_2KEY = 16;
    
    /**
     * Generate KCV of given key.
     * @param key
     * @param kcvOut
     * @param kcvOutOffset
     * @return number of bytes written to kcvOut
     */
    public static short generateKcv(DESKey key, byte[] kcvOut, short kcvOutOffset) {
        return computeKcv(key, kcvOut, kcvOutOffset);
    }
    
    /**
     * Return a KCV for the given key.
     * @param key
     * @param kcvOut
     * @param kcvOutOffset
     * @return number of bytes written
     */
    private static short computeKcv(DESKey key, byte[] kcvOut, short kcvOutOffset) {
        // Stays -1 if any step throws, so callers must treat a negative result as failure.
        short kcvLen = -1;
        try {
            // The KCV is the encryption of an all-zero block.
            byte[] zeroBlock = new byte[8];
            Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD,
                    false);
            cipher.init(key, Cipher.MODE_ENCRYPT);
            kcvLen = cipher.doFinal(zeroBlock, (short) 0, (short) zeroBlock.length,
                    kcvOut, kcvOutOffset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kcvLen;
    }
    
    
    /**
     * Derive CVN 43 session key SKC_xy,n(LUK)
     * 
     * @param ltdkDS
     * @param ltdkCC
     * @param sessionKeyDS
     * @param sessionKeyCC
     * @param cvn
     * @param derivedKeysOut
     * @param derivedKeysOutOffset
     * @return number of bytes written
     */
    public static short deriveCvn43Luk(DESKey ltdkDS, DESKey ltdkCC, String sessionKeyDS,
            String sessionKeyCC, String cvn, byte[] derivedKeysOut, short derivedKeysOutOffset) {
        return deriveCvn43LukInto(ltdkDS, ltdkCC, sessionKeyDS, sessionKeyCC, cvn,
                derivedKeysOut, derivedKeysOutOffset);
    }


    private static short deriveCvn43LukInto(DESKey key1, DESKey key2,
            String sessionKey1, String sessionKey2, String cvn, byte[] outBuff, short outOffset) {
        short len = -1;
        try {
            // Two halves that differ only in their leading digits. ECB without padding needs the
            // decoded input to fill whole 8-byte blocks. A length that does not fit throws, and
            // the method returns -1.
            String inputHex = "1" + sessionKey1 + sessionKey2 + cvn
                    + "8" + "00000002" + sessionKey1 + sessionKey2 + cvn
                    + "8" + "0000000";
            byte[] input = DataUtil.stringToCompressedByteArray(inputHex);
            Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
            cipher.init(key1, Cipher.MODE_ENCRYPT);
            len = cipher.doFinal(input, (short) 0, (short) input.length,
                    outBuff, outOffset);
            // Without a usable second key, only the first result is written and len counts only
            // those bytes.
            if ((key2 != null) && key2.isInitialized()) {
                cipher.init(key2, Cipher.MODE_ENCRYPT);
                // The first output must not exceed 16 bytes, or this write overlaps it.
                len += cipher.doFinal(input, (short) 0, (short) input.length,
                        outBuff, (short) (outOffset + BYTE_LENGTH_DES3_2KEY));
            }
        } catch (Exception e) {
            // Output already written before the failure is left in outBuff.
            e.printStackTrace();
            len = -1;
        }

        return len;
    }
    
    /**
     * Derive CVN 18 session key SKC_xy,n(MDK)
     * @param ltdkDS
     * @param ltdkCC
     * @param atc
     * @param derivedKeysOut
     * @param derivedKeysOffset
     * @return number of bytes written
     */
    public static short deriveCvn18SessionKey(DESKey ltdkDS, DESKey ltdkCC, short atc, 
            byte[] derivedKeysOut, short derivedKeysOffset) {
        return deriveCvn18SessionKeyInto(ltdkDS, ltdkCC, atc, derivedKeysOut, derivedKeysOffset);
    }


    private static short deriveCvn18SessionKeyInto(DESKey ltdkDS, DESKey ltdkCC, short atc,
            byte[] derivedKeysBuffer, short derivedKeysOffset) {
        short len = -1;
        try {
            // %X on a short is unsigned, so atc 0x0012 gives "0012F00000000000" +
            // "00120F0000000000". That is 32 hex characters in two 16-character halves.
            String inputHex = String.format("%04X", atc) + "F00000000000" + 
                            String.format("%04X", atc) + "0F" + "0000000000";
            byte[] input = DataUtil.stringToCompressedByteArray(inputHex);
            Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
            cipher.init(ltdkDS, Cipher.MODE_ENCRYPT);
            len = cipher.doFinal(input, (short) 0, (short) input.length,
                    derivedKeysBuffer, derivedKeysOffset);
            if ((ltdkCC != null) && ltdkCC.isInitialized()) {
                cipher.init(ltdkCC, Cipher.MODE_ENCRYPT);
                len += cipher.doFinal(input, (short) 0, (short) input.length,
                        derivedKeysBuffer, (short) (derivedKeysOffset +BYTE_LENGTH_DES3_2KEY));
            }
        } catch (Exception e) {
            e.printStackTrace();
            len = -1;
        }

        return len;
    }
    
    /**
     * Derive ENC_xy(iMK-CVN17) 
     * @param ltdkDS
     * @param ltdkCC
     * @param sessionKeyDS
     * @param sessionKeyCC
     * @param cvn
     * @param encKeysOut
     * @param encKeysOutOffset
     * @return number of bytes written
     */
    public static short encCvn17Key(DESKey ltdkDS, DESKey ltdkCC, String sessionKeyDS,
            String sessionKeyCC, String cvn, byte[] encKeysOut, short encKeysOutOffset) {
        return encryptWithDigestKey(ltdkDS, ltdkCC, sessionKeyDS, sessionKeyCC, cvn, encKeysOut,
                encKeysOutOffset);
    }
    
    /**
     * Derive ENC_xy(LUK - CVN10)
     * @param ltdkDS
     * @param ltdkCC
     * @param sessionKeyDS
     * @param sessionKeyCC
     * @param cvn
     * @param encKeysOut
     * @param encKeysOutOffset
     * @return number of bytes written
     */
    public static short encCvn10Key(DESKey ltdkDS, DESKey ltdkCC, String sessionKeyDS,
            String sessionKeyCC, String cvn, byte[] encKeysOut, short encKeysOutOffset) {
        return encryptWithDigestKey(ltdkDS, ltdkCC, sessionKeyDS, sessionKeyCC, cvn, encKeysOut,
                encKeysOutOffset);
    }


    private static short encryptWithDigestKey(DESKey key1, DESKey key2,
            String sessionKey1, String sessionKey2, String cvn, byte[] buffer, short offset) {
        short len = -1;
        try {
            String inputHex = "1" + sessionKey1 + sessionKey2 + cvn
                    + "8" + "00000002" + sessionKey1 + sessionKey2 + cvn
                    + "8" + "0000000";
            byte[] input = DataUtil.stringToCompressedByteArray(inputHex);
            
            MessageDigest md = MessageDigest.getInstance(MessageDigest.ALG_SHA_256,false);
            md.reset();
            // Buffer is scratch space for the 32-byte SHA-256 digest, so it needs 32 bytes free
            // from offset. Its first 16 bytes become the key below.
            md.doFinal(input, (short) 0, (short) input.length, buffer, offset);
            
            // Transient-deselect key contents are cleared when the applet is deselected.
            DESKey digestKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_DESELECT,KeyBuilder.LENGTH_DES3_2KEY,false);
            digestKey.setKey(buffer, offset);
            
            Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
            cipher.init(digestKey, Cipher.MODE_ENCRYPT);
            // getKey overwrites the start of input with key1's bytes, so the digest must be taken
            // before this. Input must be at least as long as the key. The result overwrites the
            // digest in buffer.
            len = cipher.doFinal(input, (short) 0, key1.getKey(input, (short) 0),
                    buffer, offset);
            if ((key2 != null) && key2.isInitialized()) {
                cipher.init(digestKey, Cipher.MODE_ENCRYPT);
                // key2's bytes replace key1's at the start of input, and the result goes after the
                // first one.
                len += cipher.doFinal(input, (short) 0, key2.getKey(input, (short) 0),
                        buffer, (short) (offset + BYTE_LENGTH_DES3_2KEY));
            }
        } catch (Exception e) {
            e.printStackTrace();
            len = -1;
        }

        return len;
    }
}
