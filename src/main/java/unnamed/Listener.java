package unnamed;

public interface Listener {

  public void onProgress(long progress, long total);

  public void onEvent(String code, String message);
}
