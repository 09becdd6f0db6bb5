package a.b.a.k;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's DigestRandomGenerator; it is the served one. */
public class a_2 extends DigestRandomGenerator implements b {
    public a_2(Digest digest) {
        super(digest);
    }

    public void a(byte[] seed) {
        addSeedMaterial(seed);
    }

    public void a(long seed) {
        addSeedMaterial(seed);
    }

    public void b(byte[] bytes) {
        nextBytes(bytes);
    }
}
