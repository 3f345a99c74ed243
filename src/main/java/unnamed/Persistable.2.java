package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {
    
    void readState(DataInputStream dataStrm) throws IOException;
    
    void writeState(DataOutputStream dataStrm) throws IOException;

}
