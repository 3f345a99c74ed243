package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pki.CertificateException;

public final class AccountManager implements Runnable {

    /** The account file name. */
    private static final String ACCOUNT_FILE_NAME = "ncim_account.dat";

    /** The lock file name. */
    private static final String LOCK_FILE_NAME = "ncim_lock.dat";

    /** The poll interval of the account monitor in ms. */
    private static final long RETRY_DELAY_MS = 5 * 1000;

    /** The folder that the account and lock files are stored into. */
    private static final String RES_FOLDER = "file:///C:/predefjava/predefcollections/";

    /** We wait this long in ms for a lock to be released. */
    private static final int LOCK_WAIT_TIME_MS = 5 * 1000;

    /** We wait this long in ms between checking if the lock has been released. */
    private static final int LOCK_PULL_PERIOD = 200;

    /** The base URL for the service. */
    private final String baseUrl;

    /** Keeps track of the time difference between the local time and the server's time. */
    private static long clockSkew;

    /** True if the clock skew has been set. */
    private static boolean clockSkewKnown = false;

    /** The consumer key. */
    private String consumerKey;

    /** The consumer secret. */
    private String consumerSecret;

    /** The security realm. */
    private String realm;

    /** The current valid access token, or null. */
    private AuthToken token;

    /** The current account info, or null. */
    private AccountInfo account;

    /** The username, or null. */
    private String username;

    /** The account listener, or null. */
    private AccountListener listener;

    /** The threading flag. */
    private boolean running;

    /** Used for pausing and waking the monitor thread. */
    private Object stateLock = new Object();

    /** We serialize access to the file on a process level too. */
    private Object fileLock = new Object();

    /** True if we are holding a file lock. */
    private boolean lockHeld;

    /** The account file connection. */
    private FileConnection af;

    /** The last load time. */
    private long lastLoaded = 0;

    /**
     * Creates an object that handles the accounts and the service connection.
     * 
     * @param baseUrl the base URL for the account service.
     * @param consumerKey the consumer key that identifies your application
     * @param consumerSecret the consumer secret that identifies your application.
     * @param realm the security realm that this application is authorized to use.
     * @param listener a listener that gets notified when the account changes, or null if you are not interested of
     *         events.
     */
    public AccountManager(String baseUrl, String consumerKey, String consumerSecret, String realm,
            AccountListener listener) {
        if (baseUrl == null || consumerKey == null || consumerSecret == null || realm == null) {
            throw new NullPointerException();
        }

        this.baseUrl = baseUrl;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.realm = realm;

        // Try open the file first so that the listener can see its contents.
        openAccountFile();
        refreshAccount();
        setListener(listener);
    }

    /**
     * Stops the automatic account change monitor running in the background.
     * This method does nothing if the monitor is not running.
     * @see #AccountManager(String, String, String, String, AccountListener)
     */
    public final synchronized void stop() {
        running = false;
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
    }

    /**
     * Sets the account monitor listener. A non-null listener starts the monitor thread if it is not running yet.
     * @param listener the listener, or null if you do not want to receive listener invocations
     */
    private synchronized void setListener(AccountListener listener) {
        this.listener = listener;
        if (listener != null && !this.running) {
            new Thread(this).start();
        }
    }

    /**
     * Creates a new account record with the given name and stores it on the disk.
     * @param name the account name
     * @throws IllegalStateException if an account already exists
     */
    public final synchronized void createAccount(String name) {
        if (getAccount() != null) {
            throw new IllegalStateException("Account already exists");
        }
        saveState(null, new AccountInfo(name), null);
    }

    /**
     * Gets the length of the user name, or -1 if no user name has been assigned.
     * @return the username length, or -1
     */
    public final synchronized int getUsernameLength() {
        String name = this.getUsername();
        return (name != null) ? name.length() : -1;
    }

    /**
     * Gets the username, or null if none is stored.
     * @return the username, or null
     */
    public final synchronized String getUsername() {
        refresh();
        return username;
    }

    /**
     * Stores the given password on the disk into the account file, replacing the old one.
     * @param password the password, or null to discard the current password
     * @throws IllegalStateException if the account is not known
     */
    public final synchronized void setPassword(String password) {
        if (getAccount() == null) {
            throw new IllegalStateException("No user account");
        }
        saveState(token, account, password);
    }

    /**
     * Deletes the account file and discards the credentials from memory.
     * @return true if an account was removed, false if there was no account
     */
    public final synchronized boolean removeAccount() {
        if (getAccount() != null) {
            saveState(null, null, null);
            clearCredentials(false);
            return true;
        }

        // There was no account to remove.
        return false;
    }

    /**
     * Gets the account information, or null if no account has been created.
     * @return the account info, or null
     */
    public final synchronized AccountInfo getAccount() {
        refresh();
        return account;
    }

