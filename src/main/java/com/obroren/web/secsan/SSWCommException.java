package com.obroren.web.secsan;

import com.obroren.web.net.Response;

/*
 * The switch replied with a status other than 200
 */
public class SSWCommException extends SecureSANException
{
	private final Response m_response;

	public SSWCommException(Response response)
	{
		// The message names the status, for example 404. The whole reply stays available from
		// getResponse.
		super("Switch replied with HTTP status " + response.getStatus());
		m_response=response;
	}

	public Response getResponse()
	{
		return m_response;
	}
}
