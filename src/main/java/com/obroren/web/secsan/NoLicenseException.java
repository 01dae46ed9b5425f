package com.obroren.web.secsan;

import com.obroren.web.net.Response;

/*
 * The switch sent its reply without its web licence
 */
public class NoLicenseException extends SecureSANException
{
	private final Response m_response;

	public NoLicenseException(String message, Response response)
	{
		super(message);
		m_response=response;
	}

	/**
	 * The reply that carried the missing-licence header, kept so a caller can still read it.
	 */
	public Response getResponse()
	{
		return m_response;
	}
}
