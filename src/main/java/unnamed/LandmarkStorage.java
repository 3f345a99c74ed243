/*
 * Keeps phone landmarks in the location API's LandmarkStore matched with BlockedContact objects. A
 * per-landmark stored flag lives in landmark_aux.dat under IoUtils.defaultPrefix: a big-endian
 * short count, then one int id and one boolean per entry, 5 bytes each. loadIds turns that file
 * into the set of flagged ids, which getLandmarks and findNearest use to mark contacts.
 * storeLandmark adds or reuses a landmark and then patches the file through saveLandmark.
 * saveLandmarks rewrites the file whole, and removeLandmark drops the entries and the landmark.
 * Most methods swallow exceptions and report null, false or -1.
 */
package unnamed;

import com.nokia.mid.s40.location.LocationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

public final class LandmarkStorage
{
    private static final String DATA_PATH = null;
    
    /**
     * Filled lazily by getStore; only clearLandmarks and getLandmarks go through it, while the
     * other methods call LandmarkStore.getInstance(null) each time.
     */
    private static LandmarkStore store = null;

    
    
	
	/**
	 * getStore runs first, so if the store can't be opened the deletion is skipped. Only the flag
	 * file is deleted; the landmarks stay in the store.
	 */
	public static final void clearLandmarks()
	{
        try
        {
            getStore();
            FileStore.deleteRecord(IoUtils.defaultPrefix, "landmark_aux.dat");
        }
        catch(Exception exception) { }
	}

    /**
     * Returns a table keyed by Integer landmark id holding only entries flagged true; values are
     * placeholders and callers only use containsKey. A null or empty load gives an empty table. A
     * read error partway keeps the ids parsed before it, e.g. a count of 3 with two complete
     * entries yields those two.
     */
    private static final Hashtable loadIds()
    {
        byte abyte0[];
        abyte0 = FileStore.loadBytes(IoUtils.defaultPrefix, "landmark_aux.dat");
        Hashtable hashtable;
        hashtable = new Hashtable();
        if(abyte0 == null || abyte0.length <= 0)
            return hashtable;
        
        try
        {
    		ByteArrayInputStream bytearrayinputstream;
    		DataInputStream datainputstream;
    		short word0;
    
    		bytearrayinputstream = new ByteArrayInputStream(abyte0);
    		datainputstream = new DataInputStream(bytearrayinputstream);
    		word0 = datainputstream.readShort();
    		
    		// Post-decrement reads exactly word0 entries; a zero or negative count reads none.
    		for(; word0-- > 0;)
    		{
                int iLmId = datainputstream.readInt();
                boolean bStored = datainputstream.readBoolean();
                
                if(bStored)
                {
                    hashtable.put(new Integer(iLmId), new Object());
                }
            }
        }
        catch(Exception e) { }
        return hashtable;
    }
    
	/**
	 * Lists every landmark, since null category and name match all. Each becomes a BlockedContact
	 * marked stored when its id is in the flag set, and with bStoredOnly only marked ones are
	 * kept. Any exception gives null, never a partial list.
	 */
	public static final Vector getLandmarks(boolean bStoredOnly)
    {
    	LandmarkStore landmarkstore;
    	Vector vContacts;
    	Enumeration enumeration;
        Hashtable hashIds;
        vContacts = null;
        try
        {
            hashIds = loadIds();
            landmarkstore = getStore();
            vContacts = new Vector();
            if((enumeration = landmarkstore.getLandmarks(null, null)) != null)
                while(enumeration.hasMoreElements()) 
                {
                    Landmark landmark2;
                    BlockedContact contact;
                    landmark2 = (Landmark)enumeration.nextElement();
                    contact = fromLandmark(landmark2);
                    if(hashIds.containsKey(new Integer(LocationUtil.getLandmarkID(landmark2))))
                    {
                        contact.stored = true;
                    }
                    if(!bStoredOnly || contact.stored)
                    {
                        vContacts.addElement(contact);
                    }
                }
        }
        catch(Exception exception)
        {
            return null;
        }

        return vContacts;
    }
	
