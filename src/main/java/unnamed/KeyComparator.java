package unnamed;

/**
 * Orders name/value pairs (String[2]) by name, then by value, as the OAuth signature base string needs.
 */
final class KeyComparator implements OrderedComparator {

    public final int compare(Object pair1, Object pair2) {
        String[] p1 = (String[]) pair1;
        String[] p2 = (String[]) pair2;
        int result = p1[0].compareTo(p2[0]);
        return (result != 0) ? result : p1[1].compareTo(p2[1]);
    }
}
