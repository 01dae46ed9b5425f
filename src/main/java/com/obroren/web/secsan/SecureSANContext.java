/*
 * Keeps the client-side security state for one switch URL: it fetches the switch's security
 * information page, encodes user credentials, sends them to the authentication page and records
 * the result, and can send a logout. Public methods delegate to the m_ methods, and every network
 * exchange goes through m_doCommunication, which turns a null, non-200 or license-lost reply into
 * an exception. Context fields (security flags, realm, resource, version, random value) are
 * guarded by CTX_UPDATE_LOCK, and authentication fields (token, user, role, error code, info map)
 * by AUTH_UPDATE_LOCK. A caller normally refreshes the context before verifying credentials;
 * verifyAuthen(String[]) does this itself when no random value is held, and m_isChallengeResponse
 * refreshes it when a challenge reports a session-level error or a changed scheme or realm.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SecureSANContext
{
	/**
	 * Error codes as the switch reports them once one leading character is removed.
	 */
	private static final int ERR_NONE              =0;
	private static final int ERR_INVALID_REQUEST   =1;
	private static final int ERR_MISSING_AUTHEN    =2;
	private static final int ERR_INVALID_ENCRYPT   =3;
	private static final int ERR_INVALID_USER 	   =4;
	private static final int ERR_INVALID_ACL	   =5;
	private static final int ERR_INVALID_SESSION   =6;
	private static final int ERR_INVALID_AUTHTYPE  =7;
	private static final int ERR_INVALID_PWD       =8;
	private static final int ERR_INVALID_RANDOM    =9;
	private static final int ERR_INVALID_FORMAT    =10;
	private static final int ERR_NOT_AUTHEN        =11;
	private static final int ERR_NO_RADIUS_SERVER  =12;
	private static final int ERR_SESSION_EXCEEDED  =13;
	private static final int ERR_INVALID_SESSION_IP=14;
	private static final int ERR_PWD_EXPIRED       =15;
	private static final int ERR_ACCOUNT_LOCKOUT   =16;
	private static final int ERR_PWS_PROMPTCHG     =17;
	/**
	 * Set locally by m_verifyAuthen when the switch authenticates the user but the session is not
	 * authorized for the requested page; ERR_MSGS has no entry for it.
	 */
	private static final int ERR_INVALID_AUTHORIZATION = 31;
	
	private static final int MAX_ERROR             =32;
	
	/**
	 * Messages are ordered by code, so the entry at index n describes code n for n from 0 to 17.
	 */
	private static final String ERR_MSGS[]=new String[]{"No Error",
														"Invalid request",
														"Missing authentication",
														"Invalid encryption data",
														"Invalid user",
														"Invalid access control level",
														"Invalid session",
														"Invalid authentication type",
														"Invalid password",
														"Invalid session random",														
														"Invalid format",
														"Not authenticated",
														"RADIUS server connection failed",
														"Session is exceeded.",
														"Session accesses from invalid IP.",
														"Password expired.",
														"Account is locked out.",
														"Password needs to be changed"
														};
	// Custom authentication info names
	private static final String	AUTHENINFO_DaysToPwdExpiration="DaysToPwdExpiration";
	
	// Authentication types
	private static final int AUTHEN_CUSTOM_BASIC    =0;
	private static final int AUTHEN_CUSTOM_RSA      =1;
	/**
	 * Scheme names indexed by the AUTHEN_ constants; getAuthorizationData prefixes the token with
	 * AUTHEN_TYPES[authenType], and m_guessAuthType maps a challenge scheme back to an index.
	 */
	private static final String AUTHEN_TYPES[]=new String[] {"Custom_Basic", "Custom_RSA"};
	
	//
	// Pages
	//
	// Security information page
	private static final String SECINFO_BEGIN       ="--BEGIN SECINFO";
	/**
	 * The security information reply is read only between these two markers, as key=value entries
	 * keyed by the names that follow.
	 */
	private static final String SECINFO_END        ="--END SECINFO";
	private static final String	SWITCH_TYPE         ="switchType";
	private static final String SECURE_ENABLED      ="SECURITY";
	// For dual CP switch
	private static final String PRIMARY_FCS         ="primaryFCS";
	// Command line realm
	private static final String REALM_CMD           ="REALM";
	private static final String RESOURCE_NAME       ="resource";
	// Random number used to encode the credential
	private static final String RANDOM			    ="RANDOM";
	private static final String UPFRONTLOGIN        ="hasUpfrontLogin";
	private static final String AUTH_METHOD         = "AUTHMETHOD";
	private static final String AUTH_VERSION        = "AUTHVERSION";
	/*
	 * Authentication information
	 */
	private static final String AUTHEN_BEGIN   ="--BEGIN AUTHENTICATE";
	/**
	 * Markers framing the key=value block of the authentication reply, parsed in m_verifyAuthen.
	 */
	private static final String AUTHEN_END     ="--END AUTHENTICATE";
	
	// authenticated
	private static final String AUTHENTICATED  ="authenticated";	
	// isAuthorized
	private static final String AUTHORIZED     ="isAuthorized";
	// username
	private static final String AUTHEN_USER    ="username";	
	// user role
	private static final String AUTHEN_ROLE    ="userrole";	
	// days to password expiration
	private static final String AUTHEN_PWD_DAYSTOEXPIRED  ="daysToPwdExpiration";	
	// errCode=<errCode>
	private static final String ERROR_CODE     ="errCode";	
	// authType=<type>
	private static final String AUTHTYPE       ="authType";
	
	/*
	 * Logout page
	 */
	private static final String LOGOUT_BEGIN = "--BEGIN LOGOUT";
	private static final String LOGOUT_END   = "--END LOGOUT";
	private static final String LOGOUT       = "logout";
	/*
	 * Certificate page
	 */
	private static final String SWITCHCERT_BEGIN = "--BEGIN SWITCHCERT";
	private static final String SWITCHCERT_END   = "--END SWITCHCERT";	
	private static final String CERTIFICATE      = "certificate";
		
	/*
	 * pages
	 */	
	private static final String SECINFO_PAGE   = "SecInfo.html";
	private static final String AUTHEN_PAGE    = "Authenticate.html";	
	/**
	 * The page to get switch certificate
	 */	
	private static final String SWITCHCERT_PAGE = "SwitchCert.html";	
	/*
	 * logout page
	 */
	private static final String LOGOUT_PAGE = "Logout.html";

	// Communication type
	private static final int COMM_PLAIN=0;
	private static final int COMM_RETRY=1;
	private static final String SPACE=" ";
	private static final String EQUAL="=";
	
	// Request
	private static final String AUTHENTICATE_HEADER_KEY ="WWW-Authenticate";
	/**
	 * ORIGINAL_PAGE_KEY is both the system property read in m_verifyAuthen and the query parameter
	 * name sent with the authentication request.
	 */
	private static final String AUTHORIZE_HEADER_KEY    ="Authorization";
	private static final String ORIGINAL_PAGE_KEY  ="page";
	// Response
	private static final String AUTHERR_HEADER_KEY="AuthError";
	/**
	 * Challenge headers read by m_isChallengeResponse: AuthError carries the error code after one
	 * leading character, and LastPass is compared with the current token.
	 */
	private static final String LASTPASS_HEADER_KEY="LastPass";
	
	private final String YES_OPT="yes";
	private final String NO_OPT="no";
	private final String ON_OPT="ON";
	private final String OFF_OPT="OFF";
	private final String UNKNOWN="Unknown";	
	
	// Communication variables
	private int commType=COMM_RETRY;
	private boolean mutualAuth=true; 
	
	// Context variables
	private boolean securityEnabled=false;
	private boolean primaryFCS=false;
	private boolean upfrontLogin=false;
	
	// Obtained before login, even in upfront login
	private String resourceName; 
	
	private int switchType;
	private String realmCmd;	
	/**
	 * Value mixed into encoded credentials; it comes from the security information for versions
	 * other than 3, from the Identifier entry of a successful authentication for version 3, and is
	 * cleared after verifyAuthen(String[]) succeeds.
	 */
	private String randomNumber;
	
	/**
	 * Set from the security information, or 0 when that value is missing or not numeric; versions
	 * 1 and 3 make verifyAuthen(String[]) store a token carrying only the user name, and version 3
	 * encodes credentials without a random value.
	 */
	private int authenVersion=0;
	/**
	 * Reset to AUTHEN_CUSTOM_BASIC on each context update and not assigned anywhere else, so
	 * credential encoding takes the basic branch.
	 */
	private int authenType=AUTHEN_CUSTOM_BASIC;
	
	// Authentication variables
	private String authenToken;
	private String authenUser;
	private String authenRole;	
	private boolean authenticated;
	private boolean authorized;
	/**
	 * Holds the switch's code after a failed verification, ERR_NONE or ERR_INVALID_AUTHORIZATION
	 * after a successful one, and ERR_INVALID_SESSION after logout or invalidation.
	 */
	private int errCode;
	// Authentication information
	private final Map authenInfoMap=new HashMap();

	/**
	 * Cached after the first successful certificate fetch in m_getPublicKey.
	 */
	private PublicKey pubkey;
		
	// Switch URL
	private URL peerUrl;
	
	// Concurrency
	private boolean isDoingVerify=false;
	/**
	 * CTX_UPDATE_LOCK guards context fields, AUTH_UPDATE_LOCK guards authentication fields, and
	 * VERIFY_LOCK guards isDoingVerify for the whole verification.
	 */
	private final String CTX_UPDATE_LOCK="ctx update lock";
	private final String AUTH_UPDATE_LOCK="auth update lock";
	private final String VERIFY_LOCK="verify lock";		
	
	/*
	 * Instance of context
	 */
	public static SecureSANContext getInstance(URL url)
	{		
		// Each call builds a separate context for the given URL; the constructor makes no network
		// call, so the context is first fetched by updateContext or verifyAuthen.
		return new SecureSANContext(url);
	}
	
	/*
	 * Update context 
	 */
	public void updateContext()
		throws IOException, SecureSANException
	{	
		synchronized(CTX_UPDATE_LOCK)
		{
			// Callers of m_updateContext hold CTX_UPDATE_LOCK, so readers using the context
			// getters wait until the whole update has finished.
			m_updateContext();
		}
	}	
	
	// Security is enabled on Switch level
	public boolean isSecurityEnabled()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return securityEnabled;
		}
	}	
	public boolean isPrimaryFCS()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return primaryFCS;
		}
	}			
	// if the switch has upfront login
	public boolean isUpfrontLogin()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return upfrontLogin;
		}
	}
	public String getRealm()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return realmCmd;
		}
	}
	public String getResource()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return resourceName;
		}
	}	
	public int getAuthType()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return authenType;
		}
	}
	
	public int getAuthVersion()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return authenVersion;
		}
	}
		
	public int getSwitchType()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
			return switchType;
		}
	}

	public int getCommunicationType()
	{
		synchronized(CTX_UPDATE_LOCK)
		{
		    return commType;
		} 
	}
	public void setCommunicationType(int type)
	{		
		synchronized(CTX_UPDATE_LOCK)
		{
		    // Only the two known modes are accepted; anything else leaves the current mode
		    // unchanged.
		    if (type!= COMM_PLAIN && type!=COMM_RETRY)
		    {
		        throw(new IllegalArgumentException("Invalid communication type: " + type));        
		    }
			commType=type;	
		}
	}
    
    public String getAuthorizationHeader()
    {
        return AUTHORIZE_HEADER_KEY;
    }
	
    private String getOriginalPageHeader()
    {
        return ORIGINAL_PAGE_KEY;
    }
	
	public String getAuthorizationData(String token)	
	{
		// Builds the header value as scheme, space, token; with the basic type and token abc it
		// yields "Custom_Basic abc".
		return AUTHEN_TYPES[authenType] + " " + token;
	}

	public boolean isChallengeResponse(int status, Hashtable headers)
	{
		return m_isChallengeResponse(status, headers);
	}
	
	
    public String encodeCredential(String[] credential)
    	throws IOException, SecureSANException
    {
        return m_encodeCredential(credential);
    }
	
	
	public String encodeCredential(String[] credential, String random)
		throws IOException, SecureSANException
	{		
		return m_encodeCredential(credential, random);	
	}
    
	public void initAuthen(String authen)
	{
		try
		{
			// Verifies an already encoded token; failures are only traced, so the caller reads the
			// outcome through isAuthenticated and getErrorCode.
			verifyAuthen(authen);			
		}
		catch(Exception e)
		{
			Debug.printTrace(e);
		}
	}
	public void invalidAuthen()
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			// Only a live session is cleared, so the error code of an earlier failed verification
			// is kept; authenInfoMap is left as is.
			if (authenticated)
			{
				authenticated=false;
				authenToken=null;
				authenUser=null;
				authenRole=null;	
				errCode=ERR_INVALID_SESSION;
			}
		}
	}
	public boolean isAuthenticated()
	{		
		synchronized(AUTH_UPDATE_LOCK)
		{
			return authenticated;
		}
	}
	public String getAuthenToken()
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			return authenToken;
		}
	}
	public int getErrorCode()
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			return errCode;
		}
	}
	public String getAuthenInfo(String name)
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			return (String)authenInfoMap.get(name);
		}
	}
	public String getAuthenUser()
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			return authenUser;
		}
	}
	public String getAuthenRole()
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			return authenRole;
		}
	}
	/*
	 * Logout function - logout
	 */
	public void logout()
		throws IOException, SecureSANException
	{
		m_logout();
	}
	
	/*
	 * Authentication function - verifyAuthen
	 */	
	/*
	 * Verify without page, which encodes the random number using given credential
	 * by the current session
	 */
	public void verifyAuthen(String[] credential)
		throws IOException, SecureSANException
	{
		// Versions other than 3 cannot encode the credential without a random value, so the
		// context is fetched first.
		if (randomNumber==null)
		{
			synchronized(CTX_UPDATE_LOCK)
			{
				m_updateContext();
			}
		}
		String encAuthen=null;
		// Version 3 encodes user and password only; other versions add the random value, e.g. user
		// admin, password pw and random r1 are encoded as admin:pw:r1.
		if (authenVersion==3)
		{
			encAuthen=encodeCredential(credential);
		}
		else
		{
			encAuthen=encodeCredential(credential, randomNumber);
		}
		verifyAuthen(encAuthen);
		if (isAuthenticated())
		{								
			// For versions 1 and 3 the token stored by m_verifyAuthen is replaced by one encoded
			// from the user name, a placeholder password and the current random value, which for
			// version 3 is the Identifier from the reply.
			if (authenVersion==1 || authenVersion==3)	
			{
				synchronized(AUTH_UPDATE_LOCK)
				{
					// Keep the user name in the token with a placeholder password
					String info[]=new String[2];
					info[0] = credential[0];
					info[1] = "xxx";
					authenToken=encodeCredential(info, randomNumber);					
				}
			}
			// The random value is single-use; clearing it makes the next credential verification
			// fetch a fresh context.
			randomNumber=null;
			return;
		}
		int err=0;
		// Up to two more attempts follow, each only while the last error code is one that
		// m_needUpdateContext treats as stale context, so at most three verifications happen in
		// total.
		while (err<2)
		{
			if (!m_needUpdateContext(getErrorCode()))
			{
				// no need retry for non-session info error
				return;
			}
			// The check above has already returned for every other error, so this branch always
			// refreshes the context before re-encoding.
			if (randomNumber==null || m_needUpdateContext(getErrorCode()))
			{
				synchronized(CTX_UPDATE_LOCK)
				{
					m_updateContext();
				}
			}
				
			// Encode the authentication according to random (none for version 3)
			// from previous response to verify the session
			encAuthen=authenVersion==3 ? encodeCredential(credential) : encodeCredential(credential, randomNumber);
			verifyAuthen(encAuthen);
			
			if (isAuthenticated())
			{
				if (authenVersion==1 || authenVersion==3)	
				{
					synchronized(AUTH_UPDATE_LOCK)
					{
						String info[]=new String[2];
						info[0] = credential[0];
						info[1] = "xxx";
						authenToken=encodeCredential(info, randomNumber);
					}
				}
				randomNumber=null;
				return;
			}
			else
			{
				err++;
			}
		}
	}
	
	/*
	 * Main verify function
	 */
	public void verifyAuthen(String token)
		throws IOException, SecureSANException
	{
		m_verifyAuthen(token);
	}

	/*
	 *  doCommunication
	 */	 
	public Response doCommunication(Request request)
		throws IOException, SecureSANException
	{
		return m_doCommunication(request);
	}	
	
	/*
	 * Constructor
	 */
	private SecureSANContext(URL url)
	{
		// Any failure during setup is reported as IllegalArgumentException carrying the cause's
		// message.
		try
		{	
			peerUrl=url;			
			m_initContext();
		}
		catch(Exception e)
		{
			System.err.println("Can not initiate login process");
			e.printStackTrace();
			throw(new IllegalArgumentException(e.getMessage()));
		}		
	}
	
	private void m_initContext()
		throws IOException, SecureSANException
	{				
	}		
	/**
	 * Returns COMM_RETRY whatever type is passed.
	 */
	private int m_guessCommunicationType(int type)
	{		
		return COMM_RETRY;
	}
	/**
	 * Maps a scheme name to an AUTHEN_TYPES index: null gives -1, an exact match with the current
	 * type returns the current index, otherwise the first entry that SecureSANUtil.match accepts
	 * is taken, and -1 when none does.
	 */
	private int m_guessAuthType(String type)
	{
		int t=-1;		
		if (type == null)
		{
			return t;
		}
		if (!type.equals(AUTHEN_TYPES[authenType]))
		{
			for (int i=0; i<AUTHEN_TYPES.length; i++)
			{
				if (SecureSANUtil.match(AUTHEN_TYPES[i], type))
				{
					t=i;
					break;
				}
			}
		}
		else
		{
			t=authenType;
		}
		if (t==-1)
		{
			Debug.print("Incompatible authentication type:" + type);
		}		
		return t;
	}
	/**
	 * True for codes 1, 3, 6, 7, 9 and 10, the errors that mean the cached request, encoding,
	 * type, random value or session is stale; user, password and lockout errors are not retried.
	 */
	private boolean m_needUpdateContext(int err)
	{		
		return (err==ERR_INVALID_REQUEST   		 || 
		        err==ERR_INVALID_ENCRYPT   		 || 
		        err==ERR_INVALID_AUTHTYPE  		 || 
		        err==ERR_INVALID_RANDOM    		 || 
		        err==ERR_INVALID_FORMAT    		 ||
		        err==ERR_INVALID_SESSION);
	}
	
	private URL m_getPeerUrl()
	{
		return peerUrl;
	}
	
	private PublicKey m_getPublicKey()
		throws IOException, SecureSANException
	{			
		// The key is fetched once from the certificate page and reused; a failure leaves pubkey
		// null, so the next call fetches again.
		if (pubkey == null)
		{
			try
			{
				Request __request=new Request(SWITCHCERT_PAGE, null);
				Response __response=m_doCommunication(__request);
				Debug.print("cert resp data ==>\n" + __response.getData());
				
				CertificateManager manager=new CertificateManager();				
				Certificate cert=manager.getCertificate(__response.getData());				
				Debug.print(manager.dumpCertificate(cert));
				
				pubkey = cert.getPublicKey();
			}
			catch(SecureSANException e)
			{
				Debug.printTrace(e);
				throw(e);
			}
			catch(IOException e)
			{
				Debug.printTrace(e);
				throw(e);
			}
			catch(Exception e)
			{
				// Any other failure, such as a certificate that cannot be parsed, is reported as
				// SecureSANException.
				Debug.printTrace(e);
				throw(new SecureSANException("Failed to load certificate."));
			}
		}
		Debug.print("New Pubkey==>" + pubkey);
		return pubkey;
		
	}
		
	private void m_printBeginTime(String name)
	{
		Debug.print(name + " begin ==>" + System.currentTimeMillis());
	}
	private void m_printEndTime(String name)
	{
		Debug.print(name + " end ==>" + System.currentTimeMillis());
	}
	
	/*
	 *  doCommunication
	 */
	private Response m_doCommunication(Request request)
		throws IOException, SecureSANException
	{
		// The mode is read through its locked getter; COMM_PLAIN sends once, and COMM_RETRY uses
		// the request's retrying send.
		int commType=getCommunicationType();
		Response response=null;
		switch(commType)
		{
			case COMM_PLAIN:
				Debug.print("Plain Communcation");
		    	response=request.send(peerUrl);
		        break;
		    case COMM_RETRY:
		    	Debug.print("Retry Communication");
		    	response=request.sendWithRetry(peerUrl);
		        break;
		    default:
		        break;
		}	        
		Debug.print(peerUrl);
    	// A null reply, which an unknown mode also produces, becomes IOException; a non-200 status
    	// becomes SSWCommException and a lost web license NoLicenseException, so callers only
    	// receive 200 replies.
    	if (response==null)
    	{       
    		throw(new IOException("Response is null !!"));
    	}
    	if (response.getStatus()!=200)
        {
            throw(new SSWCommException(response));
        }
        if (response.isWebLicenseLost())
        {
        	throw(new NoLicenseException("Web License is missing", response));        	
        }
        return response;
	}			
	/**
	 * Update context implementation
 	 * Get Security Information and set to context
	 */
	private void m_updateContext()
		throws IOException, SecureSANException
	{				
		Debug.print("Context updating");
		try
		{				
			Request __request=new Request(SECINFO_PAGE, null);
			Response __response=m_doCommunication(__request);
			Debug.print("Context response==>\n" + __response.getData());
			// Only the key=value lines between the SECINFO markers are read; absent keys give null
			// from the map.
			Map data=SecureSANUtil.parseData(__response.getData(), SECINFO_BEGIN, SECINFO_END, EQUAL);
			m_printBeginTime("update ctx");
			securityEnabled=SecureSANUtil.match(ON_OPT, (String)data.get(SECURE_ENABLED));
			// The type is reset rather than read from the reply.
			authenType = AUTHEN_CUSTOM_BASIC;
			realmCmd=(String)data.get(REALM_CMD);
			primaryFCS=SecureSANUtil.match(YES_OPT, (String)data.get(PRIMARY_FCS));
			upfrontLogin=SecureSANUtil.match(YES_OPT, (String)data.get(UPFRONTLOGIN));
			resourceName=(String)data.get(RESOURCE_NAME);
			try
			{
				// A missing or non-numeric version falls back to 0 instead of failing the update.
				authenVersion = Integer.parseInt((String)data.get(AUTH_VERSION));
			}
			catch(Exception ae)
			{
				Debug.print("Cannot get authentication version");
				Debug.printTrace(ae);
				authenVersion = 0;
			}
			// For version 3 the reply's random value is ignored, and randomNumber keeps whatever
			// m_verifyAuthen last set.
			if (authenVersion != 3)
				randomNumber=(String)data.get(RANDOM);				
			
			// A missing or non-numeric switch type ends the update with SecureSANException through
			// the generic catch, after the fields above have already been replaced.
			int sType=Integer.parseInt((String)data.get(SWITCH_TYPE));
			if (sType != switchType)
			{
			    switchType = sType;
			    // communication type can not be determined at this time.
			}
			m_printEndTime("update ctx");
			Debug.print("Context==>securityEnabled=" + securityEnabled + "; primaryFCS=" + primaryFCS + "; realm=" + realmCmd + 
						"; resource=" + resourceName + "; switchType=" + switchType + "; authType=" + authenType +
						"; upfrontlogin=" + upfrontLogin + "; random="+randomNumber + "; authenVersion="+ authenVersion);
		}
		catch(IOException e)
		{		    
			// IO and SecureSAN failures pass through unchanged; any other failure is traced and
			// wrapped.
			throw(e);
		}
		catch(SecureSANException e)
		{			
			throw(e);
		}
		catch(Exception e)
		{
			Debug.printTrace(e);
			throw(new SecureSANException("Failed to update switch information."));
		}		
	}
	/*
	 * Challenge response
	 */
	private boolean m_isChallengeResponse(int status, Hashtable respHeader)
	{			
        // A negative status means there is no reply to inspect.
        if (status < 0)
        {
            return false;
        }
        
        
        if (Debug.debug)
        {
        	Enumeration keys = respHeader.keys();
        	while (keys.hasMoreElements())
        	{
        		String key = (String) keys.nextElement();
        		Debug.print("key=" + key + "; value=" + respHeader.get(key));
        	}
        }
        
		String authHeader=(String)respHeader.get(AUTHENTICATE_HEADER_KEY);
		// Only a reply carrying a WWW-Authenticate header counts as a challenge.
		if (authHeader==null)
		{			
			return false;
		}
		try
		{	
			// The AuthError value loses its first character before parsing; a missing header
			// throws here and ends in the catch, which still reports a challenge.
			int err=Integer.parseInt(((String)respHeader.get(AUTHERR_HEADER_KEY)).substring(1));
			
			String lastPass=(String)respHeader.get(LASTPASS_HEADER_KEY);
			if (getAuthenToken() != null && getAuthenToken().equals(lastPass))
			{
				// if last pass is equal to current pass, the session is invalid
				m_printBeginTime("update auth");
				// The cleared state records the challenge's error code rather than
				// ERR_INVALID_SESSION.
				synchronized(AUTH_UPDATE_LOCK)
				{
					authenticated=false;
					authenToken=null;
					authenUser=null;	
					authenRole=null;	
					errCode=err;
				}
				m_printEndTime("update auth");
			}
			// The header must start with the scheme name, followed by a space and realm=
			int i=authHeader.indexOf(SPACE);		
			int j=authHeader.indexOf(EQUAL);
			
			// E.g. "Custom_Basic realm=x" has the space at index 12 and '=' at 18, giving scheme
			// Custom_Basic and realm x; a leading space, or no '=' after the space, is rejected.
			if (i<1)
			{
				throw(new SecureSANException("Invalid challenge response."));
			}
			if (j<=i)
			{
				throw(new SecureSANException("Invalid challenge response."));
			}
			int type=m_guessAuthType(authHeader.substring(0, i).trim());
			if (type==-1)
			{
				Debug.print("Incompatible authentication type");			
			}
			String realm=authHeader.substring(j+1).trim();			
			// The context is refreshed when the error is session-related or the scheme or realm
			// differs from the cached one; an unknown scheme gives -1, which never equals the
			// cached type, and a null cached realm throws into the catch below.
			if (m_needUpdateContext(err) || type != getAuthType() || !getRealm().equals(realm))
			{
				synchronized(CTX_UPDATE_LOCK)
				{
					m_updateContext();
				}
			}								
			return true;
		}
		catch(Exception e)
		{
			Debug.printTrace(e);
			// Parsing or refresh failures still report a challenge, so the caller treats the reply
			// as requiring authentication.
			return true;
		}		
	}
	
	/*
	 * Encode credential using result in updating context
	 */
	private String m_encodeCredential(String[] credential)
		throws IOException, SecureSANException
	{
		// Both branches encode user:password, and the type is only ever basic; a credential array
		// with fewer than two entries throws here.
		int type=getAuthType();
		String encAuthen=null;
		switch(type)
		{
			case AUTHEN_CUSTOM_BASIC: 
			default:
			    encAuthen=Base64.encode(credential[0] + ":" + credential[1]);
				break;		        
		}
		Debug.print("encAuthen==>[hidden]");
		return encAuthen;
	}

	/*
	 * Encrypt using result in updating context
	 */	
	private String m_encodeCredential(String[] credential, String random)
		throws IOException, SecureSANException
	{		
		int type=getAuthType();
		String encString=null;        
		try
		{		
			switch(type)
			{
				case AUTHEN_CUSTOM_BASIC: 
					// Basic adds the random value as a third colon-separated field; any failure,
					// including a short credential array, becomes SecureSANException.
					encString=Base64.encode(credential[0] + ":" + credential[1] + ":" + random);
					break;        
				default:
					encString=Base64.encode(credential[0] + ":" + credential[1]);
					break;
			}
		}
		catch(Exception e)
		{
			throw(new SecureSANException("Encryption failed."));
		}
		Debug.print("encString ==>[hidden]");
		return encString;
	}
	
	/*
	 * Logout function
	 */
	private void m_logout()
		throws IOException, SecureSANException
	{
		synchronized(AUTH_UPDATE_LOCK)
		{
			// Nothing is sent without a live session and token; the whole logout holds
			// AUTH_UPDATE_LOCK, so other threads' authentication reads wait for the network call.
			if (!authenticated || authenToken==null)
			{
				return;
			}
			try
			{	
				Debug.print("Logout Session");
				Hashtable requestHeader=new Hashtable();
				requestHeader.put(getAuthorizationHeader(), getAuthorizationData(getAuthenToken()));
				Request __request=new Request(LOGOUT_PAGE, requestHeader);
				Response __response=m_doCommunication(__request);
				Debug.print("Logout response data==>\n" + __response.getData());
				Map data=SecureSANUtil.parseData(__response.getData(), LOGOUT_BEGIN, LOGOUT_END, EQUAL);		
				boolean logoutValue=SecureSANUtil.match(YES_OPT, (String)data.get(LOGOUT));
				
				// A negative logout answer is only logged; the local session is still cleared
				// below.
				if (!logoutValue)
				{
					Debug.print("Logout failed:" + data.get(ERROR_CODE));
				}
			}
			catch(IOException e)
			{
				// IO and SecureSAN failures leave the session state untouched, while other
				// failures are swallowed and the state is cleared.
				Debug.printTrace(e);
				throw(e);
			}
			catch(SecureSANException e)
			{
				Debug.printTrace(e);
				throw(e);
			}
			catch(Exception e)
			{
				Debug.printTrace(e);				
			}
			m_printBeginTime("clean auth");
			// This thread already holds the lock, and Java monitors are re-entrant, so this does
			// not block.
			synchronized(AUTH_UPDATE_LOCK)
			{
				authenticated=false;
				authenToken=null;
				authenUser=null;	
				authenRole=null;	
				errCode=ERR_INVALID_SESSION;
				m_printEndTime("clean auth");
			}
			return;			
		}
	}
	/*
	 * Verify authentication function
	 */
	private void m_verifyAuthen(String token)
		throws IOException, SecureSANException
	{
		// The whole verification holds VERIFY_LOCK, so another thread waits here; the busy flag is
		// seen set only by a nested call on the same thread.
		synchronized(VERIFY_LOCK)
		{
			if (isDoingVerify)
			{
				throw(new IsBusyException("Can not verify authentication.\nFunction is busy doing verification."));
			}	
			isDoingVerify=true;	
		try								
		{
			Debug.print("Verify Authen");
			
			Hashtable requestHeader=new Hashtable();
			requestHeader.put(getAuthorizationHeader(), getAuthorizationData(token));								
		    StringBuffer sb=new StringBuffer();
		    sb.append(AUTHEN_PAGE);
		    boolean withPage = false;
		    // A non-blank page system property is appended as a page query parameter, which later
		    // decides how authorization is judged.
		    String orgPage = System.getProperty(ORIGINAL_PAGE_KEY);
		    if (orgPage != null && orgPage.trim().length() > 0)
		    {
		        sb.append("?");
		        sb.append(getOriginalPageHeader()).append(EQUAL).append(orgPage);	
		        withPage = true;
		    }
		    Debug.print("Auth Header==>" + getAuthorizationHeader() + "=[hidden]");
		    Request __request=new Request(sb.toString(), requestHeader);
			Response __response=m_doCommunication(__request);			
			Debug.print("Authen response data==>\n" + __response.getData());
			Map data=SecureSANUtil.parseData(__response.getData(), AUTHEN_BEGIN, AUTHEN_END, EQUAL);
			m_printBeginTime("update auth");		
			synchronized(AUTH_UPDATE_LOCK)
			{
				// The info map is replaced, not merged, so getAuthenInfo reflects only the latest
				// reply.
				authenInfoMap.clear();				
				authenInfoMap.putAll(data);
				Debug.print("authenInfoMap=" + authenInfoMap);
				authenticated=SecureSANUtil.match(YES_OPT, (String)data.get(AUTHENTICATED));
				authorized=false;
				if (!authenticated)
				{
					authenToken=null;
					authenUser=null;
					authenRole=null;						
					// A failed reply must carry errCode; a missing value throws, and the generic
					// catch turns that into ERR_INVALID_REQUEST.
					errCode=Integer.parseInt(((String)data.get(ERROR_CODE)).substring(1));					
					Debug.print("errCode=" + errCode);
				}
				else
				{
					authenToken=token;
					authenUser=(String)data.get(AUTHEN_USER);	
					authenRole=(String)data.get(AUTHEN_ROLE);
					// Version 3 takes its random value from the reply's Identifier entry.
					if (authenVersion == 3)
					    randomNumber = (String)data.get("Identifier");
					// With a page, the session is authorized only if isAuthorized parses to a
					// nonzero number, e.g. 0 gives false and 2 gives true, and an absent value
					// leaves it false; without a page any authenticated session is authorized.
					if (withPage)
					{
    					String sessionAuthLevel = (String) data.get(AUTHORIZED);
    					if (sessionAuthLevel != null)
    					{
    					    try
    					    {
    					        int level = Integer.parseInt(sessionAuthLevel);
    					        authorized = level != 0;
    					    } 
    					    catch (NumberFormatException e)
    					    {
    					        e.printStackTrace();
    					        authorized = false;
    					    }
    					}
					}
					else
					{
					    authorized = true;
					}
					// An authenticated but unauthorized session reports ERR_INVALID_AUTHORIZATION.
					errCode = authorized ? ERR_NONE : ERR_INVALID_AUTHORIZATION;
					
					Debug.print("verifyToken=[hidden]; authenUser=" + authenUser + "; authenRole=" + authenRole);		
				}
				m_printEndTime("update auth");
			}							
		}
		catch(IOException e)
		{
			throw(e);
		}
		catch(SecureSANException e)
		{
			throw(e);
		}
		catch(Exception e)
		{
			Debug.printTrace(e);
			synchronized(AUTH_UPDATE_LOCK)
			{
				// Unexpected failures, such as an unparsable error code, are recorded as an
				// invalid request before being rethrown.
				errCode=ERR_INVALID_REQUEST;
			}
			throw(new SecureSANException("Failed to verify authentication."));			
		}
		finally
		{
				Debug.print("End Verify");
				// Cleared on every exit, so later verifications are not refused as busy.
				isDoingVerify=false;
			}			
		}
	}
    
    /**
     * Returns the value set by the last m_verifyAuthen: false until then and after a failed
     * verification.
     */
    public boolean isAuthorized() {
        return authorized;
    }	
}