    /**
     * Writes the given state into the account file and keeps it in memory. If all values are null the account file
     * is deleted.
     */
    private synchronized void saveState(AuthToken token, AccountInfo account, String username) {
        try {
            if (token == null && account == null && username == null) {
                synchronized (fileLock) {
                    awaitAccountFile();
                    try {
                        lockFile();
                        af.delete();
                    } finally {
                        unlockFile();
                    }
                }
            } else {
                synchronized (fileLock) {
                    awaitAccountFile();
                    OutputStream out = null;
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(bytes);
                        if (token != null) {
                            data.writeBoolean(true);
                            data.writeUTF(token.token);
                            data.writeUTF(token.tokenSecret);
                            data.writeLong(token.ttl);
                            AuthToken.writeDate(token.expires, data);
                            AuthToken.writeDate(token.authTime, data);
                            IoUtils.writeNullableString(token.level, data);
                        } else {
                            data.writeBoolean(false);
                        }
                        if (account != null) {
                            data.writeBoolean(true);
                            IoUtils.writeNullableString(account.accountId, data);
                            IoUtils.writeNullableString(account.username, data);
                            IoUtils.writeNullableString(account.mobile, data);
                            IoUtils.writeNullableString(account.email, data);
                            data.writeBoolean(account.mobileVerified);
                            data.writeBoolean(account.emailVerified);
                            IoUtils.writeNullableString(account.warning, data);
                        } else {
                            data.writeBoolean(false);
                        }
                        if (username != null) {
                            byte[] encoded = MiscUtil.encodeWithNoise(username);
                            data.writeShort(encoded.length);
                            data.write(encoded);
                        } else {
                            data.writeShort(-1);
                        }
                        data.flush();
                        byte[] contents = bytes.toByteArray();
                        lockFile();
                        if (!af.exists()) {
                            af.create();
                            af.setHidden(true);
                        } else {
                            af.truncate(contents.length);
                        }
                        (out = af.openOutputStream()).write(contents);
                        out.flush();
                    } finally {
                        try {
                            unlockFile();
                        } catch (Exception e) {
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            this.token = token;
            this.account = account;
            this.username = username;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Reloads the account file unless the monitor thread keeps it up to date. */
    private synchronized void refresh() {
        if (listener == null) {
            refreshAccount();
        }
    }

    /**
     * Creates a captcha image of the given width. The height is selected by the server. You can pass -1 as the
     * width, in which case the server selects a default value for it.
     * @param width the width of the image
     * @param height not used
     * @return the resulting image resource
     * @throws IOException if a connectivity error occurs
     */
    public final ImageResource createCaptcha(int width, int height) throws IOException {
        int captchaHeight = -1;
        if ((width >= 0 && (width < 10 || width > 700))
                || (captchaHeight >= 0 && (captchaHeight < 10 || captchaHeight > 700))) {
            throw new IllegalArgumentException();
        }

        // Prepare the parameters.
        StringBuffer b = startXml("captchaCreationRequest");
        if (width >= 0) {
            addIntElement("width", width, b);
        }
        if (captchaHeight >= 0) {
            addIntElement("height", captchaHeight, b);
        }
        String xml = elementToString("captchaCreationRequest", b);
        Hashtable params = new Hashtable(1);
        params.put("XMLContent", xml);

        // Make the call.
        ByteBlob r = request("POST", "captchas", params, null);
        switch (r.length) {

        case HttpConnection.HTTP_CREATED:
            InputStream in = null;
            XmlElement root;
            root = parseXml(in = r.openStream());
            ImageResource image = new ImageResource();
            if (root != null && "captchaCreationResponse".equals(root.getName())) {
                String text;
                String s;
                text = root.getChildText("captchaId");
                image.name = text;
                root.getChildText("imageType");
                if ((s = root.getChildText("imageData")) != null) {
                    int d = s.length();
                    int dataSize = (d / 4) * 3;
                    Base64OutputStream out = new Base64OutputStream(null, dataSize);
                    int length = s.length();
                    for (int i = 0; i < length; ++i) {
                        char c = s.charAt(i);
                        out.writeChar(c);
                    }
                    out.flush();
                    byte[] data;
                    if (out.totalWritten != dataSize) {
                        data = new byte[out.totalWritten];
                        System.arraycopy(out.buffer, 0, data, 0, data.length);
                    } else {
                        data = out.buffer;
                    }
                    image.data = data;
                }
                return image;
            } else {
                throw new IOException();
            }

        default:
            throw toIOException(r);
        }
    }

    /**
     * Checks if a given user name exists in the account server.
     * @param username the user name to check
     * @return array of suggestions if not available; otherwise null
     * @throws IllegalArgumentException if the user name is not valid
     * @throws IOException on a connection error
     */
    public final String[] checkUsernameAvailability(String username) throws IOException {
        String[] result = null;
        ByteBlob r = request("GET", "availability/" + username, null, null);
        switch (r.length) {

        case HttpConnection.HTTP_NOT_FOUND:
            throw new IllegalArgumentException(readErrorMessage(r.openStream()));

        case HttpConnection.HTTP_PRECON_FAILED:
            InputStream in = null;
            XmlElement root;
            if ((root = parseXml(in = r.openStream())) != null
                    && "userNameAvailabilityResponse".equals(root.getName())) {
                XmlElement suggestions;
                String[] array;
                Vector list = (suggestions = root.findChild("userNameSuggestions")).getChildTexts("userNameSuggestion");
                array = new String[list.size()];
                list.copyInto(array);
                return array;
            } else {
                throw new IOException();
            }

        case HttpConnection.HTTP_OK:
            return result;

        default:
            throw toIOException(r);
        }
    }

    /**
     * Registers a new account and stores the returned token and account info.
     */
    public final synchronized void register(RegistrationData data, boolean createToken, boolean sendVerification) throws ErrorCodeException2 {
        try {
            refresh();
            Hashtable params;
            params = new Hashtable(1);
            sendVerification = true;
            StringBuffer b = startXml("registrationRequest");
            // Parameters for captcha verification.
            addOptionalElement("captchaId", data.getCaptchaId(), b);
            addOptionalElement("imageText", data.getCaptchaText(), b);
            // The login name.
            addOptionalElement("username", data.getUsername(), b);
            openTag("userData", b);
            addOptionalElement("mobile", data.getMobile(), b);
            addOptionalElement("email", data.getEmail(), b);
            addOptionalElement("password", data.getEncodedPassword(), b);
            addOptionalElement("passwordQuestion", data.getPasswordQuestion(), b);
            addOptionalElement("passwordAnswer", data.getPasswordAnswer(), b);
            addOptionalElement("language", data.getLanguage(), b);
            addOptionalElement("country", data.getCountry(), b);
            if (data.getDateOfBirth() != null) {
                addElement("dateOfBirth", MiscUtil.formatDate(data.getDateOfBirth().getTime(), true), b);
            }
            addOptionalElement("firstName", data.getFirstName(), b);
            addOptionalElement("lastName", data.getLastName(), b);
            addOptionalElement("gender", data.getGender(), b);
            closeTag("userData", b);
            // Misc parameters
            addElement("sendVerification", new Boolean(sendVerification).toString(), b);
            String xml = elementToString("registrationRequest", b);
            params.put("XMLContent", xml);

            ByteBlob r = request("POST", "accounts", params, null);
            switch (r.length) {

            case HttpConnection.HTTP_CREATED: // 201 success
            case HttpConnection.HTTP_PRECON_FAILED: // 412 failure

                // Parse the response XML.
                InputStream in = null;
                XmlElement root;
                if ((root = parseXml(in = r.openStream())) == null
                        || !"registrationResponse".equals(root.getName())) {
                    throw new IOException();
                }

                Object[] successData = null;
                XmlElement errorsElement;
                if ((errorsElement = root.findChild("registrationError")) == null) {
                    AccountInfo info = null;
                    XmlElement userInfo;
                    if ((userInfo = root.findChild("userInfo")) != null) {
                        info = new AccountInfo(userInfo, false);
                    }
                    XmlElement tokenInfo;
                    successData = new Object[] { null, info };
                    if ((tokenInfo = root.findChild("tokenInfo")) != null) {
                        successData[0] = new AuthToken(tokenInfo);
                    }
                } else {
                    successData = parseErrors(errorsElement);
                }

                Object[] error = successData;
                if (error instanceof String[][]) {
                    int ec = -99;
                    String[] extra = null;
                    String[][] errors = (String[][]) error;

                    if (errors.length > 0) {
                        String err = errors[0][0];
                        if ("captchaError".equals(err)) {
                            ec = -1;
                        } else if ("usernameReserved".equals(err)) {
                            ec = -2;
                            extra = new String[errors[0].length - 1];
                            System.arraycopy(errors[0], 1, extra, 0, extra.length);
                        } else if ("attributeMissing".equals(err)) {
                            ec = -4;
                        } else if ("attributeSyntaxError".equals(err)) {
                            ec = -3;
                            if (errors[0].length > 1 && "password".equalsIgnoreCase(errors[0][1])) {
                                ec = -9;
                            }
                        } else if ("notAuthorized".equals(err)) {
                            ec = -5;
                        }
                    }
                    throw new ErrorCodeException2((byte) ec, "Registration failed", extra);
                } else {
                    Object[] registrationResult = (Object[]) error;
                    saveState((AuthToken) registrationResult[0], (AccountInfo) registrationResult[1], this.username);
                }
                return;

            case HttpConnection.HTTP_BAD_REQUEST:
                throw new IOException("The XMLContent did not conform to XML schema");

            default:
                IOException ioe = toIOException(r);
                String message;
                if (((message = ioe.getMessage()) != null) && (r.length == HttpConnection.HTTP_FORBIDDEN)
                        && message.startsWith("notAuthorized")) {
                    throw new ErrorCodeException2((byte) -5, "Registration failed", null);
                }
                throw ioe;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Requests a new access token for the stored account and stores it.
     * @param username the secret to authenticate with, or null to use the stored one
     * @throws IOException if a network error occurred
     * @throws ErrorCodeException2 with code -11 if the server refuses the credentials
     */
    public final synchronized void authenticate(String username) throws IOException, ErrorCodeException2 {
        login(username, null, null);
    }

    private synchronized void login(String username, String captchaId, String captchaText) throws IOException,
            ErrorCodeException2 {
        refresh();
        if (username == null) {
            username = this.username;
        }
        if (this.account == null) {
            throw new IllegalStateException("No account defined");
        }
        if (username == null) {
            throw new NullPointerException();
        }

        final String path = "tokens";

        Hashtable params;
        params = new Hashtable(1);
        params.put("XMLContent", buildTokenRequest(this.account.username, username, null, null));
        ByteBlob r;
        try {
            r = doRequest("POST", path, params, null, true, true);
        } catch (IllegalStateException e) {
            // Try once more with the updated clock.
            if ("Clock skew error".equals(e.getMessage())) {
                params.put("XMLContent", buildTokenRequest(this.account.username, username, null, null));
                r = doRequest("POST", path, params, null, false, false);
            } else {
                throw e;
            }
        }

        // Parse the response XML.
        switch (r.length) {

        case HttpConnection.HTTP_CREATED:
            InputStream in = null;
            XmlElement root;
            AccountInfo info = null;
            Object data[];
            data = new Object[2];
            XmlElement infoElement;
            if ((infoElement = (root = parseXml(in = r.openStream())).findChild("userInfo")) != null) {
                info = new AccountInfo(infoElement, false);
            }
            XmlElement tokenInfo;
            if ((tokenInfo = root.findChild("tokenInfo")) != null) {
                AuthToken token = new AuthToken(tokenInfo);
                data[0] = token;
                data[1] = info;
                saveState((AuthToken) data[0], ((AccountInfo) data[1]), this.username);
                setToken(token, false);
                return;
            } else {
                throw new IOException("Invalid response XML");
            }

        case HttpConnection.HTTP_FORBIDDEN:
            throw new ErrorCodeException2((byte) -11, readErrorMessage(r.openStream()), null);

        default:
            throw toIOException(r);
        }
    }

    /**
     * Sends a simplified recovery message using the POST method to the preferred communication channel.
     * @param login the username for the user
     * @param captchaId id of a captcha image
     * @param captchaText text of the captcha image
     * @param message the message template; it must contain the "{tokenid}" token that the server will
     *             replace with a generated token id; or this parameter may be null and the server will
     *             send a "plain" message with the token id only
     * @throws IOException if a network error occurred
     * @throws ErrorCodeException2 if the server refuses the request
     */
    public final void sendRecoveryMessage(String login, String captchaId, String captchaText,
            String message) throws IOException, ErrorCodeException2 {
        if ((message != null) && (message.indexOf("{tokenid}") == -1)) {
            throw new IllegalArgumentException("Invalid message body");
        }

        String path = "simplifiedpasswordrecovery/" + login + "/send";

        Hashtable params;
        params = new Hashtable(1);
        StringBuffer b = startXml("simplifiedSendRecoveryMessageRequest");

        // Captcha
        addElement("captchaId", captchaId, b);
        addElement("imageText", captchaText, b);

        // Message/format
        if (message != null) {
            addElement("messageBody", message, b);
        } else {
            addElement("sendPlainToken", "1", b);
        }

        String xml = elementToString("simplifiedSendRecoveryMessageRequest", b);
        params.put("XMLContent", xml);
        ByteBlob r;
        switch ((r = request("POST", path, params, null)).length) {

        case HttpConnection.HTTP_PRECON_FAILED:
            String m = readErrorMessage(r.openStream());
            int ec = -99;
            if (m != null) {
                if (m.indexOf("Password Question Answer Incorrect") > -1) {
                    ec = -6;
                } else if (m.indexOf("Preferred contact method is not valid") > -1) {
                    ec = -7;
                } else if (m.indexOf("User with login id ") > -1) {
                    ec = -8;
                } else if (m.indexOf("Captcha validation failed") > -1) {
                    ec = -1;
                }
            }
            throw new ErrorCodeException2((byte) ec, null, null);

        case HttpConnection.HTTP_NOT_FOUND:
            throw new ErrorCodeException2((byte) -8, null, null);

        case HttpConnection.HTTP_CREATED:
            return;

        default:
            throw toIOException(r);
        }
    }

    /**
     * Gets the password question that must be presented to the user before the password can be changed.
     * @param login the username for the user
     * @return an array of two elements: 0=password question id, 1=username
     * @throws IOException if a network error occurred
     */
    public final String[] getPasswordQuestion(String login) throws IOException, ErrorCodeException2 {
        String path = "simplifiedpasswordrecovery/" + login + "/question";

        ByteBlob r;
        switch ((r = request("GET", path, null, null)).length) {

        case HttpConnection.HTTP_OK:
            InputStream in = r.openStream();
            XmlElement root = parseXml(in);
            String[] retVal = new String[2];
            retVal[0] = root.getChildText("passwordQuestionId");
            retVal[1] = root.getChildText("username");
            return retVal;

        case HttpConnection.HTTP_NOT_FOUND:
            throw new ErrorCodeException2((byte) -10, null, null);

        case HttpConnection.HTTP_PRECON_FAILED:
            String m = readErrorMessage(r.openStream());
            int ec = -99;
            if (m != null && m.indexOf("Captcha validation failed") > -1) {
                ec = -1;
            }
            throw new ErrorCodeException2((byte) ec, null, null);

        default:
            throw toIOException(r);
        }
    }

    /**
     * Changes the password using the simplified password recovery.
     * @param login the username for the user
     * @param token a token received earlier
     * @param newPassword the new password
     * @param passwordAnswer the answer to the password question
     * @throws IOException if a network error occurred
     */
    public final void changePassword(String login, String token, String newPassword, String passwordAnswer)
            throws IOException, ErrorCodeException2 {
        if ((login == null) || (token == null) || (newPassword == null)) {
            throw new NullPointerException();
        }

        String path = "simplifiedpasswordrecovery/" + login + "/change";

        Hashtable params;
        params = new Hashtable(1);
        StringBuffer b = startXml("simplifiedChangePasswordRequest");
        addElement("securityToken", token, b);
        String np = Base64EncoderStream.encodeString(newPassword, "UTF-8", false);
        addElement("newPassword", np, b);
        addOptionalElement("passwordQuestionAnswer", passwordAnswer, b);
        String xml = elementToString("simplifiedChangePasswordRequest", b);
        params.put("XMLContent", xml);
        ByteBlob r;
        switch ((r = request("PUT", path, params, null)).length) {

        case HttpConnection.HTTP_PRECON_FAILED:
            String m = readErrorMessage(r.openStream());
            int ec = -99;
            if (m != null) {
                if (m.indexOf("Password Question Answer Incorrect") > -1) {
                    ec = -6;
                } else if (m.indexOf("Preferred contact method is not valid") > -1) {
                    ec = -7;
                } else if (m.indexOf("User with login id ") > -1) {
                    ec = -8;
                } else if (m.indexOf("New password is not valid.") != -1) {
                    ec = -9;
                } else if (m.indexOf("Token is not valid.") != -1) {
                    ec = -10;
                }
            }
            throw new ErrorCodeException2((byte) ec, null, null);

        case HttpConnection.HTTP_NOT_FOUND:
            throw new ErrorCodeException2((byte) -10, null, null);

        case HttpConnection.HTTP_OK:
            return;

        default:
            throw toIOException(r);
        }
    }

    /**
     * Updates the account profile with basic and contact information. If specific fields are omitted
     * from the profile object, they are interpreted as null (do not update).
     * @param data the profile data to update
     * @throws IOException if a network error has occurred
     * @throws ErrorCodeException2 if the server refuses the update
     */
    public final synchronized void updateProfile(RegistrationData data) throws IOException, ErrorCodeException2 {
        String path;
        Hashtable params;
        refresh();

        if ((token == null) || (account == null) || (account.accountId == null)) {
            throw new IllegalStateException("Account identifier not known");
        }

        path = "accounts/" + account.accountId + "/profile";

        params = new Hashtable(1);

        StringBuffer b = startXml("profileUpdateRequest");
        openTag("userData", b);

        if (data.getMobile() != null) {
            addOptionalElement("mobile", data.getMobile(), b);
        }
        if (data.getEmail() != null) {
            addOptionalElement("email", data.getEmail(), b);
        }
        if (data.getPassword() != null) {
            addOptionalElement("password", data.getEncodedPassword(), b);
        }
        if (data.getPasswordQuestion() != null) {
            addOptionalElement("passwordQuestion", data.getPasswordQuestion(), b);
        }
        if (data.getPasswordAnswer() != null) {
            addOptionalElement("passwordAnswer", data.getPasswordAnswer(), b);
        }
        if (data.getLanguage() != null) {
            addOptionalElement("language", data.getLanguage(), b);
        }
        if (data.getCountry() != null) {
            addOptionalElement("country", data.getCountry(), b);
        }
        if (data.getDateOfBirth() != null) {
            addElement("dateOfBirth", MiscUtil.formatDate(data.getDateOfBirth().getTime(), true), b);
        }
        if (data.getFirstName() != null) {
            addOptionalElement("firstName", data.getFirstName(), b);
        }
        if (data.getLastName() != null) {
            addOptionalElement("lastName", data.getLastName(), b);
        }
        if (data.getGender() != null) {
            addOptionalElement("gender", data.getGender(), b);
        }

        closeTag("userData", b);

        String xml = elementToString("profileUpdateRequest", b);
        params.put("XMLContent", xml);
        ByteBlob r;

        switch ((r = request("PUT", path, params, token)).length) {

        case HttpConnection.HTTP_OK:
            return;

        case HttpConnection.HTTP_BAD_REQUEST:
            int ec = -99;
            if ((data.getCaptchaId() == null) && (data.getCountry() == null) && (data.getDateOfBirth() == null)
                    && (data.getEmail() == null) && (data.getFirstName() == null) && (data.getGender() == null)
                    && (data.getCaptchaText() == null) && (data.getLanguage() == null)
                    && (data.getLastName() == null) && (data.getMobile() == null)
                    && (data.getPasswordAnswer() == null) && (data.getPasswordQuestion() == null)
                    && (data.getUsername() == null) && (data.getPassword() != null)) {
                ec = -9;
                throw new ErrorCodeException2((byte) ec, null, null);
            } else {
                String m = readErrorMessage(r.openStream());
                throw new ErrorCodeException2((byte) ec, m, null);
            }

        default:
            throw toIOException(r);
        }
    }

    /**
     * Gets the service urls from the server.
     * @param serviceName the service name
     * @param locale not used; the device locale is used
     * @param format the format of the returned content, or null for the default
     * @return an array of three elements: 0=Terms of service url, 1=Privacy policy url, 2=Service URI
     * @throws IOException if a HTTP error occurred
     * @throws ErrorCodeException2 with code -99 if the server returns an error
     */
    public final synchronized String[] getServiceUrls(String serviceName, String locale, String format)
            throws IOException, ErrorCodeException2 {
        String userLang = null;
        String userCountry = null;
        String userMcc = null;
        String microeditionLocale = System.getProperty("microedition.locale");
        if (microeditionLocale != null) {
            int split = microeditionLocale.indexOf('-');

            if (split == -1) {
                userLang = microeditionLocale;
            } else {
                userLang = microeditionLocale.substring(0, split);
                userCountry = microeditionLocale.substring(split + 1);

                int extra = userCountry.indexOf('-');
                if (extra > -1) {
                    userCountry = userCountry.substring(0, extra);
                }
            }
        }

        if (userCountry == null) {
            String networkID = System.getProperty("com.nokia.mid.networkID");
            if (networkID != null && networkID.length() >= 3) {
                userMcc = networkID.substring(0, 3);
            }
        }

        Hashtable params;
        params = new Hashtable(1);
        if (userLang != null) {
            params.put("lang", userLang);
        }

        if (format != null) {
            params.put("format", format);
        }
        if (userCountry != null) {
            params.put("country", userCountry);
        }
        if (userMcc != null) {
            params.put("mcc", userMcc);
        }

        ByteBlob r;
        switch ((r = request("GET", "services/" + serviceName, params, null)).length) {

        case HttpConnection.HTTP_OK:
            InputStream in = null;
            XmlElement root;
            if ((root = parseXml(in = r.openStream())) != null && "serviceQueryResponse".equals(root.getName())) {

                XmlElement tosUrl = root.findChild("tosUrl");
                XmlElement privacyUrl = null;
                XmlElement serviceUrl = null;
                XmlElement infoEl;
                if ((infoEl = root.findChild("extensions")) != null) {
                    privacyUrl = infoEl.findChild("privacyPolicyUrl");
                    serviceUrl = infoEl.findChild("serviceUrl");
                }

                String[] result = new String[3];
                if (tosUrl != null) {
                    result[0] = tosUrl.getText();
                }
                if (privacyUrl != null) {
                    result[1] = privacyUrl.getText();
                }
                if (serviceUrl != null) {
                    result[2] = serviceUrl.getText();
                }
                return result;
            } else {
                throw new IOException();
            }

        default:
            throw new ErrorCodeException2((byte) -99, readErrorMessage(r.openStream()), null);
        }
    }

    private String buildAuthHeader(String method, String uri, Hashtable payload, AuthToken token, long ts) {
        Hashtable params = buildOAuthParams(method, uri, payload, token, ts);

        StringBuffer headerBuf = new StringBuffer();
        headerBuf.append("OAuth realm=\"").append(realm).append("\"");

        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            headerBuf.append(", ").append(key).append("=\"").append(params.get(key)).append("\"");
        }

        return headerBuf.toString();
    }

    private synchronized Hashtable buildOAuthParams(String method, String uri, Hashtable payload,
            AuthToken token, long ts) {
        String signature;
        Hashtable params;
        params = new Hashtable();
        params.put("oauth_consumer_key", UrlCodec.encode(consumerKey));
        params.put("oauth_nonce", UrlCodec.encode(MiscUtil.randomToken()));
        AuthToken token2;
        String secret = null;
        if (token != null) {
            params.put("oauth_token", UrlCodec.encode((token2 = token).token));
            secret = token2.tokenSecret;
        }
        params.put("oauth_timestamp", UrlCodec.encode(timestamp(ts)));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_version", "1.0");

        signature = QueryBuilder.signatureBase(method, uri, params, payload);
        secret = UrlCodec.encode(consumerSecret) + "&"
                + ((token == null) ? "" : UrlCodec.encode(secret));

        String base = signature;
        String key = secret;

        HmacSigner hmac;
        Sha1Digest digest = new Sha1Digest();
        hmac = new HmacSigner(digest);
        byte[] mac = new byte[hmac.getMacSize()];
        byte[] message = base.getBytes();
        byte[] keyBytes = key.getBytes();
        hmac.init(new DataFormParser(keyBytes));
        hmac.update(message, 0, message.length);
        hmac.doFinal(mac, 0);

        params.put("oauth_signature", UrlCodec.encode(new String(MiscUtil.base64Encode(mac))));
        return params;
    }

    /** Makes a OAuth request. */
    private ByteBlob request(String method, String uri, Hashtable payload, AuthToken token) {
        return doRequest(method, uri, payload, token, true, false);
    }

    private ByteBlob doRequest(String method, String uri, Hashtable payload, AuthToken token, boolean allowRetry,
            boolean throwSkewError) {
        try {
            HttpConnection hc = null;
            InputStream in = null;
            OutputStream out = null;
            String the_method = method;
            long ts = currentAdjustedTime();
            try {
                String originalMethod = null;

                if (!method.equals("POST") && !method.equals("GET")) {
                    originalMethod = "POST";
                } else {
                    originalMethod = method;
                    method = null;
                }

                // Methods other than POST and GET are sent as POST with a rest-verb parameter.
                if (method != null) {
                    if (payload == null) {
                        payload = new Hashtable();
                    }
                    payload.put("rest-verb", method);
                }

                String url = baseUrl + uri;
                String authHeader = buildAuthHeader(originalMethod, url, payload, token, ts);

                String payloadString = null;
                if (payload != null && payload.size() > 0) {
                    payloadString = encodeForm(payload);
                    if (originalMethod.equals("GET")) {
                        url += "?" + payloadString;
                    }
                }

                hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                hc.setRequestMethod(originalMethod);
                hc.setRequestProperty("Authorization", authHeader);

                if (payloadString != null && !originalMethod.equals("GET")) {
                    byte[] postPayload = payloadString.getBytes("UTF-8");
                    hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    hc.setRequestProperty("Content-Length", Integer.toString(postPayload.length));
                    out = hc.openOutputStream();
                    out.write(postPayload);
                    out.flush();
                }

                int rc = hc.getResponseCode();

                // Set the clock skew clock estimate.
                syncClock(hc);

                byte[] rbody = IoUtils.readAll(in = hc.openInputStream());

                boolean retryNow = false;
                if (allowRetry && rc == HttpConnection.HTTP_UNAUTHORIZED && clockSkewKnown) {
                    long skew = Math.abs(clockSkew);
                    if (skew >= 60 * 1000) {
                        // Try re-run.
                        String m = readErrorMessage(new ByteArrayInputStream(rbody));
                        if (m != null && m.startsWith("notAuthorized")) {
                            retryNow = true;
                        }
                    }
                }

                if (retryNow) {
                    if (throwSkewError) {
                        throw new IllegalStateException("Clock skew error");
                    }
                    return doRequest(the_method, uri, payload, token, false, false);
                }

                return new ByteBlob(rc, rbody);

            } catch (SecurityException e) {
                throw new ErrorCodeException2((byte) -12, "SecurityException: " + e.getMessage(), null);
            } catch (CertificateException e) {
                throw new ErrorCodeException2((byte) -13, "CertificateException: " + e.getMessage(), null);
            } finally {
                IoUtils.closeInput(in);
                IoUtils.closeOutput(out);
                IoUtils.closeConnection(hc);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private synchronized void clearCredentials(boolean notify) {
        this.username = null;
        this.account = null;
        this.token = null;
    }

    private synchronized void setUsername(String username, boolean notify) {
        this.username = username;
    }

    private synchronized void clearToken(boolean notify) {
        this.token = null;
    }

    private synchronized void setToken(AuthToken token, boolean notify) {
        this.token = token;
    }

    private static final XmlElement parseXml(InputStream in) throws IOException {
        XmlBuilder builder = new XmlBuilder();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        XmlContentParser parser = new XmlContentParser(reader, builder);
        try {
            parser.parse();
        } catch (XmlParserException e) {
            throw new IOException(e.getMessage());
        }
        XmlElement e = builder.getRoot();
        return e;
    }

    private static final String readErrorMessage(InputStream in) throws IOException {
        XmlElement err;
        if ((err = parseXml(in)) != null && "error".equals(err.getName())) {
            String errorCode = err.getChildText("errorCode");
            String errorText = err.getChildText("errorText");
            if (errorText == null) {
                return errorCode;
            }
            return errorCode + ": " + errorText;
        } else {
            return null;
        }
    }

    private static final String[][] parseErrors(XmlElement error) {
        Vector list = error.getChildList();
        Vector vector = new Vector();
        int length = list.size();
        for (int i = 0; i < length; i++) {
            XmlElement item = (XmlElement) list.elementAt(i);
            if ("usernameReserved".equals(item.getName())) {
                String[] data;
                Vector values = item.getChildList();

                // Parse all.
                data = new String[values.size() + 1];
                data[0] = item.getName();
                for (int j = 0; j < data.length - 1; j++) {
                    data[j + 1] = ((XmlElement) values.elementAt(j)).getText();
                }
                vector.addElement(data);
            } else {
                vector.addElement(new String[] { item.getName(), item.getText() });
            }
        }
        String[][] array = new String[vector.size()][];
        vector.copyInto(array);
        return array;
    }

    private static final String buildTokenRequest(String uid, String password, String type, String value)
            throws IOException {
        if (type != null && !"path".equals(type) && !"service".equals(type)) {
            throw new IllegalArgumentException();
        }

        if ((type == null && value != null) || (type != null && value == null)) {
            throw new IllegalArgumentException();
        }

        StringBuffer b = startXml("tokenCreationRequest");

        String nonce = MiscUtil.randomBase64String(32, 64);
        String created = timestamp(currentAdjustedTime());

        String path = "/accounts/" + uid + "/" + password;
        byte[] sha1Password = path.getBytes("UTF-8");
        String digest;
        try {
            String encoded = new String(Base64EncoderStream.encode(MiscUtil.sha1(sha1Password)));
            byte[] bytes = (nonce + created + encoded).getBytes("UTF-8");
            digest = new String(Base64EncoderStream.encode(MiscUtil.sha1(bytes)));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        // Authentication
        openTag("digestAuth", b);
        addElement("username", uid, b);
        addElement("nonce", nonce, b);
        addElement("created", created, b);
        addElement("digest", digest, b);
        closeTag("digestAuth", b);

        // Scope
        if (type != null && value != null) {
            openTag("scope", b);
            openTag("resource", b);
            addElement("type", type, b);
            addElement("id", value, b);
            closeTag("resource", b);
            closeTag("scope", b);
        }

        elementToString("tokenCreationRequest", b);
        return b.toString();
    }

    private static final synchronized String timestamp(long time) {
        return Long.toString(time / 1000);
    }

    private static final synchronized long currentAdjustedTime() {
        long result = System.currentTimeMillis();
        if (clockSkewKnown) {
            result -= clockSkew;
        }
        return result;
    }

    private static final synchronized void syncClock(HttpConnection hc) {
        try {
            long ts = hc.getDate();
            long now = System.currentTimeMillis();
            clockSkew = now - ts;
            clockSkewKnown = true;
        } catch (Exception e) {
            // Keep the previous estimate.
        }
    }

    private static final StringBuffer startXml(String id) {
        StringBuffer b;
        b = new StringBuffer();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        b.append("<").append(id).append(" xmlns=\"http://account.nokia.com/schemas/rest/v1_0\">");
        return b;
    }

    private static final String elementToString(String element, StringBuffer b) {
        closeTag(element, b);
        return b.toString();
    }

    private static final void openTag(String element, StringBuffer b) {
        b.append("<").append(element).append(">");
    }

    private static final void closeTag(String element, StringBuffer b) {
        b.append("</").append(element).append(">");
    }

    private static final void addOptionalElement(String element, String value, StringBuffer b) {
        if (value != null) {
            addElement(element, value, b);
        }
    }

    private static final void addElement(String element, String value, StringBuffer b) {
        openTag(element, b);
        b.append(XmlElement.escape(value));
        closeTag(element, b);
    }

    private static final void addIntElement(String element, int value, StringBuffer b) {
        openTag(element, b);
        b.append(value);
        closeTag(element, b);
    }

    private static IOException toIOException(ByteBlob r) throws IOException {
        String s = readErrorMessage(r.openStream());
        return new IOException(s);
    }

    private static final String encodeForm(Hashtable param) {
        StringBuffer tmp = new StringBuffer();
        if (param != null) {
            Enumeration e = param.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) param.get(key);
                tmp.append(UrlCodec.encodeFormValue(key, true));
                tmp.append('=');
                tmp.append(UrlCodec.encodeFormValue(value, true));
                if (e.hasMoreElements()) {
                    tmp.append('&');
                }
            }
        }
        return tmp.toString();
    }

    /** Waits until the account file is open or the monitor stops. Must be called holding the file lock object. */
    private void awaitAccountFile() {
        while ((af == null) && running) {
            try {
                fileLock.wait(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // Retry if still open.
            }
        }
    }

    /**
     * Loads and parses the on-disk data.
     */
    private synchronized void loadAccount() {
        try {
            DataInputStream in;
            AuthToken token = null;
            String username = null;
            AccountInfo account = null;

            synchronized (fileLock) {
                in = null;
                try {
                    lockFile();
                    if ((in = af.openDataInputStream()).readBoolean()) {
                        token = new AuthToken(in);
                    }
                    if (in.readBoolean()) {
                        account = new AccountInfo(in);
                    }
                    short count;
                    if ((count = in.readShort()) >= 0) {
                        byte[] data = new byte[count];
                        in.read(data);
                        username = MiscUtil.decodeWithNoise(data);
                    }
                } finally {
                    try {
                        unlockFile();
                    } catch (Exception ioe) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ioe) {
                    }
                }
            }
            if (token != null && !token.equals(this.token)) {
                setToken(token, true);
            } else if (this.token != null && token == null) {
                clearToken(true);
            }
            if ((username != null && !username.equals(this.username)) || (username == null && this.username != null)) {
                setUsername(username, true);
            }
            this.account = account;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Takes the lock file that serializes access to the account file between processes. */
    private final void lockFile() {
        try {
            FileConnection l = null;
            try {
                l = (FileConnection) Connector.open(RES_FOLDER + LOCK_FILE_NAME);
                waitForLockRelease(l);

                while (!lockHeld) {
                    try {
                        l.create();
                        l.setHidden(true);
                        lockHeld = true;
                    } catch (IOException ioe) {
                        waitForLockRelease(l);
                    }
                }
            } finally {
                closeQuietly(l);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Releases the lock file if it is held.
     */
    private final void unlockFile() {
        FileConnection l = null;
        while (lockHeld) {
            try {
                l = (FileConnection) Connector.open(RES_FOLDER + LOCK_FILE_NAME);
                if (l.exists()) {
                    l.delete();
                }
                lockHeld = false;
            } catch (IOException ioe) {
            } finally {
                closeQuietly(l);
            }
        }
    }

    /** Waits until the lock file is gone; a lock file that stays unmodified too long is deleted. */
    private final void waitForLockRelease(FileConnection l) {
        long lastModified = l.lastModified();
        long waited = 0;
        while (l.exists()) {
            pause(LOCK_PULL_PERIOD);
            waited = waited + LOCK_PULL_PERIOD;
            if (l.exists() && (waited >= LOCK_WAIT_TIME_MS)) {
                long time = l.lastModified();
                if (time == lastModified) {
                    try {
                        l.delete();
                    } catch (IOException ioe) {
                    }
                }
                lastModified = time;
            }
        }
    }

    private static void closeQuietly(FileConnection l) {
        try {
            if (l != null) {
                l.close();
            }
        } catch (IOException ioe) {
        }
    }

    private void pause(long delay) {
        synchronized (stateLock) {
            try {
                stateLock.wait(delay);
            } catch (InterruptedException e) {
                // Ready to quit.
            }
        }
    }

    private void openAccountFile() {
        try {
            synchronized (fileLock) {
                if (af == null) {
                    af = (FileConnection) Connector.open(RES_FOLDER + ACCOUNT_FILE_NAME);
                    fileLock.notifyAll();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private final void refreshAccount() {
        long lastModified;
        synchronized (fileLock) {
            lastModified = af.lastModified();
        }
        if (lastModified == 0) {
            if (account != null || token != null || username != null) {
                clearCredentials(true);
            }
        } else if (lastModified != lastLoaded) {
            loadAccount();
            lastLoaded = lastModified;
        }
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                openAccountFile();
                while (running) {
                    refreshAccount();
                    pause(RETRY_DELAY_MS);
                }
            } catch (SecurityException se) {
                throw se;
            } catch (Exception e) {
                // Ignore and retry.
            } finally {
                unlockFile();
                synchronized (fileLock) {
                    if (af != null) {
                        closeQuietly(af);
                        af = null;
                    }
                }
            }
            if (running) {
                pause(RETRY_DELAY_MS);
            }
        }
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
