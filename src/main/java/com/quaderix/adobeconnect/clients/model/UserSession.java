/*
 * Parses one user session from a user-session element, and lists sessions from a parent element.
 * The session and principal ids come from attributes and are kept as strings, unlike Principal's
 * Long id. Login, IP address and both dates come from child elements as raw text. There are no
 * setters and no no-argument constructor, so an XML element is the only source.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class UserSession
{
	private String sessionId;
	private String principalId;
	private String login;
	private String ipAddress;
	private String dateCreated;
	private String dateEnd;


	/**
	 * Only a "user-session" element fills the fields. Any other element leaves them null.
	 */
	public UserSession( Element xml )
	{
		if ( xml.getName().equals( "user-session" ) )
		{
			// getAttributeValue answers null for a missing attribute, so absent ids give null
			// fields rather than an error.
			this.sessionId = xml.getAttributeValue( "session-id" );
			this.principalId = xml.getAttributeValue( "principal-id" );
			this.login = xml.getChildText( "login" );
			this.ipAddress = xml.getChildText( "ip-address" );
			this.dateCreated = xml.getChildText( "date-created" );
			// A missing date-end child leaves dateEnd null; job23 expects exactly that for a user
			// still signed in.
			this.dateEnd = xml.getChildText( "date-end" );
		}
	}


	/**************************************************************************
	 * Get User Sessions
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<UserSession> getUserSessions ( Element xml ) throws Exception
	{
		// Only direct user-session children are read, in document order.
		List<Element> xmlSessions = xml.getChildren( "user-session" );
		// A parent with no user-session children gives an empty list.
		ArrayList<UserSession> sessions = new ArrayList<UserSession>();

		for ( Element xmlSession : xmlSessions )
		{
			sessions.add( new UserSession( xmlSession ) );
		}

		return sessions;
	}


	/**************************************************************************
	 * Get methods
	 **************************************************************************/
	public String getSessionId ()
	{
		return sessionId;
	}


	public String getPrincipalId ()
	{
		return principalId;
	}


	public String getLogin ()
	{
		return login;
	}


	public String getIpAddress ()
	{
		return ipAddress;
	}


	public String getDateCreated ()
	{
		return dateCreated;
	}


	public String getDateEnd ()
	{
		return dateEnd;
	}
}