	/**
	 * Updates one contact's flag in landmark_aux.dat in place. It scans for the landmark id while
	 * tracking the entry's byte offset. A match with the same flag writes nothing, a changed flag
	 * overwrites that entry, and a new id raises the header count and is written after the last
	 * entry. A missing file is created holding only this entry.
	 */
	private static final void saveLandmark(BlockedContact contact)
	{    
		FileConnection fileconnection;
		if (contact==null) return;
       boolean existingfound;
       boolean needUpdate;
       fileconnection = null;
       java.io.DataInputStream datainputstream = null;
       DataOutputStream dataoutputstream;
       int iLandmarkId;
       dataoutputstream = null;
       try 
       {
    	  iLandmarkId = LocationUtil.getLandmarkID((Landmark)contact.landmark);
    	  String sUrl = IoUtils.defaultPrefix+"landmark_aux.dat";
          fileconnection = (FileConnection) Connector.open(sUrl);
          if(fileconnection.exists())
          {
        	  needUpdate = false;
              existingfound = false;
              datainputstream = fileconnection.openDataInputStream();
              short count;
              short total;
              count = total = datainputstream.readShort();
              // Offset of the current entry: 2 bytes of header plus 5 per entry passed. E.g. a
              // match at the third entry leaves 12, and no match among 4 entries leaves 22, the
              // end of the file.
              long skip = 2;
              for(; count-- > 0;)
              {
            	  int iCurrId = datainputstream.readInt();
            	  boolean bStored = datainputstream.readBoolean();
            	  if(iCurrId==iLandmarkId)
            	  {
            		  needUpdate = (bStored != contact.stored);
            		  existingfound = true;
            		  // Leaving before the increment keeps skip at the start of the matching
            		  // entry.
            		  break;
            	  }
            	  // each entry is an int id followed by a boolean flag
            	  skip += 5;
              }
              if (!existingfound)
              {
				//update total
				dataoutputstream = fileconnection.openDataOutputStream();
				// The stream starts at the beginning of the file, so only the two-byte count is
				// replaced and the entries after it stay.
				dataoutputstream.writeShort(total + 1);
				dataoutputstream.flush();
				dataoutputstream.close();
              }
              //write new or changed entry
              if (needUpdate || !existingfound)
              {
              // The stream opens at byte skip, so it overwrites the matched entry or extends the
              // file after its last entry.
              dataoutputstream = new DataOutputStream(fileconnection.openOutputStream(skip));
                dataoutputstream.writeInt(iLandmarkId);
                dataoutputstream.writeBoolean(contact.stored);
                dataoutputstream.flush();
              }
          }
          else
          {
              fileconnection.create();
              dataoutputstream = fileconnection.openDataOutputStream();
              dataoutputstream.writeShort(1);
              dataoutputstream.writeInt(iLandmarkId);
              dataoutputstream.writeBoolean(contact.stored);
              dataoutputstream.flush();                
          }
       }
       catch(Exception ex)
       {
       }
       finally
       {
     	  IoUtils.closeOutput(dataoutputstream);
     	  IoUtils.closeInput(datainputstream);
     	  IoUtils.closeConnection(fileconnection);
       }
	}

	
	/**
	 * Encodes every contact, in vector order, before anything is saved. A null vector or any
	 * contact without a Landmark returns false and leaves the file unchanged. An empty vector
	 * saves a count of 0.
	 */
	public static final boolean saveLandmarks(Vector vContacts)
    {
		int size;
		boolean result;
		if(vContacts==null) return false;
        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream;

        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
        	size = vContacts.size();
	        dataoutputstream.writeShort(size);
	        for(int i=0; i < size; i++)
	        {
	        	Landmark lm2; 
	        	BlockedContact contact = (BlockedContact)vContacts.elementAt(i); 
		    	Object landmarkobj = contact.landmark;
	            if(landmarkobj == null || !(landmarkobj instanceof Landmark))
	                return false;
	            lm2 = (Landmark)landmarkobj;
	            dataoutputstream.writeInt(LocationUtil.getLandmarkID(lm2));
	            dataoutputstream.writeBoolean(contact.stored);

	        }
	        dataoutputstream.flush();
	        byte[] sbuf = bytearrayoutputstream.toByteArray();
	        FileStore.saveBytes(IoUtils.defaultPrefix, "landmark_aux.dat", sbuf);
	        result = true;
        }
        catch(Exception e2)
        {
        	result = false;
        }
       
