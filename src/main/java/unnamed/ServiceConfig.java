package unnamed;

import java.util.Vector;

public final class ServiceConfig implements ValueProvider2 {
    public final int getValue() {
        return 8;
    }

    public int version = 5;
    public String label = null;
    public String url = null;
    public String hint = null;
    public Vector tags = null;
}
