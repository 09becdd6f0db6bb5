package a.b.a.j;

import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * Stand-in for the app's obfuscated copy of Bouncy Castle's DESedeParameters, which extends
 * DESParameters (here c, whose setOddParity it inherits); its static key check, handed on.
 */
public class d extends c {
    /** isWeakKey */
    public static boolean a(byte[] key, int offset, int length) {
        return DESedeParameters.isWeakKey(key, offset, length);
    }
}
