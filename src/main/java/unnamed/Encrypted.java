package unnamed;

/** Tells whether this client can share locations */
public interface Encrypted {

  /** @return whether location sharing is supported */
  boolean isLocationSupported();

}
