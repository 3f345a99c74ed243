/*
 * Static factory for the account client and the cell cache. Both byte arrays are turned into
 * strings by MiscUtil.decodeWithNoise on every createAccountClient call and handed to
 * AccountManager with fixed endpoints. createCache reads the cache settings from application
 * properties.
 */
package unnamed;

public final class Registry
{
	private final static byte[] consumerKey = 
		MiscUtil.hexToBytes("9afb230871bd52d0dcb24b8668e40a472ae5098f9f19da64f95701f8826ca15b6da702ad219d0ef3af158c7c33d0639640aed12a8751a43d814ddee1fdd0f30ec6d4e5db221fea96c9e5ab319964ba45b2d3c9f3ead2342c7ef35dd4b506e1a0c2995ec2dcf0ff87e82b9b26b855a245d0d9f3f5ea8b8ba2a8874f3818143b34668dd1b5f2d6c83520ff039d5037debefd82e5119945ba76f6f41f4b3c7de43d0d732e0aef9736cc15aa8e6e6dca4efc1a9fc289e1b970808c56af364abcd7d5f488");	
	private final static byte[] consumerSecret = 
		MiscUtil.hexToBytes("21dcdb5e823059e2182c833b58ab95141371c8cf76fa0b8ad004706959f1827556d478b3a309effad5b80e38e5221b8dc05a3355990642d71abd7081ab0f4ccc4b97907037e51e70c5f6a08d9e2745ab8b777fd4a472a0eff23729baf95f1a24c18a7c0e3a11e1c6f44ba77d7cf28e99550a8e88dea0967e4dc0afe96c07b7a506b12473ff71ab561241c95fb22e75b4aeab7ac62e4cf561ecda504f8b551686ef54345a0e805ce487efee5c52aa89e22c2711d0cac05fdcfd7e2672e884ac8e7793bdfa6eeeb5e257afdd59064cbde0ce3f1569ea190914d2175d02d969024592bd456e9e55946eb7d86cd89c967341a8686d68b5716e46e3501b3bc03d4b3529d2f2356342f0bf2b347e370fded471549a1f0dc4a2743a1178cad345d9c49f1f121a0c0b8dd02de98240d69b4242524e5895e38b0d37d6ec0925991de0c6455f2270adab064fab36c5ed4c2303f1ba2a228e235b3c80eebf49ff4c24ccb4432c58f7efe1d2e0893b2a4805d38a085ac2f98e9055196c6f406b9bee8a08b1e26a05");

	
    /**
     * Callers may pass null here, as WizardController does.
     */
    public static final AccountManager createAccountClient(AccountListener listener) throws java.io.IOException
    {
        // The listener is not used
        return new AccountManager("https://accounts.example/rest/1.0/", 
                                 MiscUtil.decodeWithNoise(consumerKey),
                                 MiscUtil.decodeWithNoise(consumerSecret), 
                                 "https://accounts.example",
                                 null);
    }

    public static final CellLocator createCache(PersistentState store)
    {

        // The server URL is passed to CellLocator without any check.
        String cacheServerUrl = store.getAppProperty("supl-server-url");
        // Read but not applied
        store.getAppProperty("supl-test-properties");
        String cacheMax = store.getAppProperty("supl-cache-size");
        int maxEntries = -1;
        if(cacheMax != null){
            try {
            maxEntries = Integer.parseInt(cacheMax);
            } catch(NumberFormatException nfe) {
                // Ignore here
            }
        }
        // Any value that is missing, not a number or below 1 falls back to 10: "25" gives 25,
        // while "0", "abc" or an absent property give 10.
        if(maxEntries < 1) {
            maxEntries = 10;
        }    	
    	return new CellLocator(maxEntries, cacheServerUrl);
    }
}
