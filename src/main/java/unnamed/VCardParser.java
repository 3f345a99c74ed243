package unnamed;

import java.io.IOException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The parser instance for parsing VCard.
 */
public final class VCardParser extends AbstractXmlHandler
{
	/** DigestOutputstream */
	private Base64OutputStream digestStream;
	/** VCard listener */
	private StreamChannel listener;
	/** The photo TYPE buffer */
	private StringBuffer buffer;
	/** If initialized */
	private boolean initialized;
	/** if the photo tag */
	private boolean inPhoto;
	/** if inside the type tag */
	private boolean inType;
	/** if inside the value tag */
	private boolean inBinval;
	/** Root element*/
    private XmlElement rootElement;
	
	/**
	 * Default constructor.
	 */
	public VCardParser()
	{
		this.initialized = false;
		this.inPhoto = false;
		this.inType = false;
		this.inBinval = false;
		this.listener = null;
		this.digestStream = null;
		this.buffer = null;
		this.rootElement = null;
		
		// Initialize parser
		if (!this.initialized)
		{
            String[] path = {"stream", "iq", "vCard"};
		    this.trigger = new NameValueSet(path);
		    
			// Already initialized
			this.initialized = true;
		}	
	}
		
	/**
	 * Handles a start element.
	 *
	 * @param localName	The name of the element.
	 * @param depth The depth of the element in the stream.
	 * @param attributes The attributes of the element.
	 * @throws XmlParserException Thrown if the photo digest cannot be created.
	 */	
	public final void startElement(String localName, int depth, Hashtable attributes) throws XmlParserException
	{
		// Start of a new vCard
		if ("vCard".equals(localName)) {
            // Clears per-vCard state so a later vCard on the same parser does not reuse the
            // previous photo TYPE or element tree.
            this.buffer = null;
            this.rootElement = null;
			if (this.listener != null) {
				// Nothing to do
			}
		}
		// Inside photo elements
		else if (this.inPhoto && "TYPE".equals(localName)) {
				this.inType = true;
		}
		else if (this.inPhoto && "BINVAL".equals(localName)) {
				this.inBinval = true;
		}
		// Photo data goes to the listener's output
		else if ("PHOTO".equals(localName)) {
			try {
				// The listener must be set before a PHOTO arrives. Photo text goes through this
				// stream into listener.openOutput(), and its SHA-1 digest later becomes
				// avatarHash.
				this.digestStream = new Base64OutputStream(this.listener.openOutput(), 512, "SHA-1");
			}
			catch (NoSuchAlgorithmException nsa) {
				throw new XmlParserException((short) 0);
			}
			this.inPhoto = true;
		}
		
        // Build elements outside the photo
        if (!this.inPhoto) {
			// PHOTO sets inPhoto above, so neither PHOTO nor anything inside it enters the element
			// tree.
			XmlElement newElement = new XmlElement(localName);

            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                newElement.setAttribute(key, (String)attributes.get(key));
            }
			
			
			// The first element built, the vCard, becomes the root passed to VCard.
			if (rootElement == null) {
			    rootElement = newElement;
			}
			
			// The element stack covers only non-photo elements, while contextStack below takes
			// every element. This keeps both pops in endElement balanced.
			elementStack.push(newElement);
		}
		
		// Always push context element
		contextStack.push(localName);		
	}
	
	/**
	 * Handles an end element.
	 *
	 * @param localName	The name of the element.
	 * @param depth The depth of the element in the stream.
	 */	
	public final void endElement(String localName, int depth) throws XmlParserException
	{
		// Check photo. Close when finished.
		if ("PHOTO".equals(localName)) {
			try {
				// Closing ends the photo output. digestStream stays set so the digest can still be
				// read when the vCard ends.
				digestStream.close();
			} catch (IOException ie) {
				throw new XmlParserException((short) 0);
			}
			this.inPhoto = false;
		}
		else if (this.inPhoto && "TYPE".equals(localName)) {
				this.inType = false;
		}
		else if (this.inPhoto && "BINVAL".equals(localName)) {
				this.inBinval = false;
		}
        else if (!this.inPhoto) {
			XmlElement element = (XmlElement)elementStack.pop();
			// The root has no parent, and popping it leaves the stack empty.
			if (elementStack.size() != 0) {
                XmlElement parentElement = (XmlElement)elementStack.peek();
				parentElement.addChild(element);
			}
			if ("vCard".equals(localName)) {
                // Calculate new hash
			    String hash = "";
    			if (digestStream != null) {
    			    try {
                        if (digestStream.digest == null) {
                            throw new IllegalStateException("Digest was not calculated");
                        }
                        // 20 bytes is the SHA-1 length, giving a 40-character hex hash. hash stays
                        // "" when there was no PHOTO or the digest fails.
                        byte[] digestBytes = new byte[20];
                        digestStream.digest.digest(digestBytes, 0, digestBytes.length);
                        hash = MiscUtil.toHex(digestBytes);
    			    } catch(DigestException de){
                        // ignore
                    }
                    IoUtils.closeOutput(digestStream);
                    digestStream = null;
    			}
                VCard reader = new VCard(rootElement);
                // mime is null when no TYPE text was seen.
                String mime = buffer == null ? null : buffer.toString();
                Profile vcard = new Profile(reader.getJid(), reader.getGivenName(), reader.getFamilyName(), reader.getNickname(), reader.getEmail(), 
                        reader.getCellPhone(), reader.getVoicePhone(), reader.getUrl(), reader.getCountry(), reader.getLocality(), mime, reader.isSearchable());
                vcard.avatarHash = hash;
                if(listener != null){
                    listener.write(vcard);
                }
            }			
		}

		// And remove context element
		contextStack.pop();		
	}
	
	
	/**
	 * Handles character data.
	 *
	 * @param text The characters.
     * @param start The start point in character array.
	 * @param length The length of the characters.
	 */
	public final void characters(char[] text, int start, int length)throws XmlParserException
	{
		if (this.inPhoto)
        {
            if (this.inType) 
            {
			    // Collect the TYPE tag
			    if (this.buffer == null) {
			    	this.buffer = new StringBuffer();
			    }
			    
			    // TYPE text can arrive in several chunks, so each chunk is appended.
			    this.buffer.append(text, start, length);
            }
            else if (this.inBinval)
            {
                try {
                    digestStream.writeChars(text, start, length);
                } catch (IOException ie) {
                    throw new XmlParserException((short) 0);
                }
            }
            
			
			// Other text inside PHOTO is ignored
		}
		else
        {
		    // Text outside the photo goes to the innermost open element, so an element must be on
		    // the stack.
		    final String data = new String(text, start, length);
		    ((XmlElement)elementStack.peek()).appendText(data);
		}
	}
	
	
	
	/**
	 * Returns the element handling tables for this handler.
	 */	
	public final NameValueSet getTrigger()
	{
		return this.trigger;
	}
	
	
	/**
	 * Sets the listener that provides the photo output and receives
	 * parsed vCards.
	 *
	 * @param listener the vCard listener
	 */		
	public final void setListener(StreamChannel listener)
	{
		this.listener = listener;
	}
	
}
