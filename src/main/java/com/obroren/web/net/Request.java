package com.obroren.web.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * HTTP GET of a page of the switch, relative to the switch URL
 */
public class Request
{
	/**
	 * Three tries in all, so at most two retries, each after a 200 ms pause.
	 */
	private static final int MAX_TRIES=3;
	private static final long RETRY_PAUSE=200;

	private final String m_page;
	private final Hashtable m_headers;

	public Request(String page, Hashtable headers)
	{
		m_page=page;
		m_headers=headers;
	}

	/*
	 * One GET; the reply is returned whatever its status
	 */
	public Response send(URL switchUrl)
		throws IOException
	{
		HttpURLConnection connection=(HttpURLConnection)new URL(switchUrl, m_page).openConnection();
		try
		{
			if (m_headers!=null)
			{
				Enumeration keys=m_headers.keys();
				while (keys.hasMoreElements())
				{
					String key=(String)keys.nextElement();
					connection.setRequestProperty(key, (String)m_headers.get(key));
				}
			}
			int status=connection.getResponseCode();
			String data="";
			// HttpURLConnection throws from getInputStream on a status of 400 or more, so those
			// replies read the error stream. That stream may be null, and then data stays "".
			try (InputStream in=status<400 ? connection.getInputStream() : connection.getErrorStream())
			{
				if (in!=null)
				{
					data=new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return new Response(status, data, connection.getHeaderField(Response.WEB_LICENSE_HEADER));
		}
		finally
		{
			connection.disconnect();
		}
	}

	/*
	 * As send, but a connection that fails is tried again before its IOException is thrown
	 */
	public Response sendWithRetry(URL switchUrl)
		throws IOException
	{
		// Only an IOException is retried. A reply with any status, 404 included, is returned at
		// once.
		for (int tries=1; ; tries++)
		{
			try
			{
				return send(switchUrl);
			}
			catch(IOException e)
			{
				if (tries>=MAX_TRIES)
				{
					throw(e);
				}
			}
			try
			{
				Thread.sleep(RETRY_PAUSE);
			}
			catch(InterruptedException e)
			{
				// Restores the interrupt flag, so the caller still sees the interrupt after the
				// IOException.
				Thread.currentThread().interrupt();
				throw(new IOException("Interrupted while retrying " + m_page));
			}
		}
	}
}
