/*
 * Holds a shortcut SCO entry: its id, shortcut type, tree id and domain name. getScos maps each
 * sco child of a listing element to one ScoShortcut through the XML constructor, and the TYPE_
 * constants give the type strings callers can compare with the type field.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ScoShortcut
{
	public static String TYPE_USER_CONTENT = "user-content";
	public static String TYPE_MY_CONTENT = "my-content";
	public static String TYPE_SHARED_MEETINGS = "meetings";
	public static String TYPE_MY_MEETINGS = "my-meetings";
	public static String TYPE_MY_EVENTS = "my-events";
	public static String TYPE_MY_TRAINING = "my-courses";

	public String scoId = null;
	public String type = null;
	public String treeId = null;
	public String domainName = null;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public ScoShortcut()
	{

	}


	/**
	 * Arguments come as scoId, treeId, type, domainName, unlike the field order; swapping type and
	 * treeId still compiles but stores the wrong values.
	 */
	public ScoShortcut( String scoId, String treeId, String type, String domainName )
	{
		this.scoId = scoId;
		this.treeId = treeId;
		this.type = type;
		this.domainName = domainName;
	}


	public ScoShortcut( Element xml )
	{
		// Reads just four values; an element not named sco leaves them all null, and a missing
		// attribute or domain-name child stays null.
		if ( xml.getName().equals( "sco" ) )
		{
			this.scoId = xml.getAttributeValue( "sco-id" );
			this.type = xml.getAttributeValue( "type" );
			this.treeId = xml.getAttributeValue( "tree-id" );
			this.domainName = xml.getChildText( "domain-name" );
		}
	}


	/**************************************************************************
	 * Get SCOs
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<ScoShortcut> getScos( Element xml ) throws Exception
	{
		// One entry per sco child in document order; an element with none gives an empty list.
		List<Element> xmlScos = xml.getChildren( "sco" );
		if ( xmlScos != null )
		{
			ArrayList<ScoShortcut> scos = new ArrayList<ScoShortcut>();

			for ( Element xmlSco : xmlScos )
			{
				ScoShortcut sco = new ScoShortcut( xmlSco );
				scos.add( sco );
			}

			return scos;
	}
		else
			return null;

	}


	/**************************************************************************
	 * Get & Set methods
	 **************************************************************************/
	public String getScoId ()
	{
		return scoId;
	}


	public void setScoId ( String scoId )
	{
		this.scoId = scoId;
	}


	public String getType ()
	{
		return type;
	}


	public void setType ( String type )
	{
		this.type = type;
	}


	public String getTreeId ()
	{
		return treeId;
	}


	public void setTreeId ( String treeId )
	{
		this.treeId = treeId;
	}


	public String getDomainName ()
	{
		return domainName;
	}


	public void setDomainName ( String domainName )
	{
		this.domainName = domainName;
	}
}
