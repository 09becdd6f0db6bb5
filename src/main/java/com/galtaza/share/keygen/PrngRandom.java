/*
 * Adapts a Bouncy Castle digest-based generator to java.util.Random, so byte, int and bit requests
 * are all served by the wrapped generator instead of Random's own state. Constructors and
 * getInstance pick SHA-1 or SHA-256 and how seeding is done; seed and setSeed only add material to
 * the generator. randomBytes draws from one shared static instance and reseeds it before each
 * draw.
 */
package com.galtaza.share.keygen;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 伪随机数生成器
 */
public class PrngRandom extends Random {
    private static final long DEFAULT_SEED = 3988166684310119949L;
    private static PrngRandom DEFAULT_INSTANCE = new PrngRandom(new DigestRandomGenerator(
            new SHA1Digest()));
    protected RandomGenerator generator;

    public PrngRandom() {
        super(0L);
        generator = new DigestRandomGenerator(new SHA1Digest());
        this.setSeed(System.currentTimeMillis());
        this.seed(secureSeed());
    }

    private static byte[] secureSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return seed;
    }

    public PrngRandom(byte[] seed) {
        super(0L);
        generator = new DigestRandomGenerator(new SHA1Digest());
        this.seed(seed);
    }

    protected PrngRandom(RandomGenerator generator) {
        super(0L);
        this.generator = generator;
    }

    public static PrngRandom getInstance(String algorithm) {
        // Unknown names fall back to the time-and-entropy seeded constructor; the two named
        // variants start with no seed material added, so their output stays fixed until seed or
        // setSeed is called.
        return algorithm.equals("SHA1PRNG") ? new PrngRandom(
                new DigestRandomGenerator(new SHA1Digest())) : (algorithm.equals("SHA256PRNG") ? new PrngRandom(
                new DigestRandomGenerator(new SHA256Digest())) : new PrngRandom());
    }

    /**
     * The provider argument is ignored.
     */
    public static PrngRandom getInstance(String algorithm, String provider) {
        return getInstance(algorithm);
    }

    public static byte[] randomBytes(int len) {
        byte[] bytes = new byte[len];
        // Shared instance, reseeded with the current time and system entropy on every call.
        DEFAULT_INSTANCE.setSeed(System.currentTimeMillis());
        DEFAULT_INSTANCE.seed(secureSeed());
        DEFAULT_INSTANCE.nextBytes(bytes);
        return bytes;
    }

    public byte[] generateBytes(int len) {
        byte[] bytes = new byte[len];
        this.nextBytes(bytes);
        return bytes;
    }

    public void seed(byte[] seed) {
        generator.addSeedMaterial(seed);
    }

    @Override
    public void nextBytes(byte[] bytes) {
        generator.nextBytes(bytes);
    }

    @Override
    public void setSeed(long rSeed) {
        // Zero is skipped, which also lets Random's constructor call this override through
        // super(0L) while generator is still null.
        if (rSeed != 0L) {
            generator.addSeedMaterial(rSeed);
        }
    }

    @Override
    public int nextInt() {
        byte[] intBytes = new byte[4];
        this.nextBytes(intBytes);
        int int32 = 0;

        for (int i = 0; i < 4; ++i) {
            // Big-endian assembly: bytes 01 02 03 04 give 0x01020304; the shift carries into the
            // sign bit, so negative values occur.
            int32 = (int32 << 8) + (intBytes[i] & 0xFF);
        }

        return int32;
    }

    @Override
    protected final int next(int numBits) {
        int numBytes = (numBits + 7) / 8;
        byte[] next = new byte[numBytes];
        this.nextBytes(next);
        int extraBits = 0;

        for (int i = 0; i < numBytes; ++i) {
            extraBits = (extraBits << 8) + (next[i] & 0xFF);
        }

        // Reads ceil(numBits/8) bytes big-endian and keeps the low numBits; numBits 12 reads two
        // bytes, 0xABCD, and returns 0xBCD. The long shift keeps numBits 32 from producing a zero
        // mask.
        return extraBits & (int) ((1L << numBits) - 1);
    }
}
