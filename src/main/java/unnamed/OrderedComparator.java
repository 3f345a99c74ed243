package unnamed;

/**
 * Orders two objects for {@link MiscUtil#sortVector}.
 */
interface OrderedComparator {

    int compare(Object o1, Object o2);
}
