package com.st.vcbp;

import com.st.vcbp.crypto.KeyDerivation;

import java.util.HexFormat;

import javacard.security.DESKey;
import javacard.security.KeyBuilder;

/**
 * Example: prints in hex what each call of KeyDerivation writes.
 * Arguments: ltdkDS ltdkCC (16 bytes in hex), ATC (hex), sessionKeyDS, sessionKeyCC, cvn.
 */
public final class Example {

    /**
     * Run the five calls on the given arguments.
     * @param args ltdkDS ltdkCC atc sessionKeyDS sessionKeyCC cvn
     */
    public static void main(String[] args) {
        DESKey ds = buildKey(args[0]);
        DESKey cc = buildKey(args[1]);
        // Parsed as int, then cut to 16 bits: "FFFF" gives -1, and longer input keeps only its low
        // four digits.
        short atc = (short) Integer.parseInt(args[2], 16);
        // All five calls share this buffer from offset 0, so each result overwrites the last and
        // is printed at once.
        byte[] out = new byte[64];
        print("KCV", out, KeyDerivation.generateKcv(ds, out, (short) 0));
        print("CVN18", out, KeyDerivation.deriveCvn18SessionKey(ds, cc, atc, out, (short) 0));
        print("CVN43", out, KeyDerivation.deriveCvn43Luk(ds, cc, args[3], args[4], args[5], out, (short) 0));
        print("CVN17", out, KeyDerivation.encCvn17Key(ds, cc, args[3], args[4], args[5], out, (short) 0));
        print("CVN10", out, KeyDerivation.encCvn10Key(ds, cc, args[3], args[4], args[5], out, (short) 0));
    }

    private static DESKey buildKey(String hex) {
        // This is a 2-key 3DES key, so the hex argument needs 32 digits, giving 16 bytes.
        DESKey key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
        key.setKey(DataUtil.stringToCompressedByteArray(hex), (short) 0);
        return key;
    }

    private static void print(String name, byte[] out, short len) {
        // A negative length means the call failed, and none of the buffer is printed.
        System.out.println(name + ": " + (len < 0 ? "failed" : HexFormat.of().withUpperCase().formatHex(out, 0, len)));
    }
}
