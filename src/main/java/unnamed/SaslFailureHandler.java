/*
 * Handles a SASL failure element by reading its xmlns attribute and the name of its first child,
 * then registering a new SaslFailure object with Listener2. Registration happens whether or not
 * the element has a child.
 */
package unnamed;

/**
 * Handles XMPP SASL failure elements.
 */
public final class SaslFailureHandler extends Listener2
{
    /**
     * Signals failure of an XMPP SASL login attempt.
     */
    public final void process(XmlElement block)
    {
        SaslFailure sf = new SaslFailure();

        block.getAttribute("xmlns");

        // An element with no children skips the name comparisons and goes straight to
        // registration.
        XmlElement child = block.getFirstChild();
        if (child != null)
        {
            String childName = child.getName();

            if ("aborted".equals(childName))
            {
            }
            else if ("incorrect-encoding".equals(childName))
            {
            }
            else if ("invalid-authzid".equals(childName))
            {
            }
            else if ("invalid-mechanism".equals(childName))
            {
            }
            else if ("mechanism-too-weak".equals(childName))
            {
            }
            else if ("not-authorized".equals(childName))
            {
            }
            else if ("temporary-auth-failure".equals(childName))
            {
            }
        }

        Listener2.registerListener(sf);
    }
}
