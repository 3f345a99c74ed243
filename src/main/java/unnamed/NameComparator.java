package unnamed;

final class NameComparator implements OrderedComparator {
    /**
     * Compares two buddies by name.
     * 
     * @param buddy1 first buddy
     * @param buddy2 second buddy
     * @return negative value if first buddy is less than second buddy,
     * positive value if first buddy is more than second buddy, 0 if buddies are equal
     */
    public final int compare(final Object buddy1, final Object buddy2) {
        final BlockedContact b1 = (BlockedContact)buddy1;
        final BlockedContact b2 = (BlockedContact)buddy2;

        if(b1 == null || b2 == null || b1.name == null || b2.name == null) {
            return 0;
        }
        return b1.name.compareTo(b2.name);
    }
}
