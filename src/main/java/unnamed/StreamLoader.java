/*
 * Parses an XML stream with XmlParser, passing its events to a ParserHandler built around the
 * caller's Visitor. The input is closed whether parsing succeeds or not. An IOException leaves
 * load unchecked through rethrow, while any other Throwable ends the load silently. finish must
 * come after load, because it stops the handler that load created.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

public final class StreamLoader {
    
    private ParserHandler parser = null;
    private XmlParser reader = null;

    public StreamLoader(XmppConnection connection) {}

    public final void load(InputStream in, Visitor visitor) {
        try {
            parser = new ParserHandler(visitor);
            reader = new XmlParser();
            reader.parse(new InputSource(in), parser);
        } catch (Throwable e) {
            // IOExceptions are passed on, anything else ends the load quietly
            if (e instanceof IOException) {
                throw StreamLoader.<RuntimeException>rethrow(e);
            }
        } finally {
            IoUtils.closeInput(in);
        }
    }
    public final void finish(){
        parser.stop();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
