package com.obroren.web.secsan;

/*
 * Failure of the secure session with the switch
 */
public class SecureSANException extends Exception
{
	/**
	 * Base of this package's failures, so catching it also catches the busy, licence and status
	 * exceptions.
	 */
	public SecureSANException(String message)
	{
		super(message);
	}
}
