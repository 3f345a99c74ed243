/*
 * Describes a service by category, type and an optional name, with a shared constant for the
 * directory/user identity. Comparison uses only category and type, so two instances that differ
 * only in name are equal and hash alike. toString also shows the name.
 */
package unnamed;

public final class ServiceIdentity {
    // static service ids
    public static final ServiceIdentity DIRECTORY_USER = new ServiceIdentity("directory", "user");

    /* Service category. */
    private String category = null;

    /* Literal type. Service type. */
    private String type = null;

    /* Name of the node/agent/service from which this information is obtained. */
    private String name = null;

    static {
        new ServiceIdentity("conference", "text");
        new ServiceIdentity("conference", "irc");
        new ServiceIdentity("pubsub", "service");
    }

    /* Default c-tor. */
    public ServiceIdentity() {
    }

    /* Shortcut c-tor.*/
    private ServiceIdentity(String category, String type) {
        // This private c-tor creates preset category/type pairs such as DIRECTORY_USER, while the
        // public c-tor leaves all fields null for the setters to fill.
        this.category = category;
        this.type = type;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ServiceIdentity[category=");
        result.append(this.category);
        result.append(",type=");
        result.append(this.type);
        result.append(",name=");
        result.append(this.name);
        result.append(']');
        return result.toString();
    }

    /**
     * Hash from category and type with multiplier 31, null counting as 0. The name is left out to
     * stay consistent with equals.
     */
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (this.category == null ? 0 : this.category.hashCode());
        result = prime * result + (this.type == null ? 0 : this.type.hashCode());
        return result;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact same class is required; category and type are then compared, each null-safely.
        if (obj == null || getClass() != obj.getClass()){
            return false;
        }
        ServiceIdentity other = (ServiceIdentity) obj;
        if (this.category == null) {
            if (other.category != null){
                return false;
            }
        } else if (!this.category.equals(other.category)){
            return false;
        }
        if (this.type == null) {
            if (other.type != null){
                return false;
            }
        } else if (!this.type.equals(other.type)){
            return false;
        }
        return true;
    }
    
    
}
