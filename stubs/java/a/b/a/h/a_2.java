package a.b.a.h;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's CBCBlockCipher; it is the served one. */
public class a_2 extends CBCBlockCipher {
    @SuppressWarnings("deprecation")
    public a_2(BlockCipher cipher) {
        super(cipher);
    }
}
