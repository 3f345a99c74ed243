package unnamed;

/**
 * Receives XmlBlock instances
 */
public interface Visitor {
    void visit(XmlBlock node);
}
