package unnamed;

public final class ReadResult {

  public final byte code;

  private ReadResult(byte code, Long extra, byte index) {
    this.code = code;
  }

  ReadResult(byte code, Long extra) {
    this(code, extra, (byte) 0);
  }
}
