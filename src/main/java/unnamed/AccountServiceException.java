package unnamed;

/** Exception carrying an error code and an optional detail object */
public final class AccountServiceException extends Exception {

  /** the error code related to the exception */
  public final byte code;
  
  /** an optional detail object */
  public final Object detail;
  
  AccountServiceException(byte code, String s, Object detail) {
    super(s);
    this.code = code;
    this.detail = detail;
  }
  
  /** returns a String representation of this exception */
  public final String toString() {
    // The class name and message are followed by the code, e.g. "..., errCode=3".
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(", errCode=");
    sb.append(code);
    return sb.toString();
  }

}
