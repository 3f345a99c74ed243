package unnamed;

/**
 * Receives XmlElement instances
 */
public interface Visitor {
    /**
     * Receives one XmlElement per call.
     */
    void visit(XmlElement node);
}
