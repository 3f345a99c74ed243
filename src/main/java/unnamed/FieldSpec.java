/*
 * Immutable description of a form field, set once through one of three constructors. The first two
 * use "value" as the element name and take the multi-valued flag and limit from the caller; the
 * third takes an explicit element name and makes a single-valued field with limit -1.
 */
package unnamed;

// Spec of a form field: name, label, value element name, limit
//  and whether it is multi-valued.
final class FieldSpec
{
    final String name;
    final String label;
    /**
     * Stored exactly as passed to the first two constructors; the third sets it to -1.
     */
    final int    limit;
    final boolean multiValued;
    final String elementName;

    FieldSpec (String name, boolean multiValued, int maxValues)
    {
        this.name = name;
        // This constructor leaves the label unset (null).
        this.label = null;
        this.elementName = "value";
        this.limit = maxValues;
        this.multiValued = multiValued;
    }

    FieldSpec (String name, String label, boolean multiValued, int maxValues)
    {
        this.name = name;
        this.label = label;
        this.elementName = "value";
        this.limit       = maxValues;
        this.multiValued = multiValued;
    }

    FieldSpec (String name, String label, String elementName)
    {
        this.name = name;
        this.label = label;
        this.elementName = elementName;
        this.limit       = -1;
        this.multiValued = false;
    }
}
