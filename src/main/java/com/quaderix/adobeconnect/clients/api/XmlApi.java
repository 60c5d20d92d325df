package com.quaderix.adobeconnect.clients.api;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Base class of the static XML API helpers. Releases a response entity so that its connection goes
 * back to the connection manager.
 */
public class XmlApi
{
	protected static void closeConnection( HttpClient httpClient, HttpEntity entity ) throws Exception
	{
		if ( httpClient != null && entity != null )
		{
			entity.consumeContent();
		}
	}


	protected static void closeConnection( HttpClient httpClient, HttpEntity entity, HttpContext ctx ) throws Exception
	{
		closeConnection( httpClient, entity );
	}
}
