package a.b.a.j;

import org.bouncycastle.crypto.params.KeyParameter;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's KeyParameter; it is the served one. */
public class ak extends KeyParameter {
    public ak(byte[] key) {
        super(key);
    }
}
