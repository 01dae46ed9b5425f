package com.obroren.web.net;

/*
 * Reply of the switch to a Request
 */
public class Response
{
	// The switch marks a reply that it sends while its web licence is missing with this header
	static final String WEB_LICENSE_HEADER="X-Web-License";
	static final String WEB_LICENSE_LOST="missing";

	private final int m_status;
	private final String m_data;
	private final boolean m_webLicenseLost;

	Response(int status, String data, String webLicense)
	{
		m_status=status;
		m_data=data;
		// A missing header gives null here, and equalsIgnoreCase(null) is false, so the licence
		// counts as present. Only "missing", in any case, marks it lost.
		m_webLicenseLost=WEB_LICENSE_LOST.equalsIgnoreCase(webLicense);
	}

	public int getStatus()
	{
		return m_status;
	}
	public String getData()
	{
		return m_data;
	}
	public boolean isWebLicenseLost()
	{
		return m_webLicenseLost;
	}
}
