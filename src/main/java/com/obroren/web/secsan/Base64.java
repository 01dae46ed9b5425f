package com.obroren.web.secsan;

import java.nio.charset.StandardCharsets;

/*
 * Base64 text of a credential, as the switch expects it
 */
public class Base64
{
	public static String encode(String text)
	{
		// Standard alphabet with padding over UTF-8 bytes: "a:b" gives "YTpi".
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
