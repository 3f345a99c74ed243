/*
 * Holds the one signed-in account's settings in memory and in accounts.dat, and keeps them in step
 * with the record held by the account client that Registry creates. create builds the single
 * instance and runs load, which keeps the saved entry only if it belongs to the client's current
 * user and otherwise saves a fresh one. register, removeAccount and logout update the client
 * through short-lived connections that are stopped in finally blocks, and most methods that touch
 * the held account are synchronized on the instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class AccountStore {

    /**
     * Set by create and reset by clear; getInstance returns null outside that span.
     */
    private static AccountStore instance = null;
    private AccountSettings account = null;
    /**
     * Cached Class for AccountSettings, looked up on the first load and reused by later loads.
     */
    private static Class accountClass = null;

    /**
     * Create new instance
     * @return Account manager
     */
    public static final AccountStore create() {
        // A second create without an intervening clear throws IllegalStateException.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new AccountStore();
        instance.load();
        return instance;
    }

    /**
     * Get instance
     * @return Account manager
     */
    public static AccountStore getInstance() {
        return instance;
    }

    private AccountStore() {
    }

    /**
     * Clean up
     */
    public final synchronized void clear() {
        // Resetting the static instance lets create run again.
        this.account = null;
        instance = null;
    }

    /**
     * Get account
     * @return Account
     */
    public final synchronized AccountSettings getAccount() {
        return this.account;
    }

    /**
     * Copy account
     * @return Account
     */
    public final synchronized AccountSettings copyAccount() {
        if (this.account == null) {
            return null;
        }
        // The caller gets a new AccountSettings filled by copyFrom, not the object getAccount
        // returns.
        AccountSettings result = new AccountSettings();
        result.copyFrom(this.account);
        return result;
    }

    /**
     * Set account settings
     * @param account Account
     */
    public final synchronized void setAccount(AccountSettings account) {
        // Copies into the held object instead of replacing it, so earlier getAccount references
        // see the change; an account must be loaded, and nothing reaches disk until persist.
        this.account.copyFrom(account);
    }

    /**
     * Load account
     */
    public final synchronized void load() {
        AccountManager accountManager = null;
        try {
            accountManager = Registry.createAccountClient(null);
            AccountInfo accountInfo = accountManager.getAccount();
            // If the client has no record, the held account stays as it was and nothing is
            // written.
            if (accountInfo != null) {
                String username = accountInfo.username;
                AccountSettings account = null;
                Vector accounts = new Vector();
                // The saved file counts only if it loads and holds exactly one entry, which is the
                // shape persist writes.
                if (FileStore.loadVector(IoUtils.defaultPrefix, "accounts.dat", accounts, accountClass == null ? (accountClass = loadClass("unnamed.AccountSettings")) : accountClass)
                        && accounts.size() == 1) {
                    account = (AccountSettings) accounts.firstElement();
                }
                // The saved entry is kept only when its global id equals the client's username,
                // ignoring case; otherwise a new account for that name replaces it and is saved,
                // so the next load matches.
                if (account != null && username.equalsIgnoreCase(account.getGlobalId())) {
                    this.account = account;
                } else {
                    AccountSettings newAccount = new AccountSettings(new Contact2(1073741823L, username, null, null, 8, null, null, null, false));
                    this.account = newAccount;
                    persist();
                }
            }
        }
        catch (IOException e) {
        }
        finally {
            // The client is stopped on every path, including after an IOException, which load
            // swallows.
            if (accountManager != null) {
                accountManager.stop();
            }        
        }
    }

    /**
     * Register account
     * @param username Username
     * @param password Password
     * @param server Server
     * @param savePassword Save password
     * @return Registration success
     */
    public final synchronized boolean register(String username, String password, String server, boolean savePassword) {
        // A different user, or none loaded, wipes every local file before a new account is built.
        if (this.account == null || !username.equalsIgnoreCase(this.account.getGlobalId())) {
            deleteFiles();
            AccountSettings newAccount = new AccountSettings(new Contact2(1073741823L, username, null, null, 8, null, null, null, false));
            newAccount.setUserName(server);
            this.account = newAccount;
            newAccount.setUserName(server);
        }
        // The account is saved to disk only after the client accepts the name and password; a
        // client failure returns false without persisting.
        if (storeAccount(this.account.getGlobalId(), password, savePassword)) {
            return persist();
        } else {
            return false;
        }
    }

    /**
     * Store the current account with an empty password
     * @param username Username
     * @return Success
     */
    public final boolean removeAccount(String username) {
        // Sends a null password with savePassword true for the loaded account's global id; an
        // account must be loaded.
        return storeAccount(this.account.getGlobalId(), null, true);
    }

    /**
     * Persist settings
     * @return Success
     */
    public final synchronized boolean persist() {
        Vector accounts = new Vector();
        accounts.addElement(this.account);
        if (!FileStore.saveVector(IoUtils.defaultPrefix, "accounts.dat", accounts)) {
            return false;
        }
        return true;
    }

    /**
     * Logout
     */
    public final void logout() {
        // The held account is dropped first, then every entry under IoUtils.defaultPrefix, the
        // prefix persist passes to FileStore.
        this.account = null;
        // Delete all local files
        deleteFiles();
        LocationStore.clearLocations();
        // Remove the stored account
        AccountManager accountManager = null;
        try {
            accountManager = Registry.createAccountClient(null);
            accountManager.removeAccount();
        }
        catch (IOException e) {
        }
        finally {
            if (accountManager != null) {
                accountManager.stop();
            }        
        }
    }

    /**
     * Delete local files
     */
    private static void deleteFiles() {
        FileConnection directoryConnection = null;
        try {
            directoryConnection = (FileConnection) Connector.open(IoUtils.defaultPrefix, Connector.READ_WRITE);
            Enumeration list = directoryConnection.list();
            String name;
            FileConnection fc;
            while (list.hasMoreElements()) {
                name = (String) list.nextElement();
                fc = (FileConnection) Connector.open(new StringBuffer().append(directoryConnection.getURL()).append(name).toString(), Connector.READ_WRITE);
                // A failure on one entry is ignored so the remaining entries are still tried, and
                // each connection is closed in finally.
                try {
                    fc.delete();
                }
                catch (Exception e) {
                }
                finally {
                    IoUtils.closeConnection(fc);
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            IoUtils.closeConnection(directoryConnection);
        }
    }

    /**
     * Store account
     * @param username Username
     * @param password Password
     * @param savePassword Saves password
     * @return Success
     */
    private static boolean storeAccount(String username, String password, boolean savePassword) {
        AccountManager accountManager = null;
        try {
            accountManager = Registry.createAccountClient(null);
            
            AccountInfo accountInfo = accountManager.getAccount();
            if (accountInfo != null) {
                // This name match is case-sensitive, unlike the one in load: a stored 'Bob'
                // checked against 'bob' removes the client's record and creates a new one.
                if (!username.equals(accountInfo.username)) {
                    accountManager.removeAccount();
                    accountManager.createAccount(username);
                }
            } else {
                accountManager.createAccount(username);
            }
            
            if (savePassword) {
                accountManager.setPassword(password);
            }
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (accountManager != null) {
                accountManager.stop();
            }        
        }
        return true;
    }

    /**
     * Load class
     * @param name Name
     * @return Class
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException node) {
            // Turning the checked exception into an Error lets it pass through load's IOException
            // handler.
            throw new NoClassDefFoundError(node.getMessage());
        }
    }
    
}
