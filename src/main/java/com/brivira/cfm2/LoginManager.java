package com.brivira.cfm2;

import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The LoginManager is a singleton class that logs into the module. Credentials
 * are looked up, in this order, in a resource named HsmCredentials.properties
 * on the classpath, in the System properties and in the environment variables.
 * In each place the keys are HSM_PARTITION, HSM_USER and HSM_PASSWORD:
 * 
 *     HSM_PARTITION=blah HSM_USER=blah HSM_PASSWORD=blah
 * 
 * getInstance() returns the singleton LoginManager object. getInstanceWithLogin()
 * also logs in with the looked-up credentials when there is no session yet.
 * 
 * If an application needs to specify the credentials at runtime, then they can
 * be passed with login().
 */
public class LoginManager
{
    /**
     * Logger name is the plain string "LoginManager", so log configuration must match that name
     * rather than the class's full name.
     */
    private final static Logger logger = LogManager.getLogger( "LoginManager" );
    
    public enum CredentialSource
    {
        CS_INVALID,
        CS_PROPERTY_FILE,
        CS_SYSTEM_PROPERTIES,
        CS_ENVIRONMENT_VARIABLES,
        CS_MANUAL
    };
    
    /**
     * Volatile makes the double-checked locking in getInstance safe: without it another thread
     * could see a partly built instance.
     */
    private static volatile LoginManager theInstance;

    public static final LoginManager getInstance()
    {
        // Unlocked first check keeps the common path cheap; the second check under the lock stops
        // two threads from both creating an instance.
        if ( null == theInstance )
        {
            synchronized( LoginManager.class )
            {
                if ( null == theInstance ){ theInstance = new LoginManager(); }
            }
        }
        return theInstance;
    }
    
    static final LoginManager getInstanceWithLogin() throws CFM2Exception
    {
        LoginManager lm = null;
        synchronized( LoginManager.class )
        {
            lm = LoginManager.getInstance();
            {
                // After a manual login is dropped by a disconnect, no automatic login is tried;
                // the stored disconnect status is raised instead, so the caller must log in again
                // explicitly.
                if ( lastCredentialsSource == CredentialSource.CS_MANUAL &&
                    disconnected ) {
                        throw new CFM2Exception(disconnectedStatus,
                                                "getInstanceWithLogin");
                } else if (lastCredentialsSource != CredentialSource.CS_MANUAL) {

                    if ( !lm.isLoggedIn() )
                    {
                        try { lm.login(); }
                        catch (IllegalArgumentException e)
                        {
                            throw new CFM2Exception(
                                Util.LOGIN_RET_NO_CREDENTIALS_FOUND,
                                MessageUtil.getError("CREDENTIALS_NOT_FOUND")
                            );
                        }
                    }
                }
            }
        }
        return lm;
    }

    private LoginManager()
    {
        // NOP
    }
    
    /**
     * Sources are tried in order: properties resource, then System properties, then environment;
     * the first complete set wins.
     */
    public synchronized void login()
            throws IllegalArgumentException, CFM2Exception
    {
        // Setup Defaults
        String partition =     null;
        String user =          null;
        String pwd =           null;
        CredentialSource credentialSource = CredentialSource.CS_INVALID;
        
        logger.info("Looking for credentials in HsmCredentials.properties");
        Properties props = null;
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("HsmCredentials.properties");
        // Step 1: Try Properties File
        try {
        	// A missing resource gives a null stream and falls through to System properties; a
        	// load failure leaves props empty and does the same.
        	if (is != null) {
        		try {
        			props = new Properties();
        			props.load(is);
        		} catch (IOException e) {
        			logger.info("HsmCredentials.properties not found in CLASSPATH");
        		}
        	}
        	// The file counts as a source only when all three keys are present; empty values are
        	// still taken here and then rejected by the check below.
        	if ((props != null) && props.containsKey(HSM_PARTITION) && props.containsKey(HSM_USER) && props.containsKey(HSM_PASSWORD)) {
        		partition =     props.getProperty(HSM_PARTITION);
        		user =          props.getProperty(HSM_USER);
        		pwd =           props.getProperty(HSM_PASSWORD);
        		credentialSource = CredentialSource.CS_PROPERTY_FILE;
        	}  else {
        		// Step 2 : Look for System.properties
        		logger.info("Looking for credentials in System.properties");
        		partition =    System.getProperty(HSM_PARTITION);
        		user =         System.getProperty(HSM_USER);
        		pwd =          System.getProperty(HSM_PASSWORD);
                if ( goodCredentials( user, pwd, partition ) )
                {
                    credentialSource = CredentialSource.CS_SYSTEM_PROPERTIES;
                }
                else
                {
                    // Step 3: Look for Environment variables
                    logger.info("Looking for credentials in System.env");
                    partition =    System.getenv(HSM_PARTITION);
                    user =         System.getenv(HSM_USER);
                    pwd =          System.getenv(HSM_PASSWORD);
                    // The environment is marked as the source even if its values are incomplete;
                    // the final check below throws in that case.
                    credentialSource = CredentialSource.CS_ENVIRONMENT_VARIABLES;
                }
            }

            if ( goodCredentials( user, pwd, partition ) )
            {
                setPartition(partition);
            }
        } finally {
        	// The stream is closed in finally so it is released even when a lookup step throws.
        	if (is != null) {
        		try { is.close(); } catch (IOException e ) { logger.catching( e ); }
        	}
        }
        
        if ( !goodCredentials( user, pwd, partition ) )
        {
            throw new IllegalArgumentException(MessageUtil.getError("CREDENTIALS_NOT_FOUND"));
        }
        
        login( partition, user, pwd, credentialSource );
    }

