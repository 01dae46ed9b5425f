package com.obroren.web.secsan;

import java.util.HashMap;
import java.util.Map;

public class SecureSANUtil
{
	/*
	 * value equals expected, ignoring case; false for null
	 */
	public static boolean match(String expected, String value)
	{
		// expected may be null; a null value always gives false.
		return value!=null && value.equalsIgnoreCase(expected);
	}

	/*
	 * The key<sep>value lines between the line starting with begin and the line starting with end,
	 * each split at the first sep; an empty Map when that block is missing
	 */
	public static Map parseData(String data, String begin, String end, String sep)
	{
		Map block=null;
		// Accepts both LF and CRLF line ends.
		String lines[]=data.split("\r?\n");
		for (int i=0; i<lines.length; i++)
		{
			String line=lines[i].trim();
			if (block==null)
			{
				if (line.startsWith(begin))
				{
					block=new HashMap();
				}
			}
			else if (line.startsWith(end))
			{
				return block;
			}
			else
			{
				int j=line.indexOf(sep);
				// Lines without a key before the separator are skipped. For a repeated key the
				// later line wins.
				if (j>0)
				{
					block.put(line.substring(0, j).trim(), line.substring(j+sep.length()).trim());
				}
			}
		}
		// A block never closed by its end line gives an empty map, not the lines read so far.
		return new HashMap();
	}
}
