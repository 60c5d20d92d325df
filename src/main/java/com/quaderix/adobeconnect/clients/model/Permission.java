/*
 * Models one principal's entry in a permission list, built from a principal XML element or by hand
 * through the no-argument constructor and setters. getPermissionList turns every principal child
 * of a given element into a Permission, in document order.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Permission
{
	private Long principalId;
	private String name;
	private String login;
	private String displayUid;
	private String permissionId = null;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public Permission()
	{

	}


	public Permission( Element xml )
	{
		// An element not named principal leaves every field null, including principalId.
		if ( xml.getName().equals( "principal" ) )
		{

			// The two named principal-id values map to the fixed ids -10 and -12; any other value
			// must parse as a long or NumberFormatException is thrown, and a missing principal-id
			// attribute throws NullPointerException at equals.
			if ( xml.getAttributeValue( "principal-id" ).equals( "public-access" ) )
				this.principalId = -10L;
			else if ( xml.getAttributeValue( "principal-id" ).equals( "logged-in-access" ) )
				this.principalId = -12L;
			else
				this.principalId = Long.parseLong( xml.getAttributeValue( "principal-id" ) );

			this.permissionId = xml.getAttributeValue( "permission-id" );
			this.name = xml.getChildText( "name" );
			this.login = xml.getChildText( "login" );
			this.displayUid = xml.getChildText( "display-uid" );
		}
	}


	/**************************************************************************
	 * Get Permission List
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<Permission> getPermissionList ( Element xml ) throws Exception
	{
		// With no principal children the result is an empty list; an exception from any one
		// element stops the whole list from being returned.
		List<Element> xmlPermissionList = xml.getChildren( "principal" );
		if ( xmlPermissionList != null )
		{
			ArrayList<Permission> permissionList = new ArrayList<Permission>();

			for ( Element xmlPermission : xmlPermissionList )
			{
				Permission permission = new Permission( xmlPermission );
				permissionList.add( permission );
			}

			return permissionList;
		}

		else
			return null;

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


	public String getDisplayUid ()
	{
		return displayUid;
	}


	public void setDisplayUid ( String displayUid )
	{
		this.displayUid = displayUid;
	}


	public String getPermissionId ()
	{
		return permissionId;
	}


	public void setPermissionId ( String permissionId )
	{
		this.permissionId = permissionId;
	}

}
