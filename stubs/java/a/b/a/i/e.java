package a.b.a.i;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * Stand-in for the app's obfuscated copy of Bouncy Castle's PaddedBufferedBlockCipher (PKCS7 padding):
 * the served class, with the obfuscated names the app calls.
 */
public class e extends PaddedBufferedBlockCipher {
    public e(BlockCipher cipher) {
        super(cipher);
    }

    /** init */
    public void a(boolean forEncryption, CipherParameters params) {
        init(forEncryption, params);
    }

    /** getOutputSize */
    public int b(int length) {
        return getOutputSize(length);
    }

    /** processBytes */
    public int a(byte[] in, int inOff, int length, byte[] out, int outOff) {
        return processBytes(in, inOff, length, out, outOff);
    }

    /** doFinal */
    public int a(byte[] out, int outOff) throws InvalidCipherTextException {
        return doFinal(out, outOff);
    }
}
