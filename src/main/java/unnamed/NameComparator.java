package unnamed;

/**
 * Orders BlockedContact entries by name with case-sensitive String.compareTo. A null entry or null
 * name compares as equal to anything.
 */
final class NameComparator implements OrderedComparator {
    /**
     * Compares two places by name.
     * 
     * @param place1 first place
     * @param place2 second place
     * @return negative value if first place is less than second place,
     * positive value if first place is more than second place, 0 if places are equal
     */
    public final int compare(final Object place1, final Object place2) {
        final BlockedContact b1 = (BlockedContact)place1;
        final BlockedContact b2 = (BlockedContact)place2;

        if(b1 == null || b2 == null || b1.name == null || b2.name == null) {
            return 0;
        }
        return b1.name.compareTo(b2.name);
    }
}