        return result;
    }
    
	/**
	 * Latitude and longitude are narrowed from double to float, losing digits beyond float
	 * precision. The contact keeps a reference back to the landmark.
	 */
	private static final BlockedContact fromLandmark(Landmark landmark2)
    {
        QualifiedCoordinates qcoords;
        BlockedContact contact;
        qcoords = landmark2.getQualifiedCoordinates();
        contact = new BlockedContact(
        		landmark2.getName(),
                (float)qcoords.getLatitude(),
                (float)qcoords.getLongitude(),
                qcoords.getAltitude(),
                qcoords.getHorizontalAccuracy(),
                qcoords.getVerticalAccuracy(),
                landmark2);
        return contact;
    }
	
	/**
	 * Strips the landmark's entries from the flag file, then deletes the landmark from the store.
	 * The inner handlers catch file errors, so the deletion still runs. false comes only from a
	 * null landmark or an exception from the store.
	 */
	public static final boolean removeLandmark(BlockedContact contact)
	{
        LandmarkStore landmarkstore;
        Landmark landmark2;
        try
        {
        	landmarkstore = LandmarkStore.getInstance(null);
        	if((landmark2 = (Landmark)contact.landmark) == null)
        		return false;
            if(contact!=null)
            {
            	try
            	{
                byte[] abyte;

                abyte = FileStore.loadBytes(IoUtils.defaultPrefix, "landmark_aux.dat");
                int iId = LocationUtil.getLandmarkID((Landmark)contact.landmark);
                if(abyte != null && abyte.length > 0)
                {
                	try
                	{
            		ByteArrayOutputStream bytearrayoutputstream;
            		ByteArrayInputStream bytearrayinputstream;
            		DataInputStream datainputstream;
            		DataOutputStream dataoutputstream;
            		int num = 0;
            		short word0;
            
            		bytearrayoutputstream = new ByteArrayOutputStream(abyte.length);
            		bytearrayinputstream = new ByteArrayInputStream(abyte);
            		datainputstream = new DataInputStream(bytearrayinputstream);
            		dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            		word0 = datainputstream.readShort();
            		dataoutputstream.writeShort(word0);
            		// Every entry with a different id is copied, so duplicates of the removed id
            		// all go; num counts the entries kept.
            		for(; word0-- > 0;)
            		{
                        int iLmId = datainputstream.readInt();
                        boolean bStored = datainputstream.readBoolean();
                        if(iLmId!=iId)
                        {
	                        dataoutputstream.writeInt(iLmId);
	                        dataoutputstream.writeBoolean(bStored);
	                        num++;
                        }
                    }
            		dataoutputstream.flush();
                    
                    // The copied header still holds the old count, so its two bytes are patched to
                    // num. E.g. ids 7, 9, 7 with 7 removed keep one entry and a count of 1. With
                    // nothing kept, the file is not saved and stays as before.
                    if(num>0)
                    {
                    	byte abyte1[] = bytearrayoutputstream.toByteArray();
                    	// the count of the entries kept
                    	abyte1[0] = (byte)(num >> 8);
                    	abyte1[1] = (byte)num;
                    	FileStore.saveBytes(IoUtils.defaultPrefix, "landmark_aux.dat", abyte1);
                    }
                	}
                	catch(Exception e) {}
                }
            	}
            	catch(Exception e1) {}
            }

            landmarkstore.deleteLandmark(landmark2);
        }
        catch(Exception e2)
        {
        	return false;
        }
    	return true;
	}
	
	
    /**
     * Returns 3 on success and -1 if the store throws. The Landmark is renamed before
     * updateLandmark but contact.name only after it, so a failure can leave the two names
     * different. A landmark that is null or not a Landmark throws IllegalArgumentException.
     */
    public static final byte updateLandmarkName(BlockedContact contact, String name)
    {
        LandmarkStore landmarkstore;
        Object landmarkobj = contact.landmark;
        if(landmarkobj != null && landmarkobj instanceof Landmark) {
        try
        {
            landmarkstore = LandmarkStore.getInstance(null);
            Landmark landmark = (Landmark)landmarkobj;
            landmark.setName(name);
            landmarkstore.updateLandmark(landmark);
            contact.name = name;
            return 3;
        }
        catch(Exception exception)
        {
            return -1;
        }
        }
        else
        {
        	throw new IllegalArgumentException();
        }
    }
    
    /**
     * Synchronized so concurrent first calls create a single cached instance.
     */
    private static synchronized LandmarkStore getStore()
    {
    	if(store==null)
    	{
    		store = LandmarkStore.getInstance(null);
    	}
    	return store;
    }

    /**
     * Reuses the first landmark lying strictly within radius metres of the contact: it is renamed
     * and updated, returning 1. Otherwise a new landmark with no category is added, returning 2,
     * and a NaN radius always takes this path. The contact is then linked and its flag saved. An
     * exception returns -1, possibly after contact.landmark was already set.
     */
    public static final byte storeLandmark(BlockedContact contact, float radius)
    {
        Landmark landmark;
        LandmarkStore landmarkstore;
        try {
            landmarkstore = LandmarkStore.getInstance(null);
            int result;
	        Enumeration enumeration;
	        landmark = null;
	        if(!Float.isNaN(radius) && (enumeration = landmarkstore.getLandmarks(null, null)) != null)
	            for(; enumeration.hasMoreElements();)
	            {
	            	
	                landmark = (Landmark)enumeration.nextElement();
	                Coordinates coords2 = landmark.getQualifiedCoordinates();
	                if(coords2 != null)
	                {
	                	Coordinates coords1 = new Coordinates(contact.latitude, contact.longitude, contact.altitude);
	                	if(coords2.distance(coords1) < radius)
	                        break;
	                }
	                // Reset on each non-matching pass so a loop ending without a match leaves
	                // null, not the last landmark seen.
	                landmark = null;
	            }
	
	        if(landmark == null)
	        {
	            landmark = toLandmark(contact);
	            result = 2;
	        } else
	        {
	            landmark.setName(contact.name);
	            result = 1;
	        }
	        contact.landmark = landmark;
	        if(result == 2)
	            landmarkstore.addLandmark(landmark, null);
	        else
	            landmarkstore.updateLandmark(landmark);
	        saveLandmark(contact);
	        return (byte)result;
        }
    	catch(Exception e)
    	{
    		return -1;
    	}
    }

    /**
     * Builds a landmark with no description or address info that is not yet in the store; callers
     * add it.
     */
    private static final Landmark toLandmark(BlockedContact contactInfo)
    {
        QualifiedCoordinates qcoords = new QualifiedCoordinates(
        		contactInfo.latitude,
                contactInfo.longitude,
                contactInfo.altitude,
                contactInfo.horizontalAccuracy,
                contactInfo.verticalAccuracy);
        return new Landmark(contactInfo.name, null, qcoords, null);
    }

    /**
     * Draws candidates from the whole store with file flags when vContacts is null, otherwise from
     * the vector's contacts and their own flags; bStoredOnly skips unflagged ones. Each is scored
     * by LocationStore.withinRange from both sides' maxIgnoringNaN thresholds and the distance to
     * contactRef. The smallest score wins and is returned as a new contact. null means nothing
     * scored or something threw.
     */
    public static final BlockedContact findNearest(Vector vContacts, BlockedContact contactRef, float fMaxDiff, boolean bStoredOnly)
    {
        Landmark lm2;
        BlockedContact closestContact;
        QualifiedCoordinates coordsRef;
        Hashtable storedIds;
        Enumeration enumeration;
        try
        {
	        lm2 = null;
	        closestContact = null;
	        
	        coordsRef = new QualifiedCoordinates(
	        		contactRef.latitude,
	                contactRef.longitude,
	                contactRef.altitude,
	                contactRef.horizontalAccuracy,
	                contactRef.verticalAccuracy);
	        boolean bLandmarks = (vContacts == null);
	        storedIds = null;
	        if (bLandmarks)
	        {
	            storedIds = loadIds();
	            LandmarkStore landmarkstore = LandmarkStore.getInstance(null);
	            enumeration = landmarkstore.getLandmarks(null, null);
	        }
	        else
	        {
	        	enumeration = vContacts.elements();
	        }
	        
	        if(enumeration != null)
	        {
	            float bestdiff = Float.MAX_VALUE;
	            while(enumeration.hasMoreElements())
	            {
	                Landmark comp = null;
	                boolean bStored = false;
	
	                if (bLandmarks)
	                {
	                	comp = (Landmark)enumeration.nextElement();
	                	bStored = storedIds.containsKey(new Integer(LocationUtil.getLandmarkID(comp)));
	                }
	                else
	                {
	                	BlockedContact cmpcontact = (BlockedContact)enumeration.nextElement();
	                	// In vector mode each contact reaching this point needs a Landmark, or the
	                	// lookup throws and the method returns null.
	                	comp = (Landmark)cmpcontact.landmark;
	                	bStored = cmpcontact.stored;
	                }
	                if (bStoredOnly && !bStored)
	                {
	                	continue;
	                }
	
	                QualifiedCoordinates coordsComp = comp.getQualifiedCoordinates();
	                float accuracythreshold = LocationStore.maxIgnoringNaN(coordsRef.getHorizontalAccuracy(), coordsRef.getVerticalAccuracy(), fMaxDiff);
	                float compaccuracythreshold = LocationStore.maxIgnoringNaN(coordsComp.getHorizontalAccuracy(), coordsComp.getVerticalAccuracy(), fMaxDiff);
	                float distance = coordsRef.distance(coordsComp);
	                float diff = LocationStore.withinRange(accuracythreshold, compaccuracythreshold, distance);
	                // The strict comparison keeps the earliest candidate on ties, and a NaN score
	                // never wins.
	                if(!Float.isNaN(diff) && diff < bestdiff)
	                {
	                    lm2 = comp;
	                    bestdiff = diff;
	                }
	            }
	        }
	        
	        if(lm2 != null)
	        {
	            closestContact = LandmarkStorage.fromLandmark(lm2);
	        }
	        return closestContact;
        }
        catch(Exception e)
        {
        	return null;
        }
    }

    /**
     * Lists one (store id, landmark id) pair per non-null contact, e.g. store 1 with landmarks 4
     * and 9 gives (1,4),(1,9) after the query prefix. Contacts without a Landmark are first added
     * to the store and linked, so this call changes the store. Any exception gives null.
     */
    public static final String buildMapUrl(Vector vLandmarks)
    {
        try
        {
	        StringBuffer mapurl = new StringBuffer();
	        Landmark lm2;
	        BlockedContact contact;
	        LandmarkStore landmarkstore = LandmarkStore.getInstance(null);
	        int landmarkStoreId = LocationUtil.getLandmarkStoreID(landmarkstore);
	        mapurl.append("localapp://maps/show?landmarks=");
	        int size = vLandmarks.size();
	        for(int i = 0; i < size; ) 
	        {
	        	contact = (BlockedContact) vLandmarks.elementAt(i);
	            if(contact != null)
	            {
	            	lm2 = null;
	                if(i > 0)
	                {
	                	mapurl.append(',');
	                }
                    mapurl.append('(');
                    mapurl.append(landmarkStoreId);
                    mapurl.append(',');
		            if (contact.landmark !=null && contact.landmark instanceof Landmark)
		            {
		            	lm2 = (Landmark)contact.landmark;
		            }
		            else
		            {
			            //add to landmark store
			            lm2 = toLandmark(contact);
			            landmarkstore.addLandmark(lm2, null);
			            contact.landmark = lm2;
		            	
		            }
                    mapurl.append(LocationUtil.getLandmarkID(lm2));
                    mapurl.append(')');
	            }
	            i++;
	        }
	        return mapurl.toString();
        }
        catch(Exception e)
        {
        	return null;
        }
    }
	
    /**
     * Links each contact lacking a Landmark to one found by name search. The match needs an equal
     * name, altitude and accuracies within 1e-4, and latitude and longitude within 1e-8. The
     * search doesn't stop, so the last match wins. An exception ends the pass silently and keeps
     * the links already made.
     */
    public static final void syncLandmarks(Vector vLandmarks)
    {
        try 
        {
            LandmarkStore landmarkstore = LandmarkStore.getInstance(null);
	        for(int i = 0; i < vLandmarks.size(); i++)
	        {
	        	BlockedContact contact = (BlockedContact)vLandmarks.elementAt(i);
	            if(contact != null)
	            {
		            if(contact.landmark == null || !(contact.landmark instanceof Landmark))
		            {
	            	
		            	Enumeration enumeration1 = landmarkstore.getLandmarks(null, contact.name);
		                while(enumeration1 != null && enumeration1.hasMoreElements()) 
		                {
		                    Landmark landmark2 = (Landmark)enumeration1.nextElement();
		                    QualifiedCoordinates qcoords2 = landmark2.getQualifiedCoordinates();
		                    if(MiscUtil.objectsEqual(contact.name, landmark2.getName()) &&
		                       BlockedContact.approxEquals(contact.altitude, qcoords2.getAltitude(), 0.0001F) &&
		                       BlockedContact.approxEquals(contact.horizontalAccuracy, qcoords2.getHorizontalAccuracy(), 0.0001F) &&
		                       BlockedContact.approxEquals(contact.latitude, qcoords2.getLatitude(), 1e-08D) &&
		                       BlockedContact.approxEquals(contact.longitude, qcoords2.getLongitude(), 1e-08D) &&
		                       BlockedContact.approxEquals(contact.verticalAccuracy, qcoords2.getVerticalAccuracy(), 0.0001F))
		                    {
		                		contact.landmark = landmark2;
		                    }
		                }
		            } 
	            }
            }
        }
        catch(Exception exception)
        {
        }
    }
}
