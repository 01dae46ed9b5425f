/*
 * Cuts the first PEM certificate block out of page text and parses it as X.509, and turns a
 * certificate into a short text summary; the two methods share no state.
 */
package com.obroren.web.secsan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/*
 * Reads the switch's certificate from its SwitchCert page
 */
public class CertificateManager
{
	private static final String PEM_BEGIN="-----BEGIN CERTIFICATE-----";
	private static final String PEM_END="-----END CERTIFICATE-----";

	public Certificate getCertificate(String pageData)
		throws CertificateException
	{
		int i=pageData.indexOf(PEM_BEGIN);
		// The end marker is searched from the begin marker on, so an end marker earlier in the
		// page is skipped; with no begin marker the search starts at 0, but the check below throws
		// anyway.
		int j=pageData.indexOf(PEM_END, Math.max(i, 0));
		if (i<0 || j<0)
		{
			throw(new CertificateException("No certificate in the page."));
		}
		String pem=pageData.substring(i, j+PEM_END.length());
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}

	public String dumpCertificate(Certificate cert)
	{
		if (!(cert instanceof X509Certificate))
		{
			return cert.getType() + " certificate";
		}
		X509Certificate x509=(X509Certificate)cert;
		return "Subject: " + x509.getSubjectX500Principal() + "\nIssuer: " + x509.getIssuerX500Principal() +
			   "\nValid: " + x509.getNotBefore() + " to " + x509.getNotAfter();
	}
}
