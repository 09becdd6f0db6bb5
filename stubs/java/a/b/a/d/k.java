package a.b.a.d;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.BlowfishEngine;

/**
 * Stand-in for the block cipher engine of the app's obfuscated Bouncy Castle copy, handing on to the
 * served BlowfishEngine (final, so wrapped). StringEncrypter keys it with a 26-byte key, which the DES
 * and DESede engines refuse; Blowfish takes 4 to 56 bytes and, like DES, works on 8-byte blocks.
 */
public class k implements BlockCipher {
    private final BlowfishEngine engine = new BlowfishEngine();

    public void init(boolean forEncryption, CipherParameters params) {
        engine.init(forEncryption, params);
    }

    public String getAlgorithmName() {
        return engine.getAlgorithmName();
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public void reset() {
        engine.reset();
    }
}
