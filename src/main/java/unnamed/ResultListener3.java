package unnamed;

public interface ResultListener3 {
    void onAttributes(String attributeName, String[] attributeValues);
}
