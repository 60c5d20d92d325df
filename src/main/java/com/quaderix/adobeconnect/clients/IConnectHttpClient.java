package com.quaderix.adobeconnect.clients;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Describes an object that exposes an interface for performing HTTP requests.
 * 
 * The client exposes a HttpClient and a HttpContext which can be used by the
 * {@link XmlApi} to perform HTTP requests.
 */
public interface IConnectHttpClient {
	/**
	 * Returns a {@link HttpClient} which is used by the {@link XmlApi} to perform
	 * HTTP requests.
	 * 
	 * @return A {@link HttpClient} object.
	 * @throws Exception
	 */
	public HttpClient getHttpClient() throws Exception;
	
	
	/**
	 * Returns a {@link HttpContext} which is used by the {@link XmlApi} to perform
	 * HTTP requests.
	 * 
	 * @return A {@link HttpContext} object.
	 * @throws Exception
	 */
	public HttpContext getHttpContext() throws Exception;
	
	
	/**
	 * Returns the URL of the server the client connects to. This is used
	 * by the {@link XmlApi} to perform HTTP requests.
	 * 
	 * @return The server URL as a {@link String}.
	 * @throws Exception
	 */
	public String getServerUrl() throws Exception;
}
