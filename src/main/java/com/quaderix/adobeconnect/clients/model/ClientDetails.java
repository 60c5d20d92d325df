/*
 * Holds one client's connection statistics as text: cookie, IP address, bandwidth, latency and
 * edge server id. The fields are either set one by one or read from a client-details element.
 * Bandwidth and latency are kept as the strings given, with no parsing or range check. JobsTest
 * fills one through the setters.
 */
package com.quaderix.adobeconnect.clients.model;

import org.jdom.Element;

public class ClientDetails
{
	private String cookie;
	private String ipAddress;
	private String bandwidth;
	private String latency;
	private String edgeServerId;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public ClientDetails()
	{

	}


	/**
	 * Only a "client-details" element fills the fields. Any other element leaves them null.
	 */
	public ClientDetails( Element xml )
	{
		if ( xml.getName().equals( "client-details" ) )
		{
			// getChildText answers null for a missing child, so each absent element leaves only
			// its own field null.
			this.cookie = xml.getChildText( "cookie" );
			this.ipAddress = xml.getChildText( "ip-address" );
			this.bandwidth = xml.getChildText( "bandwidth" );
			this.latency = xml.getChildText( "latency" );
			this.edgeServerId = xml.getChildText( "edge-server-id" );
		}
	}


	/**************************************************************************
	 * Get & Set methods
	 **************************************************************************/
	public String getCookie ()
	{
		return cookie;
	}


	public void setCookie ( String cookie )
	{
		this.cookie = cookie;
	}


	public String getIpAddress ()
	{
		return ipAddress;
	}


	public void setIpAddress ( String ipAddress )
	{
		this.ipAddress = ipAddress;
	}


	public String getBandwidth ()
	{
		return bandwidth;
	}


	public void setBandwidth ( String bandwidth )
	{
		this.bandwidth = bandwidth;
	}


	public String getLatency ()
	{
		return latency;
	}


	public void setLatency ( String latency )
	{
		this.latency = latency;
	}


	public String getEdgeServerId ()
	{
		return edgeServerId;
	}


	public void setEdgeServerId ( String edgeServerId )
	{
		this.edgeServerId = edgeServerId;
	}
}
