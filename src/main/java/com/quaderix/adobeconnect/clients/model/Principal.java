/*
 * Holds a principal's id, name and login, filled through setters or parsed from XML. The Element
 * constructor reads the id from the principal-id attribute and the name and login from child
 * elements. getPrincipals applies that constructor to each principal child of a parent element and
 * returns the results as a list. User adds the fields for creating users on top of these three.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Principal
{
	private Long principalId;
	private String name;
	private String login;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public Principal()
	{

	}


	/**
	 * Only a "principal" element fills the fields. Any other element leaves them null.
	 */
	public Principal( Element xml )
	{
		if ( xml.getName().equals( "principal" ) )
		{
			// parseLong throws NumberFormatException when principal-id is missing or not a number.
			// Through getPrincipals, that aborts the whole list.
			this.principalId = Long.parseLong( xml.getAttributeValue( "principal-id" ) );
			this.name = xml.getChildText( "name" );
			this.login = xml.getChildText( "login" );
		}
	}


	/**************************************************************************
	 * Get Principals
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<Principal> getPrincipals ( Element xml ) throws Exception
	{
		// Only direct principal children are read, in document order.
		List<Element> xmlPrincipals = xml.getChildren( "principal" );
		// A parent with no principal children gives an empty list, never null.
		ArrayList<Principal> principals = new ArrayList<Principal>();

		for ( Element xmlPrincipal : xmlPrincipals )
		{
			principals.add( new Principal( xmlPrincipal ) );
		}

		return principals;
	}


	/**************************************************************************
	 * Get & Set methods
	 **************************************************************************/
	public Long getPrincipalId ()
	{
		return principalId;
	}


	public void setPrincipalId ( Long principalId )
	{
		this.principalId = principalId;
	}


	public String getName ()
	{
		return name;
	}


	public void setName ( String name )
	{
		this.name = name;
	}


	public String getLogin ()
	{
		return login;
	}


	public void setLogin ( String login )
	{
		this.login = login;
	}
}
