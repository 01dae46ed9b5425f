/*
 * Example: read a switch's security information, log a user in, print the user and role, log out.
 * Run: java -cp target/classes example/LoginExample.java <switch URL> <user> <password>
 */
import com.obroren.web.secsan.SecureSANContext;
import com.obroren.web.secsan.SecureSANException;

import java.net.URL;

public class LoginExample
{
	public static void main(String[] args)
		throws Exception
	{
		// Arguments are switch URL, user and password in that order; with fewer than three an
		// ArrayIndexOutOfBoundsException ends the run.
		SecureSANContext ctx=SecureSANContext.getInstance(new URL(args[0]));
		try
		{
			ctx.updateContext();
			System.out.println("Security on: " + ctx.isSecurityEnabled() + "; realm: " + ctx.getRealm() +
							   "; resource: " + ctx.getResource() + "; switch type: " + ctx.getSwitchType() +
							   "; auth version: " + ctx.getAuthVersion());
			// The credential is given as a two-element array, user first, then password.
			ctx.verifyAuthen(new String[] {args[1], args[2]});
			if (ctx.isAuthenticated())
			{
				System.out.println("Logged in as " + ctx.getAuthenUser() + ", role " + ctx.getAuthenRole());
			}
			else
			{
				System.out.println("Not authenticated, error code " + ctx.getErrorCode());
			}
			// Ends the session on the switch.
			ctx.logout();
		}
		catch(SecureSANException e)
		{
			System.out.println("Failed: " + e.getMessage());
		}
	}
}
