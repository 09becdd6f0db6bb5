package a.b.a.j;

import org.bouncycastle.crypto.params.DESParameters;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's DESParameters: its static key checks, handed on. */
public class c {
    /** setOddParity */
    public static void a(byte[] key) {
        DESParameters.setOddParity(key);
    }

    /** isWeakKey */
    public static boolean a(byte[] key, int offset) {
        return DESParameters.isWeakKey(key, offset);
    }
}
