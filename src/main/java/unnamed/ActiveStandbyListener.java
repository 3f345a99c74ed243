package unnamed;

public interface ActiveStandbyListener {
	void onActivated(int width);

	void onDeactivated();

	void onKeySelected(int key);
}
