/*
 * Builds a signature base string from an HTTP method, a URI and two maps of string pairs.
 * signatureBase gathers the header pairs, encodes them in place with encodeValues, then adds the
 * params pairs, sorts the whole list with KeyComparator, joins it as key=value pairs and encodes
 * that joined text once more.
 */
package unnamed;

public class QueryBuilder
{
    public String var;
    

    /**
     * Creates a new instance of QueryBuilder
     */
    public QueryBuilder(RequestContext context)
    {
        // The context argument is ignored; only var is set.
        var = null;
    }
    
    private QueryBuilder()
    {
    }
    
    public static String signatureBase(String method, String uri, 
            java.util.Hashtable params, java.util.Hashtable hdrParams) 
    {
        method = method.toUpperCase();
        
        // Normalize :
        // Look for Header parameters
        java.util.Vector nvList = new java.util.Vector();
        // Header pairs go in first so that the encodeValues call below touches only them; params
        // pairs added afterwards are encoded only as part of the joined string.
        collectPairs(hdrParams, nvList);
        
        // URL encode the header pairs
        encodeValues(nvList);                
        
        // Collect params pairs
        collectPairs(params, nvList);
        
        // Sort
        MiscUtil.sortVector(nvList, new KeyComparator());
        
        // Concat
        StringBuffer nvBuffer = new StringBuffer();
        int nvListSize = nvList.size();
        for(int i = 0; i < nvListSize; i++) 
        {
        	String[] pair = (String[])nvList.elementAt(i);
        	nvBuffer.append(pair[0]);
        	nvBuffer.append('=');
        	nvBuffer.append(pair[1]);
        	// The '&' goes only between pairs: pairs a=1 and b=2 in that order give a=1&b=2, and
        	// an empty list gives an empty string.
        	if(i < nvListSize - 1) 
        	{                        
        		nvBuffer.append('&');
        	}            
        }
        
        // URL encode URI and the string of normalised parameters
        String encodedUri = UrlCodec.encode(uri);
        String encodedParameters = UrlCodec.encode(nvBuffer.toString());
        
        // Compose the final signature base string
        StringBuffer sigBase = new StringBuffer(method);
        // The result has the form METHOD&encodedUri&encodedParameters; since method is upper-cased
        // above, get and GET give the same base.
        sigBase.append('&');
        sigBase.append(encodedUri);
        sigBase.append('&');
        sigBase.append(encodedParameters);    
        		
        return sigBase.toString();
    }
    
    public static void encodeValues(java.util.Vector nvList) 
    {
        for(int i = 0; i < nvList.size(); i++) 
        {
            // Each String[] is changed in place, so the caller's Vector holds the encoded text
            // afterwards.
            String[] pair = (String[])nvList.elementAt(i);
            for(int j = 0; j < pair.length; j++) 
            {
                pair[j] = UrlCodec.encode(pair[j]);
            }
        }
    }
        
    public static void collectPairs(java.util.Hashtable params, 
            java.util.Vector nvList) 
    {
        // A null map adds nothing, so callers may pass null for absent headers or params.
        if(params == null) 
        {
            // nothing to do
            return;
        }
        
        java.util.Enumeration keys = params.keys();                
        while(keys.hasMoreElements()) 
        {
            String key = (String)keys.nextElement();
            String value = (String)params.get(key);
            nvList.addElement(new String[] {key, value});                                
        }        
    }    
}
