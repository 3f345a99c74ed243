package unnamed;

public final class Settings2 {

    public Settings2(Element2 template) {
	super();
    }
}
