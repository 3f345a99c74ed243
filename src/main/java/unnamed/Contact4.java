package unnamed;

public final class Contact4 {
	public final int code;
	public final String name;

	public Contact4(int code, String name) {
		this.code = code;
		this.name = name;
	}
}