    /**
     * All three values must be non-null and non-empty; whitespace alone passes.
     */
    private boolean goodCredentials( String user, String password, String partition )
    {
        return partition != null && !partition.isEmpty() &&
            user != null && !user.isEmpty() &&
            password != null && !password.isEmpty();
    }

    /**
     * Perform client login using passed in parameters
     * @param partition     Partition
     * @param user          User name
     * @param password      User password
     * @throws CFM2Exception
     */
    public void login( String partition, String user, String password )
            throws CFM2Exception
    {
        // Locks on the class, the same monitor used by logout and the getters, so login and logout
        // never interleave.
        synchronized( LoginManager.class )
        {
            if( !goodCredentials( user, password, partition ) )
            {
                logger.error( "Invalid credentials are passed" );
                throw new CFM2Exception( Util.LOGIN_RET_USER_CREDS_INVALID,
                            "Invalid Credentials are passed" );
            }

            login(partition, user, password, CredentialSource.CS_MANUAL);
        }
    }
    
    private void login( String partition, String user, String password, CredentialSource c )
            throws CFM2Exception
    {
        synchronized( LoginManager.class )
        {
            int[] appid = new int[1];
            int[] sessionid = new int[1];
            appid[0] = 0;
            sessionid[0] = 0;
    
            // An existing session is logged out before the native call, so neither a new nor a
            // failed attempt leaves a stale session behind.
            logout_api(true);
    
            int retcode = login( partition, user, password, appid, sessionid );
    
            try {
                // The HSM return code is turned into an exception here; a zero code falls through
                // to the id checks.
                Util.handleCfm2Failure( null, retcode, "login" );
            } catch ( CFM2Exception e ) {
                // This one status is reported to callers under a different code.
                if ( e.getStatus() == Util.RET_CLUSTER_OPERATION_FAIL ) {
                    /*
                     * Report this status under a different error code
                     */
                    throw new CFM2Exception(
                        Util.LOGIN_RET_CLUSTER_OPERATION_FAIL,
                        e.getMessage()
                    );
                } else  {
                    throw e;
                }
            }
    
            // Success needs both ids non-zero; a zero return code with a zero id still ends in
            // "login failed".
            if ( appid[0] != 0 && sessionid[0] != 0 )
            {
                this.appid = appid[0];
                this.sessionid = sessionid[0];
                this.id++;
                LoginManager.partition = partition;
                setLoggedIn( true );
                LoginManager.credentialSource = c;
                
                // A successful login clears the disconnect flag, so getInstanceWithLogin works
                // again after a manual re-login.
                disconnected = false;
                
                return;
            }
            throw new RuntimeException( "login failed" );
        }
    }

