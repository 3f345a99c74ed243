/*
 * Holds one byte code; the constructors' extra and index arguments are discarded.
 */
package unnamed;

public final class ByteCode {

  public final byte code;

  private ByteCode(byte code, Long extra, byte index) {
    this.code = code;
  }

  ByteCode(byte code, Long extra) {
    this(code, extra, (byte) 0);
  }
}
