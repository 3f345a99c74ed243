package unnamed;

/** Provides the encryption state of a stream */
public interface Encrypted {

  /** @return whether the stream is encrypted */
  boolean isEncrypted();

}
