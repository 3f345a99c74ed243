/*
 * Keeps the inner and outer padded keys for the digest's block length. The inner pad is fed at
 * init and again after each doFinal, and each MAC is finished by hashing the outer pad followed by
 * the inner hash. Calls must go init, then update, then doFinal, because the shared digest carries
 * the running state between them.
 */
package unnamed;

/**
 * HMAC (RFC 2104) over a Sha1Digest.
 */
final class HmacSigner {

    private final Sha1Digest digest;
    private final byte[] inputPad;
    private final byte[] outputPad;

    HmacSigner(Sha1Digest digest) {
        this.digest = digest;
        inputPad = new byte[digest.getByteLength()];
        outputPad = new byte[digest.getByteLength()];
    }

    final int getMacSize() {
        return digest.getDigestSize();
    }

    /** Starts a MAC with the key bytes of the given parameter. */
    final void init(DataFormParser key) {
        byte[] k = key.getBytes();
        digest.reset();
        int blockLength = inputPad.length;
        // Keys longer than one block are hashed first; shorter keys are zero-filled to the block
        // length by the loop below.
        if (k.length > blockLength) {
            byte[] hashed = new byte[digest.getDigestSize()];
            digest.update(k, 0, k.length);
            digest.doFinal(hashed, 0);
            k = hashed;
        }
        for (int i = 0; i < blockLength; i++) {
            byte b = (i < k.length) ? k[i] : 0;
            inputPad[i] = (byte) (b ^ 0x36);
            outputPad[i] = (byte) (b ^ 0x5c);
        }
        // Priming the digest with the inner pad here lets update feed message bytes straight into
        // the inner hash.
        digest.update(inputPad, 0, blockLength);
    }

    final void update(byte[] in, int offset, int length) {
        digest.update(in, offset, length);
    }

    /** Writes the MAC to out at offset and starts over with the same key. */
    final int doFinal(byte[] out, int offset) {
        byte[] inner = new byte[digest.getDigestSize()];
        digest.doFinal(inner, 0);
        digest.update(outputPad, 0, outputPad.length);
        digest.update(inner, 0, inner.length);
        int length = digest.doFinal(out, offset);
        // Re-priming the digest lets the next MAC with the same key begin directly with update.
        digest.update(inputPad, 0, inputPad.length);
        return length;
    }
}
