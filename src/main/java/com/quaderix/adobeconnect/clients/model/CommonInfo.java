/*
 * Holds the session, account and user details read from a common element of a server reply, filled
 * once by the constructor and exposed as public fields.
 */
package com.quaderix.adobeconnect.clients.model;

import org.jdom.Element;

public class CommonInfo
{
	public String cookie = null;
	public String date = null;
	public String host = null;
	public String accountId = null;
	public String userId = null;
	public String name = null;
	public String login = null;
	public String adminHost = null;


	/**************************************************************************
	 * Constructor
	 * 
	 * @param xml
	 **************************************************************************/
	public CommonInfo ( Element xml )
	{
		// An element with any other name leaves every field null; a missing child also leaves its
		// field null, since getChildText returns null for an absent child.
		if ( xml.getName().equals( "common" ) )
		{
			this.cookie = xml.getChildText( "cookie" );
			this.date = xml.getChildText( "date" );
			this.host = xml.getChildText( "host" );

			this.adminHost = xml.getChildText( "admin-host" );

			// accountId and the three user fields are read only when their account or user child
			// exists.
			if ( xml.getChild( "account" ) != null )
				this.accountId = xml.getChild( "account" ).getAttributeValue( "account-id" );

			if ( xml.getChild( "user" ) != null )
			{
				this.userId = xml.getChild( "user" ).getAttributeValue( "user-id" );
				this.name = xml.getChild( "user" ).getChildText( "name" );
				this.login = xml.getChild( "user" ).getChildText( "login" );
			}
		}
	}


}
