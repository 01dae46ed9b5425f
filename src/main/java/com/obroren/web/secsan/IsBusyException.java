package com.obroren.web.secsan;

/*
 * A verification is already running in this context
 */
public class IsBusyException extends SecureSANException
{
	/**
	 * Carries only a message; no reply is attached.
	 */
	public IsBusyException(String message)
	{
		super(message);
	}
}
