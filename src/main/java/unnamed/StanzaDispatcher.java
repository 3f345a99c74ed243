package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Dispatches IQ stanzas to the handlers registered for their child
 * element names.
 */
public final class StanzaDispatcher extends Listener2
{	
    /** 
     * Hash table containing element handlers by child element name. 
     */        
    private Hashtable handlers;
    
    
    /**
     * Creates a new instance of StanzaDispatcher
     */    
    public StanzaDispatcher() 
    {
    		// Created but not used
    		new Stack();
            // Keys are child element names, and children with no entry are skipped. The same
            // handler instances are reused for every IQ this dispatcher processes.
            this.handlers = new Hashtable();
    	
            // Name element handlers
            this.handlers.put("vCard", new VCardHandler());
            this.handlers.put("query", new QueryIqHandler());
            this.handlers.put("bind", new BindIqParser());
            this.handlers.put("session", new SessionIqHandler());
            this.handlers.put("pubsub", new PubSubRequestParser());
    }

    
    /**
     * Dispatches a parsed IQ element.
     *
     * @param node the IQ element
     */    
    public final void process(XmlElement node) 
    {
    	// Check for errors before delivering the node to a listener,
    	// otherwise it may appear that the node in question did not
    	// cause the error.
    	ErrorPacket info = null;
    	XmlElement errorNode;
    	if ((errorNode = node.findChild("error")) != null)
    	{
    		// The parser receives the whole IQ node, not the error child.
    		info = XmppErrorParser.parseError(node);
    	}
    	final ErrorPacket error = info;
    	
    	// Do not handle empty IQ nodes, they come only as acks
    	if (node.getChildCount() == 0)
    	{
    		// A node without children has no error child, so no error info reaches this ack
    		// packet.
    		String id = node.getAttribute("id");
    		String to = node.getAttribute("to");
    		String from = node.getAttribute("from");
    		String type = node.getAttribute("type");
			NamedOwnedItem result = new IqPacket();
			result.setId(id);
			result.setTo(to);
			result.setFrom(from);
			result.setType(type);
			
			// Forward response
			Listener2.registerListener(result);
			return;
    	}
    	
    	// One may send multiple child elements
    	Vector ourElements = node.getChildList();
    	Enumeration childElements = ourElements.elements();
    	boolean anyHandled = false;
    	while (childElements.hasMoreElements())
    	{
    		XmlElement child = (XmlElement)childElements.nextElement();
    		String childName = child.getName();
    		
    		// Accept handler			
    		Listener2 handler = (Listener2)this.handlers.get(childName);			

        	if (handler != null)
        	{
        		// Set listener
        		handler.setListener(error);
    			// Each matching handler gets the whole IQ node, so an IQ with two known children
    			// is processed twice.
    			handler.process(node);
    			anyHandled = true;
        	}
    	}
    	
    	// Try generic error handler if no handler found
    	if ((!anyHandled) && (error != null))
    	{
    		// Used only when an error exists and no child had a handler.
    		ErrorPacketHandler errorStanza = new ErrorPacketHandler();
    		errorStanza.setListener(error);
    		// Run error handler
    		errorStanza.process(node);
    		
    	}
    }
}
