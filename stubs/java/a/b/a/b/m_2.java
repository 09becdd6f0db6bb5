package a.b.a.b;

import org.bouncycastle.crypto.digests.SHA256Digest;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's SHA256Digest; it is the served one. */
public class m_2 extends SHA256Digest {
}
