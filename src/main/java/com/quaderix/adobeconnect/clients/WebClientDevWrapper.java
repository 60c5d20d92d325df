package com.quaderix.adobeconnect.clients;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Readies a client for development servers, whose https certificate is self-signed.
 */
public class WebClientDevWrapper
{
	private static Logger logger = Logger.getLogger( WebClientDevWrapper.class );


	/**
	 * Answers a client on the same connection manager and params whose https scheme (port 443)
	 * accepts a self-signed certificate. If that scheme cannot be built, the client is answered as
	 * it came.
	 */
	public static HttpClient wrapClient ( HttpClient base )
	{
		try
		{
			ClientConnectionManager ccm = base.getConnectionManager();
			SSLSocketFactory ssf = new SSLSocketFactory( new TrustSelfSignedStrategy() );
			ccm.getSchemeRegistry().register( new Scheme( "https", 443, ssf ) );
			return new DefaultHttpClient( ccm, base.getParams() );
		}
		catch ( Exception e )
		{
			logger.error( "Could not accept self-signed certificates", e );
			return base;
		}
	}
}
