/*
 * STAND-IN, not the switch: a plain stand-in for the embedded web server of a SAN switch, a device
 * these machines lack. It serves SecInfo.html, Authenticate.html and Logout.html in the switch's
 * text blocks, each answer computed from the request and the settings it is created with, and 404
 * for any other page. It answers as a switch without its web licence (every reply carries the header
 * X-Web-License: missing) until a test's own call of installWebLicense(); main never installs it.
 *
 * Start: java stubs/SanSwitchStandIn.java <port> <name:password:role>...
 */
package com.obroren.web.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SanSwitchStandIn
{
	private static final String AUTH_SCHEME="Custom_Basic ";

	private final HttpServer m_server;
	private final int m_authVersion;
	private final String m_secInfo;
	// name -> {password, role}
	private final Map<String, String[]> m_users=new HashMap<>();
	// randoms handed out and not used yet
	private final Set<String> m_randoms=new HashSet<>();
	// session -> user name
	private final Map<String, String> m_sessions=new HashMap<>();
	private final SecureRandom m_random=new SecureRandom();
	private volatile boolean m_webLicense=false;

	/*
	 * port 0 takes any free port; each user is name:password:role
	 */
	public SanSwitchStandIn(int port, int authVersion, int switchType, boolean security, boolean primaryFCS,
							boolean upfrontLogin, String realm, String resource, String... users)
		throws IOException
	{
		m_authVersion=authVersion;
		m_secInfo="switchType=" + switchType + "\nSECURITY=" + (security ? "ON" : "OFF") +
				  "\nprimaryFCS=" + (primaryFCS ? "yes" : "no") + "\nhasUpfrontLogin=" + (upfrontLogin ? "yes" : "no") +
				  "\nREALM=" + realm + "\nresource=" + resource + "\nAUTHVERSION=" + authVersion + "\n";
		for (String user : users)
		{
			String account[]=user.split(":", 3);
			m_users.put(account[0], new String[] {account[1], account[2]});
		}
		m_server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
	}

	public static void main(String[] args)
		throws IOException
	{
		SanSwitchStandIn stub=new SanSwitchStandIn(Integer.parseInt(args[0]), 1, 1, true, true, false, "SANRealm", "switch",
												   Arrays.copyOfRange(args, 1, args.length));
		stub.start();
		System.out.println("Stand-in switch, without web licence, at http://127.0.0.1:" + stub.getPort() + "/");
	}

	public void start()
	{
		m_server.start();
	}
	public void stop()
	{
		m_server.stop(0);
	}
	public int getPort()
	{
		return m_server.getAddress().getPort();
	}
	/*
	 * Only a test's own call: from now on the stand-in answers as a switch with its web licence
	 */
	public void installWebLicense()
	{
		m_webLicense=true;
	}

	private synchronized void handle(HttpExchange exchange)
		throws IOException
	{
		String path=exchange.getRequestURI().getPath();
		String credential=credential(exchange);
		String body=null;
		if (path.equals("/SecInfo.html"))
		{
			body=secInfo();
		}
		else if (path.equals("/Authenticate.html"))
		{
			String query=exchange.getRequestURI().getQuery();
			body=authenticate(credential, query!=null && query.startsWith("page="));
		}
		else if (path.equals("/Logout.html"))
		{
			body=logout(credential);
		}
		byte bytes[]=(body==null ? "Not found\n" : body).getBytes(StandardCharsets.UTF_8);
		if (!m_webLicense)
		{
			exchange.getResponseHeaders().set("X-Web-License", "missing");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(body==null ? 404 : 200, bytes.length);
		try (OutputStream out=exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private String secInfo()
	{
		String random="";
		if (m_authVersion!=3)
		{
			String r=newId();
			m_randoms.add(r);
			random="RANDOM=" + r + "\n";
		}
		return "--BEGIN SECINFO\n" + m_secInfo + random + "--END SECINFO\n";
	}

	/*
	 * user:password:random, with AUTHVERSION 3 user:password, or a session token user:xxx:<session>
	 */
	private String authenticate(String credential, boolean withPage)
	{
		String session=session(credential);
		int err=0;
		if (credential==null)
		{
			err=2;
		}
		else if (session==null)
		{
			int i=credential.indexOf(':');
			int j=credential.lastIndexOf(':');
			String account[]=i>0 ? m_users.get(credential.substring(0, i)) : null;
			if (i<=0)
			{
				err=10;
			}
			else if (m_authVersion!=3 && !(i<j && m_randoms.remove(credential.substring(j+1))))
			{
				err=9;
			}
			else if (account==null)
			{
				err=4;
			}
			else if (!account[0].equals(m_authVersion==3 ? credential.substring(i+1) : credential.substring(i+1, j)))
			{
				err=8;
			}
			else
			{
				session=m_authVersion==3 ? newId() : credential.substring(j+1);
				m_sessions.put(session, credential.substring(0, i));
			}
		}
		if (session==null)
		{
			return "--BEGIN AUTHENTICATE\nauthenticated=no\nerrCode=e" + err + "\n--END AUTHENTICATE\n";
		}
		String user=m_sessions.get(session);
		String role=m_users.get(user)[1];
		return "--BEGIN AUTHENTICATE\nauthenticated=yes\nusername=" + user + "\nuserrole=" + role + "\n" +
			   (m_authVersion==3 ? "Identifier=" + session + "\n" : "") +
			   (withPage ? "isAuthorized=" + (role.equals("admin") ? 1 : 0) + "\n" : "") + "--END AUTHENTICATE\n";
	}

	private String logout(String credential)
	{
		String session=session(credential);
		if (session==null)
		{
			return "--BEGIN LOGOUT\nlogout=no\nerrCode=e6\n--END LOGOUT\n";
		}
		m_sessions.remove(session);
		return "--BEGIN LOGOUT\nlogout=yes\n--END LOGOUT\n";
	}

	/*
	 * The session that a credential names as its last part, when it is a session of the user in its first part
	 */
	private String session(String credential)
	{
		if (credential==null)
		{
			return null;
		}
		int i=credential.indexOf(':');
		int j=credential.lastIndexOf(':');
		String last=credential.substring(j+1);
		return i>0 && i<j && credential.substring(0, i).equals(m_sessions.get(last)) ? last : null;
	}

	/*
	 * The decoded credential of the Authorization header, or null
	 */
	private String credential(HttpExchange exchange)
	{
		String header=exchange.getRequestHeaders().getFirst("Authorization");
		if (header==null || !header.startsWith(AUTH_SCHEME))
		{
			return null;
		}
		try
		{
			return new String(Base64.getDecoder().decode(header.substring(AUTH_SCHEME.length()).trim()), StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}

	private String newId()
	{
		return Long.toHexString(m_random.nextLong());
	}
}
