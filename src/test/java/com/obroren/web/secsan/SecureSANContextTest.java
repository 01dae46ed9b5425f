/*
 * Drives SecureSANContext over HTTP against SanSwitchStandIn servers on loopback, checking
 * security information, password and token logins, role authorization, logout, challenge headers
 * and raw requests. startSwitch gives each test a fresh licensed server with auth version 1;
 * stopSwitch stops it and clears the page property.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obroren.web.net.Request;
import com.obroren.web.stub.SanSwitchStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SecureSANContextTest
{
	private SanSwitchStandIn m_switch;

	@Before
	public void startSwitch()
		throws IOException
	{
		m_switch=start(1, true);
	}

	@After
	public void stopSwitch()
	{
		m_switch.stop();
		System.clearProperty("page");
	}

	private SanSwitchStandIn start(int authVersion, boolean licensed)
		throws IOException
	{
		// Port 0 takes any free port; switch type 2, security on, primary FCS yes, no upfront
		// login, and the accounts admin (role admin) and guest (role user) are what the tests
		// assert against.
		SanSwitchStandIn stub=new SanSwitchStandIn(0, authVersion, 2, true, true, false, "SANRealm", "switch",
												   "admin:secret:admin", "guest:guestpw:user");
		// Without the licence every reply carries X-Web-License: missing, which Response reports
		// as a lost licence.
		if (licensed)
		{
			stub.installWebLicense();
		}
		stub.start();
		return stub;
	}

	private SecureSANContext context(SanSwitchStandIn stub)
		throws IOException
	{
		return SecureSANContext.getInstance(new URL("http://127.0.0.1:" + stub.getPort() + "/"));
	}

	private SecureSANContext login(String user, String password)
		throws Exception
	{
		SecureSANContext ctx=context(m_switch);
		ctx.verifyAuthen(new String[] {user, password});
		return ctx;
	}

	private URL nothingListening()
		throws IOException
	{
		// The socket binds a free port and closes when the try block ends, so the URL points at a
		// port nothing listens on.
		try (ServerSocket socket=new ServerSocket(0))
		{
			return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}

	@Test
	public void readsSecurityInformation()
		throws Exception
	{
		SecureSANContext ctx=context(m_switch);
		ctx.updateContext();
		assertTrue(ctx.isSecurityEnabled());
		assertTrue(ctx.isPrimaryFCS());
		assertFalse(ctx.isUpfrontLogin());
		assertEquals("SANRealm", ctx.getRealm());
		assertEquals("switch", ctx.getResource());
		assertEquals(2, ctx.getSwitchType());
		assertEquals(1, ctx.getAuthVersion());

		// A second server with every setting flipped shows that each value is read from the reply
		// of the switch the context points at.
		SanSwitchStandIn other=new SanSwitchStandIn(0, 3, 7, false, false, true, "Other", "fabric");
		other.installWebLicense();
		other.start();
		try
		{
			ctx=context(other);
			ctx.updateContext();
			assertFalse(ctx.isSecurityEnabled());
			assertFalse(ctx.isPrimaryFCS());
			assertTrue(ctx.isUpfrontLogin());
			assertEquals("Other", ctx.getRealm());
			assertEquals("fabric", ctx.getResource());
			assertEquals(7, ctx.getSwitchType());
			assertEquals(3, ctx.getAuthVersion());
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	public void logsInWithUserAndPassword()
		throws Exception
	{
		SecureSANContext ctx=login("admin", "secret");
		assertTrue(ctx.isAuthenticated());
		assertEquals("admin", ctx.getAuthenUser());
		assertEquals("admin", ctx.getAuthenRole());
		assertNotNull(ctx.getAuthenToken());

		ctx.verifyAuthen(new String[] {"admin", "wrong"});
		assertFalse(ctx.isAuthenticated());
		// The server answers e8 here: the random is accepted and consumed and the account exists,
		// but wrong does not match secret.
		assertEquals(8, ctx.getErrorCode());
		assertNull(ctx.getAuthenToken());

		// the random of the wrong password is used up: the context refreshes it and retries
		ctx.verifyAuthen(new String[] {"admin", "secret"});
		assertTrue(ctx.isAuthenticated());
		assertEquals(0, ctx.getErrorCode());
	}

	@Test
	public void logsInWithAuthVersion3()
		throws Exception
	{
		// Auth version 3 sends no RANDOM and issues a new Identifier as the session; the token
		// from that login must verify again on its own.
		m_switch.stop();
		m_switch=start(3, true);
		SecureSANContext ctx=login("admin", "secret");
		assertTrue(ctx.isAuthenticated());
		ctx.verifyAuthen(ctx.getAuthenToken());
		assertTrue(ctx.isAuthenticated());
		assertEquals("admin", ctx.getAuthenUser());
	}

	@Test
	public void resumesSessionFromToken()
		throws Exception
	{
		SecureSANContext first=login("guest", "guestpw");
		SecureSANContext second=context(m_switch);
		// The server keeps sessions itself, so a second context holding the first one's token is
		// accepted as guest without a password.
		second.initAuthen(first.getAuthenToken());
		assertTrue(second.isAuthenticated());
		assertEquals("guest", second.getAuthenUser());
		assertEquals("user", second.getAuthenRole());
	}

	@Test
	public void authorizesForPageByRole()
		throws Exception
	{
		// The server adds isAuthorized only when the Authenticate.html query starts with page=;
		// the test expects this property to lead to that.
		System.setProperty("page", "SwitchExplorer.html");
		SecureSANContext ctx=login("admin", "secret");
		assertTrue(ctx.isAuthorized());
		assertEquals(0, ctx.getErrorCode());

		ctx.verifyAuthen(new String[] {"admin", "wrong"});
		assertFalse(ctx.isAuthorized());

		ctx.verifyAuthen(new String[] {"guest", "guestpw"});
		assertTrue(ctx.isAuthenticated());
		// Guest has role user, for which the server reports isAuthorized=0; the context must stay
		// authenticated but report error 31.
		assertFalse(ctx.isAuthorized());
		assertEquals(31, ctx.getErrorCode());
	}

	@Test
	public void logsOut()
		throws Exception
	{
		SecureSANContext ctx=login("admin", "secret");
		String token=ctx.getAuthenToken();
		ctx.logout();
		assertFalse(ctx.isAuthenticated());
		assertNull(ctx.getAuthenToken());

		SecureSANContext other=context(m_switch);
		// Logout removed the session on the server, so the old token no longer verifies, even from
		// a fresh context.
		other.verifyAuthen(token);
		assertFalse(other.isAuthenticated());

		// without a session nothing is sent: no switch is needed
		SecureSANContext.getInstance(nothingListening()).logout();
	}

	@Test
	public void recognisesChallengeResponse()
		throws Exception
	{
		String token=login("admin", "secret").getAuthenToken();
		SecureSANContext ctx=context(m_switch);
		ctx.initAuthen(token);
		assertFalse(ctx.isChallengeResponse(401, new Hashtable()));

		Hashtable headers=new Hashtable();
		headers.put("WWW-Authenticate", "Custom_Basic realm=SANRealm");
		headers.put("AuthError", "e6");
		headers.put("LastPass", token);
		assertTrue(ctx.isChallengeResponse(401, headers));
		assertFalse(ctx.isAuthenticated());
		// AuthError e6 becomes error code 6, and the realm is read from the realm= part of the
		// header.
		assertEquals(6, ctx.getErrorCode());
		assertEquals("SANRealm", ctx.getRealm());

		headers.put("WWW-Authenticate", "Custom_Basic");
		assertTrue(ctx.isChallengeResponse(401, headers));
	}

	@Test
	public void sendsCallersRequests()
		throws Exception
	{
		SecureSANContext ctx=context(m_switch);
		assertTrue(ctx.doCommunication(new Request("SecInfo.html", null)).getData().contains("--BEGIN SECINFO"));
		// The server answers 404 for any page it does not serve, which doCommunication turns into
		// an SSWCommException carrying the response.
		SSWCommException notFound=assertThrows(SSWCommException.class, () -> ctx.doCommunication(new Request("Missing.html", null)));
		assertEquals(404, notFound.getResponse().getStatus());

		ctx.setCommunicationType(0);
		assertEquals(200, ctx.doCommunication(new Request("SecInfo.html", null)).getStatus());
		// 0 is an accepted communication type; 5 is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ctx.setCommunicationType(5));

		SanSwitchStandIn unlicensed=start(1, false);
		try
		{
			// Each reply of the unlicensed server carries the missing-licence header, so even a
			// 200 reply raises NoLicenseException.
			assertThrows(NoLicenseException.class, () -> context(unlicensed).doCommunication(new Request("SecInfo.html", null)));
		}
		finally
		{
			unlicensed.stop();
		}
		SecureSANContext dead=SecureSANContext.getInstance(nothingListening());
		// With no listener the connection fails, and an IOException reaches the caller rather than
		// a SecureSANException.
		assertThrows(IOException.class, () -> dead.doCommunication(new Request("SecInfo.html", null)));
	}

	@Test
	public void dropsSessionLocally()
		throws Exception
	{
		SecureSANContext ctx=login("admin", "secret");
		ctx.invalidAuthen();
		assertFalse(ctx.isAuthenticated());
		assertNull(ctx.getAuthenToken());
		assertEquals(6, ctx.getErrorCode());
	}
}
