/*
 * Three public string fields, all null after construction; the constructor ignores its GroupList
 * argument.
 */
package unnamed;

public final class DiscoIdentity {
    public String category = null;

    public String type = null;

    public String name = null;

    public DiscoIdentity(GroupList info) {
    }
}
