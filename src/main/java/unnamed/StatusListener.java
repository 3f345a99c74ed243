package unnamed;

public interface StatusListener {
	void onProgress(int n);

	void onComplete();

	void onError(int n);
}
