/*
 * Checks PrngRandom and the key generators built on it. The named SHA1PRNG and SHA256PRNG
 * instances must match Bouncy Castle's DigestRandomGenerator with the same digest, and a given
 * seed must fix the stream. Key lengths must follow the requested bits. Each generator is set up
 * through params, which seeds PrngRandom with a fixed three-byte seed.
 */
package com.galtaza.share.keygen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.junit.Test;

public class KeyGeneratorTest {

    private static byte[] digestStream(DigestRandomGenerator generator, int len) {
        byte[] bytes = new byte[len];
        generator.nextBytes(bytes);
        return bytes;
    }

    private static KeyGenParams params(int bits) {
        KeyGenParams params = new KeyGenParams();
        params.random = new PrngRandom(new byte[] {1, 2, 3});
        params.keySize = bits;
        return params;
    }

    /**
     * DES keys carry odd parity in every byte, so each byte's count of set bits must be odd;
     * masking to 0..255 keeps sign extension from adding bits.
     */
    private static void assertOddParity(byte[] key) {
        for (byte b : key) {
            assertEquals(1, Integer.bitCount(b & 0xFF) % 2);
        }
    }

    @Test
    public void getInstancePicksTheNamedDigest() {
        // The test side adds no seed to its generator, so equal 20-byte outputs show that
        // getInstance maps each name to that digest.
        assertArrayEquals(digestStream(new DigestRandomGenerator(new SHA1Digest()), 20),
                PrngRandom.getInstance("SHA1PRNG").generateBytes(20));
        assertArrayEquals(digestStream(new DigestRandomGenerator(new SHA256Digest()), 20),
                PrngRandom.getInstance("SHA256PRNG").generateBytes(20));
    }

    @Test
    public void sameSeedGivesSameStreamAndNextIntIsBigEndian() {
        byte[] seed = {9, 8, 7};
        byte[] four = new PrngRandom(seed).generateBytes(4);
        // nextInt must take the first four stream bytes with the first as the top byte: for
        // example, bytes 01 02 03 04 give 0x01020304.
        int expected = ((four[0] & 0xFF) << 24) | ((four[1] & 0xFF) << 16) | ((four[2] & 0xFF) << 8) | (four[3] & 0xFF);
        assertEquals(expected, new PrngRandom(seed).nextInt());
    }

    @Test
    public void baseKeyRoundsBitsUpToBytes() {
        BaseKeyGenerator generator = new BaseKeyGenerator();
        // 57 bits round up to whole bytes: ceil(57 / 8) = 8.
        generator.init(params(57));
        assertEquals(8, generator.generateKey().length);
    }

    @Test
    public void desKeyHasOddParityAndIsNotWeak() {
        DesKeyGenerator generator = new DesKeyGenerator();
        generator.init(params(56));
        byte[] key = generator.generateKey();
        assertEquals(8, key.length);
        assertOddParity(key);
        assertFalse(DESParameters.isWeakKey(key, 0));
    }

    @Test
    public void desedeKeySizesFollowTheBits() {
        DesedeKeyGenerator generator = new DesedeKeyGenerator();
        generator.init(params(112));
        byte[] key = generator.generateKey();
        assertEquals(16, key.length);
        assertOddParity(key);
        assertFalse(DESedeParameters.isWeakKey(key, 0, key.length));
        // Re-init with size 0 switches to the three-key length of 24 bytes, while 112 bits gave
        // the two-key length of 16.
        generator.init(params(0));
        assertEquals(24, generator.generateKey().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void desedeRefusesOtherSizes() {
        // 113 is not an accepted size, so init must throw IllegalArgumentException before any key
        // is made.
        new DesedeKeyGenerator().init(params(113));
    }
}
