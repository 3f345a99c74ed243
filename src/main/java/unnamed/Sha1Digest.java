package unnamed;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest for HmacSigner.
 */
final class Sha1Digest {

    private final MessageDigest md;

    Sha1Digest() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The digest length in bytes. */
    final int getDigestSize() {
        return 20;
    }

    /** The block length in bytes. */
    final int getByteLength() {
        return 64;
    }

    final void update(byte[] in, int offset, int length) {
        md.update(in, offset, length);
    }

    final void reset() {
        md.reset();
    }

    /** Writes the digest to out at offset and resets the digest. */
    final int doFinal(byte[] out, int offset) {
        try {
            return md.digest(out, offset, getDigestSize());
        } catch (DigestException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
