package unnamed;

/** Tells whether this client can share locations */
public interface LocationSupport {

  /** @return whether location sharing is supported */
  boolean isLocationSupported();

}
