/*
 * Reads an XML stream one UTF-8 character at a time and reports document, element and text events
 * to an XmlContentHandler, in the style of a SAX push parser. Each character first goes through
 * decodeEntity, which buffers entity references in the instance field entityBuffer and returns
 * plain or decoded characters. Markup between '<' and '>' collects in a byte buffer; at '>' the
 * fragment is classified and split by getElementName, getAttributeString and parseAttributes. Body
 * text collects in a StringBuffer and goes out through flushText. The read loop ends only by an
 * exception, end of stream included, and endDocument runs before that exception leaves parse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * XML Parser
 */
public final class XmlParser {

    /**
     * Non-null only while a possible entity is pending; it starts at '&' and is cleared once
     * decodeEntity returns the characters.
     */
    private StringBuffer entityBuffer = null;
    /**
     * Parallel to entityChars: the name at index i decodes to the character at the same index.
     */
    private String[] entityNames = {"&amp;", "&quot;", "&apos;", "&gt;", "&lt;"};
    private static char[] entityChars = {'&', '"', '\'', '>', '<'};

    // Stream being parsed
    private InputStream input = null;

    /**
     * Parse data from stream, call listener on each result
     * @param source           Source stream
     * @param parserHandler    Parser handler
     */
    public final void parse(InputSource source, XmlContentHandler parserHandler) {
        try {
            this.input = source.getByteStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The same encoding decodes the input and re-encodes tag characters into baos, so the
            // fragment rebuilt at '>' matches what was read.
            String encoding = "UTF-8";
            InputStreamReader in = new InputStreamReader(this.input, encoding);
            // Flag - is parse inside of the single or opened tag
            boolean tag = false;
            // Flag - was some non-whitespace text seen before this character
            boolean textExisting = false;
            // Flag - was text fragment created
            boolean textCreated = false;
            // Start this document
            parserHandler.startDocument();
            int c;
            // One-slot output for decodeEntity: the plain character, or -1 when the result is in
            // the returned array instead.
            int codes[] = new int[1];
            int[] decoded;
            int i;
            int intValue;
            // Send buffer to application
            StringBuffer sb = new StringBuffer();
            try {
                while (true) {
                    c = in.read();
                    // The loop has no other exit, so the end of the stream always surfaces as this
                    // IOException.
                    if (c == -1) {
                        throw new IOException("XMPP Input stream ended");
                    }

                    decoded = decodeEntity(codes, c);
                    intValue = codes[0];
                    // Character is buffered as part of a possible entity
                    if (intValue == -1 && decoded == null) {
                        continue;
                    }
                    // Save original data to byte buffer
                    if (tag && intValue != -1) {
                        // Text outside tags never reaches baos, so at '>' the buffer holds only
                        // the current tag.
                        baos.write(String.valueOf((char) intValue).getBytes(encoding));
                    } else if (tag) {
                        // an entity in an attribute value is kept escaped; parseAttributes decodes it
                        for (i = 0; i < decoded.length; i++) {
                            baos.write(XmlEscaper.escapeXml(String.valueOf((char) decoded[i])).getBytes(encoding));
                        }
                    }
                    // Only an unescaped '<' opens a tag; '&lt;' decodes into the array and stays
                    // text.
                    if (decoded == null && intValue == '<') {
                        if (tag == false) {
                            tag = true;
                        }
                        // Drop previous incomplete tag
                        baos.toByteArray();
                        baos.reset();
                        // Flush text
                        flushText(sb, parserHandler, textCreated);
                        textExisting = false;
                        textCreated = false;
                        // Save current char on byte buffer
                        baos.write(intValue);
                        continue;
                    }
                    if (decoded == null && intValue == '>') {
                        if (tag) {
                            tag = false;
                        }
                        // Trimming lets the start and end checks below ignore surrounding spaces.
                        String theString = new String(baos.toByteArray(), encoding).trim();
                        baos.reset();
                        String fragment = theString;

                        // Determine operation
                        int oper = 5;
                        // For example <?xml ...?> is 1, </a> is 4, <br/> is 2 and <a b="c"> is 3;
                        // anything else is 5 and skipped, such as the empty fragment left by a '>'
                        // met outside a tag.
                        if (fragment.startsWith("<?") && fragment.endsWith("?>")) {
                            oper = 1;
                        } else if (fragment.startsWith("</") && fragment.endsWith(">")) {
                            oper = 4;
                        } else if (fragment.startsWith("<")) {
                            if (fragment.endsWith("/>")) {
                                oper = 2;
                            } else if (fragment.endsWith(">")) {
                                oper = 3;
                            }
                        }
                        String elementName;
                        String attrString;
                        switch (oper) {
                            case 1: // XML Declaration, its attributes are not used
                                elementName = getElementName(theString);
                                getAttributeString(theString);
                                if (!"xml".equals(elementName)) {
                                }
                                continue;
                            case 2: // Empty element tag
                                elementName = getElementName(theString);
                                attrString = getAttributeString(theString);
                                // An empty element reports startElement and then, through the
                                // break, endElement, so <br/> is reported like <br></br>.
                                parserHandler.startElement(elementName, parseAttributes(attrString));
                                break;
                            case 3: // Start element tag
                                elementName = getElementName(theString);
                                attrString = getAttributeString(theString);
                                parserHandler.startElement(elementName, parseAttributes(attrString));
                                // A start tag reports only startElement; its end comes later from
                                // the matching end tag.
                                continue;
                            case 4: // End element tag
                                elementName = getElementName(theString);
                                // Flush buffered text
                                if (sb.length() > 0) {
                                    // Text still buffered is reported before endElement, so it
                                    // belongs to the element being closed.
                                    parserHandler.characters(sb.toString().toCharArray(), 0, sb.length());
                                    textExisting = false;
                                    sb.setLength(0);
                                }
                                break;
                            default:
                                continue;
                        }
                        parserHandler.endElement(elementName);
                        continue;
                    }
                    // At 1024 characters the buffer goes out as one chunk and textCreated becomes
                    // true, so the rest of the run is sent even if it is only whitespace; this
                    // path appends without skipping whitespace.
                    if (sb.length() == 1024) {
                        textCreated = flushText(sb, parserHandler, textCreated);
                        // Append text characters in buffer
                        if (decoded == null) {
                            if (intValue != -1) {
                                sb.append((char) intValue);
                            }
                            continue;
                        }
                        for (i = 0; i < decoded.length; i++) {
                            sb.append((char) decoded[i]);
                        }
                        continue;
                    }
                    if (tag == false) {
                        // Save text characters in buffer, skipping leading whitespace
                        if (decoded == null) {
                            // Leading whitespace of a run is dropped and trailing whitespace is
                            // kept, so ' hi ' between tags reaches characters as 'hi '.
                            if (intValue != -1 && (textExisting || (!textExisting && !MiscUtil.isWhitespace((char) intValue)))) {
                                textExisting = true;
                                sb.append((char) intValue);
                            }
                            continue;
                        }
                        for (i = 0; i < decoded.length; i++) {
                            if (textExisting || (!textExisting && !MiscUtil.isWhitespace((char) decoded[i]))) {
                                textExisting = true;
                                sb.append((char) decoded[i]);
                            }
                        }
                    }
                }
            }
            catch (IOException ioex) {
                throw ioex;
            }
            catch (Exception ex) {
                // Other errors end the document and go to the caller
                throw ex;
            }
            finally {
                parserHandler.endDocument();
            }
        } catch (Throwable thrown) {
            // Every Throwable is rethrown unchanged through sneakyThrow, so parse needs no throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Flush text
     * @param sb Buffer
     * @param parserHandler Parser handler
     * @param textCreated Was text created?
     * @return Was text created?
     */
    private static boolean flushText(StringBuffer sb, XmlContentHandler parserHandler, boolean textCreated)
            throws XmlParseException {
        // Sends and clears the buffer when an earlier chunk of this run was sent or the buffer
        // holds non-whitespace; otherwise sb is left as it is. Returns true once anything of the
        // run has been sent.
        if (textCreated || sb.toString().trim().length() != 0) {
            char[] characters = sb.toString().substring(0, sb.length()).toCharArray();
            sb.delete(0, sb.length());
            parserHandler.characters(characters, 0, characters.length);
            textCreated = true;
        }
        return textCreated;
    }

    /**
     * Parse attributes
     * @param inString String
     * @return Attributes
     */
    private static Attributes parseAttributes(String inString) {
        StringBuffer nameBuffer;
        StringBuffer valueBuffer;

        char currentChar;
        char terminator = '\"';
        char precedingChar = ' ';

        SaxAttributes attrs = new SaxAttributes();

        // A null string, which getAttributeString returns for tags without a space, gives an empty
        // set.
        if (inString == null) {
            return attrs;
        }

        int pos = 0;
        // Starting between tokens skips leading whitespace; if the loop stops in error, the
        // attributes already added are kept.
        int state = 2;
        nameBuffer = new StringBuffer();
        valueBuffer = new StringBuffer();
        final int STATE_START = 0;
        final int STATE_IN_VALUE = 1;
        final int STATE_BETWEEN = 2;
        final int STATE_IN_ERROR = 3;
        while ((state != STATE_IN_ERROR) && (pos < inString.length())) {
            currentChar = inString.charAt(pos++);
            if (state == STATE_BETWEEN) {
                switch (currentChar) {
                    case '\r':
                    case '\n':
                    case '\t':
                    case ' ':
                        continue;
                    default:
                        // The first non-whitespace character starts a new name and is then handled
                        // by the START branch below.
                        nameBuffer = nameBuffer.delete(0, nameBuffer.length());
                        state = STATE_START;
                        break;
                }
                if (state == STATE_BETWEEN) {
                    continue;
                }
            }

            if (state == STATE_START) {
                switch (currentChar) {
                    case '=':
                        // An '=' with no name before it is an error, and so is any character after
                        // '=' other than a quote; the quote also becomes the terminator.
                        if (nameBuffer.length() == 0 || pos == nameBuffer.length() - 1) {
                            state = STATE_IN_ERROR;
                    } else {
                        currentChar = inString.charAt(pos++);
                        if (currentChar == '\'' || currentChar == '\"') {
                            terminator = currentChar;
                            precedingChar = ' ';
                            valueBuffer = valueBuffer.delete(0, valueBuffer.length());
                            state = STATE_IN_VALUE;
                        } else {
                            state = STATE_IN_ERROR;
                        }
                    }
                    break;

                    case '\'':
                    case '\"': {
                        state = STATE_IN_ERROR;
                        break;
                    }

                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r': {
                        // Whitespace after a name returns to BETWEEN and the next token clears the
                        // name, so b = 'c' reaches '=' with an empty name and stops in error.
                        state = STATE_BETWEEN;
                        break;
                    }

                    default:
                        nameBuffer.append(currentChar);
                        break;
                }

            } else if (state == STATE_IN_VALUE) {
                switch (currentChar) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r': {
                        // A quote closes the value only when whitespace follows it: in b='it's x'
                        // the inner quote is followed by 's', so the value is it's x.
                        if (precedingChar == terminator) {
                            valueBuffer.delete(valueBuffer.length() - 1, valueBuffer.length());
                            // The closing quote was appended as content, so it is removed before
                            // unescaping.
                            attrs.addAttribute(nameBuffer.toString(), "CDATA", XmlEscaper.unescapeXml(valueBuffer.toString()));
                            state = STATE_BETWEEN;
                        }
                        else {
                            precedingChar = currentChar;
                            valueBuffer.append(currentChar);
                        }
                        break;
                    }
                    default: {
                        precedingChar = currentChar;
                        valueBuffer.append(currentChar);
                        break;
                    }
                }
            }
        }
        if (state == STATE_IN_VALUE && precedingChar == terminator) {
            // Last value ends at the end of the string; drop its closing quote
            valueBuffer.delete(valueBuffer.length() - 1, valueBuffer.length());
            attrs.addAttribute(nameBuffer.toString(), "CDATA", XmlEscaper.unescapeXml(valueBuffer.toString()));
        }
        return attrs;
    }

    /**
     * Get element name
     * @param content Content
     * @return Element name
     */
    private static String getElementName(String content) {
        String elementName;
        int offset = 1;

        // '</' and '<?' carry two leading marker characters, and '<' carries one.
        if (content.startsWith("</") || content.startsWith("<?")) {
            offset = 2;
        }

        // The name runs to the first space, or without a space to '/>', '?>' or '>':
        // <stream:stream to=...> gives stream:stream and </a> gives a.
        if (content.indexOf(' ', 1) == -1) {
            if (content.indexOf("/>", 1) != -1) {
                elementName = content.substring(offset, content.indexOf("/>", 1));
            } else if (content.indexOf("?>", 1) != -1) {
                elementName = content.substring(offset, content.indexOf("?>", 1));
            } else {
                elementName = content.substring(offset, content.indexOf('>', 1));
            }
        } else {
            elementName = content.substring(offset, content.indexOf(' ', 1));
        }

        // Remove namespace part
        if (elementName.indexOf(':') != -1) {
            // Only the text after the first colon is kept, so stream:stream becomes stream.
            elementName = elementName.substring(elementName.indexOf(':') + 1);
        }
        return elementName;
    }

    /**
     * Get attribute string for content
     * @param content Content
     * @return Attribute string
     */
    private static String getAttributeString(String content) {
        String attrString = null;

        // The attributes lie between the first space and the earliest of '?>', '/>', '>' or the
        // end: for <a b='c'/> the space at 2 and '/>' at 8 give b='c'.
        int firstSpace = content.indexOf(' ');
        int firstQuestion = content.indexOf("?>", 1);
        int firstSolidus = content.indexOf("/>", 1);
        int firstRightb = content.indexOf('>', 1);
        int length = content.length();
        int min = (firstQuestion == -1 ? length : Math.min(firstQuestion, length));
        min = (firstSolidus == -1 ? min : Math.min(firstSolidus, min));
        min = (firstRightb == -1 ? min : Math.min(firstRightb, min));
        if (firstSpace == -1 || min == -1) {
            attrString = null;
        } else {
            attrString = content.substring(firstSpace + 1, min);
        }
        return attrString;
    }

    /**
     * Decodes entity
     * @param codes Codes, first element receives the plain character or -1
     * @param currentChar Character to decode
     * @return Decoded characters, or null if none are ready
     */
    private int[] decodeEntity(int codes[], int currentChar) {
        int[] current = null;
        // Stays -1 unless the character passes straight through below.
        codes[0] = -1;

        // don't start buffering unless you hit an &
        if (entityBuffer == null && currentChar != '&') {
            codes[0] = currentChar;
        } else {
            if (entityBuffer == null) {
                entityBuffer = new StringBuffer();
            }
            entityBuffer.append((char) currentChar);
            // prevent overflow: give up on entities longer than 8 characters
            if (entityBuffer.length() == 8 && currentChar != ';') {
                current = new int[entityBuffer.length()];
                // append all the characters in entitybuffer
                for (int i = 0; i < current.length; i++) {
                    current[i] = entityBuffer.charAt(i);
                }
                entityBuffer = null;
                // try to match an entity
            } else if (currentChar == ';' && entityBuffer.length() > 2) {
                int ent = -1;
                if (entityBuffer.charAt(1) != '#') {
                    String thisEnt = entityBuffer.toString();
                    for (int i = 0; i < entityNames.length; i++) {
                        if (thisEnt.equals(entityNames[i])) {
                            ent = entityChars[i];
                            break;
                        }
                    }
                } else {
                    try {
                        String unicode;
                        int unicodeInt;
                        // '&#x41;' parses 41 as hex and '&#65;' parses 65 as decimal, and both
                        // give 'A'.
                        if (entityBuffer.length() > 3 && entityBuffer.charAt(2) == 'x') {
                            // hexadecimal
                            unicode = entityBuffer.toString().substring(3, entityBuffer.length() - 1);
                            unicodeInt = Integer.parseInt(unicode, 16);
                        } else {
                            // decimal
                            unicode = entityBuffer.toString().substring(2, entityBuffer.length() - 1);
                            unicodeInt = Integer.parseInt(unicode);
                        }
                        // The cast keeps only the low 16 bits of the number.
                        ent = (char) unicodeInt;
                    } catch (NumberFormatException nfe) {
                    }
                }
                // With no match, including a number that fails to parse such as '&#xZZ;', the
                // buffered characters come back unchanged.
                if (ent == -1) {
                    // no entity was found, return the buffered characters
                    current = new int[entityBuffer.length()];
                    for (int i = 0; i < current.length; i++) {
                        current[i] = entityBuffer.charAt(i);
                    }
                } else {
                    current = new int[1];
                    current[0] = ent;
                }
                // Clearing the buffer lets the next character start fresh, either plain or another
                // '&'.
                entityBuffer = null;
            } else if (currentChar == ';') {
                // too short to be an entity, return the buffered characters
                current = new int[entityBuffer.length()];
                for (int i = 0; i < current.length; i++) {
                    current[i] = entityBuffer.charAt(i);
                }
                entityBuffer = null;
            }
        }
        return current;
    }

    /**
     * Rethrows any throwable without declaring it
     * @param thrown Throwable
     * @return Never returns
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a no-op, so a checked exception leaves unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

}
