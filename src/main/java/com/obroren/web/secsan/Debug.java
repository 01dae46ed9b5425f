package com.obroren.web.secsan;

/*
 * Debug output, written only while debug is on
 */
public class Debug
{
	/**
	 * One static flag shared by the whole program; off by default.
	 */
	public static boolean debug=false;

	public static void print(Object message)
	{
		if (debug)
		{
			System.out.println(message);
		}
	}

	public static void printTrace(Throwable t)
	{
		if (debug)
		{
			t.printStackTrace();
		}
	}
}
