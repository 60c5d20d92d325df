package com.quaderix.adobeconnect.clients.model;

/**
 * A client IP address and the id of the session it came from.
 */
public class ClientStasticsInfo
{
	private String ipAddress;
	private String sessionId;


	public ClientStasticsInfo( String ipAddress, String sessionId )
	{
		this.ipAddress = ipAddress;
		this.sessionId = sessionId;
	}


	public String getIpAddress ()
	{
		return ipAddress;
	}


	public String getSessionId ()
	{
		return sessionId;
	}
}
