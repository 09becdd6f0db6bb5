package a.b.a.b;

import org.bouncycastle.crypto.digests.SHA1Digest;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's SHA1Digest; it is the served one. */
public class k extends SHA1Digest {
}
