package a.b.a.k;

/** Stand-in for the app's obfuscated copy of Bouncy Castle's RandomGenerator interface (the members the app calls). */
public interface b {
    /** addSeedMaterial */
    void a(byte[] seed);

    /** addSeedMaterial */
    void a(long seed);

    /** nextBytes */
    void b(byte[] bytes);
}