    /**
     * Confirm that the current logged in session is valid
     * @param session
     * @return true; an invalid session is reported as CFM2Exception
     * @throws CFM2Exception
     */
    @SuppressWarnings("unused")
	private boolean isValidSession( int session ) throws CFM2Exception
    {
        // Any failure status throws from handleCfm2Failure, which is why this only ever returns
        // true.
        int r = validSession( session );
        Util.handleCfm2Failure( LoginManager.getInstance(), r , "validSession" );
        return true;
    }

    @SuppressWarnings("unused")
    /*
     * Return the status code of the session check
     */
    private native int validSession( int session );
    
    /**
     * Return true if calling application currently has a session on the HSM
     * @return
     */
    public boolean isLoggedIn() { return loggedIn; }

    public void logout() throws CFM2Exception
    {
        int retcode = 0;
        // True means the HSM session is closed too, not just the local state.
        retcode = logout_api(true);
        if ( retcode != 0 )
        {
            throw new CFM2Exception( retcode, "logout" );
        }
    }
    
    private int logout_api(boolean logoutRemote) {
        int retcode = 0;
        synchronized( LoginManager.class )
        {
            // A zero appid means there is no session, so repeated logouts do nothing and return 0.
            if ( appid != 0 )
            {
            	if (logoutRemote) {
            		retcode =  logout(appid, sessionid);
            	}
                appid = 0;
                sessionid = 0;
                setLoggedIn( false );
                // The source is saved before being reset; getInstanceWithLogin uses it to decide
                // whether automatic login is allowed.
                lastCredentialsSource = credentialSource;
                credentialSource = CredentialSource.CS_INVALID;
            }
        }
        return retcode;
    }
    
	@Deprecated()
    public static void uninitialize(LoginManager lm, int status, boolean disconnectedFlag) {
    	synchronized( LoginManager.class ) {
    		// Only the current singleton is torn down; a stale instance being finalized leaves a
    		// newer singleton alone.
    		if (lm != null && lm == theInstance) {
    			lm.logout_api(true);
    			// Clearing the instance makes the next getInstance create a fresh object with zero
    			// session ids.
    			theInstance = null;
                disconnected = disconnectedFlag;
                disconnectedStatus = status;
    		}
    	}
    }
    @Override
    protected void finalize() {
    	uninitialize(this, 0, false);
    }

    @Deprecated()
    public void loadNative() {
    	BindingLoader.loadNative();
    }

    /**
     * Return the credentials source used to successfully log into the HSM.
     * If none, then CS_INVALID will be returned
     * @return
     */
    public static CredentialSource getCredentialSource(){ 
    	synchronized( LoginManager.class )
        {
    		return credentialSource;
    		
        }
    }
    //
    // Natives Section
    //
    private native int login(String partition, String user, String password, int[] appid, int[] sessionid);
    private native int logout(int appid, int sessionid);
    
    public int getAppid()
    {
    	synchronized( LoginManager.class )
        {
        	return appid;
        }
    }

    public int getSessionid()
    {
    	synchronized( LoginManager.class )
        {
        	return sessionid;
        }
    }
    
    /**
     * Login instance id: changes on every successful login and stays the same while it lasts.
     */
    public long getId()
    {
        synchronized( LoginManager.class )
        {
            return id;
        }
    }

    private int appid;
    private int sessionid;
    private long id;
    
    /**
     * Partition, login flag, source and disconnect state are static while appid and sessionid
     * belong to the instance, so all of them are valid only for the current singleton.
     */
    private static String partition;
    private static boolean loggedIn = false;
    
    private static boolean disconnected = false;
    private static int disconnectedStatus = 0;

    private static CredentialSource credentialSource =
        CredentialSource.CS_INVALID;
    private static CredentialSource lastCredentialsSource =
        CredentialSource.CS_INVALID;
    /*
     * the logged in partition can be shown by a client app
     * but not changed
     */
    public String getPartitionName() {
    	return partition;
    }
    
    private static void setPartition(String partition) {
   		LoginManager.partition = partition;
    }
    
    private static void setLoggedIn(boolean loggedIn) {
    	LoginManager.loggedIn = loggedIn;
    }
    
    /*
     * these strings define the credential sets that can automatically
     * be used to log in to the HSM
     */
    private static final String HSM_PARTITION =         "HSM_PARTITION";
    private static final String HSM_USER =              "HSM_USER";
    private static final String HSM_PASSWORD =          "HSM_PASSWORD";
}
