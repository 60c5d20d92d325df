/*
 * Represents one SCO sent to or returned by the server, carrying its ids, name, type, icon, URL
 * path, dates and, for shortcut SCOs, tree id and domain name. Instances come from the XML
 * constructor, one per sco element through getScos, or from the other constructors plus setters
 * when a caller builds a SCO to create, as TrainingManagementXmlApi does after setting type and
 * icon from the constants here. Every value is kept as a string, so ids and dates are neither
 * parsed nor checked.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Sco
{
	/**
	 * These values are written into the type field; createCourse uses content, createCurriculum
	 * uses curriculum and createCurriculumFolder uses folder.
	 */
	public static String TYPE_CONTENT = "content";
	public static String TYPE_MEETING = "meeting";
	public static String TYPE_FOLDER = "folder";
	public static String TYPE_CURRICULUM = "curriculum";

	/**
	 * These values go into the icon field; createCourse pairs type content with icon course, so a
	 * course and other content share one type and differ only by icon.
	 */
	public static String ICON_MEETING = "meeting";
	public static String ICON_ARCHIVE = "archive";
	public static String ICON_COURSE = "course";
	public static String ICON_FOLDER = "folder";
	public static String ICON_CURRICULUM = "curriculum";

	/**
	 * Fields are public and also reached through getters and setters; both routes read and write
	 * the same value.
	 */
	public String scoId = null;
	public String accountId = null;
	public String folderId = null;
	public String sourceScoId = null;
	public String name = null;
	public String description = null;
	public String type = null;
	public String icon = null;
	public String urlPath = null;
	public String treeId = null;
	public String domainName = null;
	public String version = null;
	public String dateBegin = null;
	public String dateEnd = null;
	public String dateCreated = null;
	public String dateModified = null;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public Sco()
	{

	}


	/**
	 * Sets only these five fields; every other field stays null.
	 */
	public Sco( String scoId, String name, String type, String icon, String urlPath )
	{
		this.scoId = scoId;
		this.name = name;
		this.type = type;
		this.icon = icon;
		this.urlPath = urlPath;
	}


	public Sco( Element xml )
	{
		// An element not named sco leaves all fields null. Ids, type, icon and version come from
		// attributes, while name, path, dates and source id come from child elements; any absent
		// one stays null, and description is never read from XML.
		if ( xml.getName().equals( "sco" ) )
		{
			this.scoId = xml.getAttributeValue( "sco-id" );
			this.accountId = xml.getAttributeValue( "account-id" );
			this.folderId = xml.getAttributeValue( "folder-id" );
			this.type = xml.getAttributeValue( "type" );
			this.icon = xml.getAttributeValue( "icon" );
			this.version = xml.getAttributeValue( "version" ); // resource version

			this.name = xml.getChildText( "name" );
			this.urlPath = xml.getChildText( "url-path" );
			this.dateCreated = xml.getChildText( "date-created" );
			this.dateModified = xml.getChildText( "date-modified" );
			this.dateBegin = xml.getChildText( "date-begin" );
			this.dateEnd = xml.getChildText( "date-end" );
			this.sourceScoId = xml.getChildText( "source-sco-id" );

			// Shortcut SCO values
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
	public static List<Sco> getScos( Element xml ) throws Exception
	{
		// Builds one Sco per direct sco child, in document order; an element with no sco children
		// gives an empty list.
		List<Element> xmlScos = xml.getChildren( "sco" );
		if ( xmlScos != null )
		{
			ArrayList<Sco> scos = new ArrayList<Sco>();

			for ( Element xmlSco : xmlScos )
			{
				Sco sco = new Sco( xmlSco );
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


	public String getAccountId ()
	{
		return accountId;
	}


	public void setAccountId ( String accountId )
	{
		this.accountId = accountId;
	}


	public String getFolderId ()
	{
		return folderId;
	}


	public void setFolderId ( String folderId )
	{
		this.folderId = folderId;
	}


	public String getName ()
	{
		return name;
	}


	public void setName ( String name )
	{
		this.name = name;
	}


	public String getSourceScoId ()
	{
		return sourceScoId;
	}


	public void setSourceScoId ( String sourceScoId )
	{
		this.sourceScoId = sourceScoId;
	}


	public String getDescription ()
	{
		return description;
	}


	public void setDescription ( String description )
	{
		this.description = description;
	}


	public String getType ()
	{
		return type;
	}


	public void setType ( String type )
	{
		this.type = type;
	}


	public String getIcon ()
	{
		return icon;
	}


	public void setIcon ( String icon )
	{
		this.icon = icon;
	}


	public String getUrlPath ()
	{
		return urlPath;
	}


	public void setUrlPath ( String urlPath )
	{
		this.urlPath = urlPath;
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


	public String getVersion ()
	{
		return version;
	}


	public void setVersion ( String version )
	{
		this.version = version;
	}


	public String getDateBegin ()
	{
		return dateBegin;
	}


	public void setDateBegin ( String dateBegin )
	{
		this.dateBegin = dateBegin;
	}


	public String getDateEnd ()
	{
		return dateEnd;
	}


	public void setDateEnd ( String dateEnd )
	{
		this.dateEnd = dateEnd;
	}


	public String getDateCreated ()
	{
		return dateCreated;
	}


	public void setDateCreated ( String dateCreated )
	{
		this.dateCreated = dateCreated;
	}


	public String getDateModified ()
	{
		return dateModified;
	}


	public void setDateModified ( String dateModified )
	{
		this.dateModified = dateModified;
	}


	@Override
	public String toString ()
	{
		// description, sourceScoId, dateBegin and dateEnd are left out of this string, and a null
		// field prints as null.
		StringBuffer sb = new StringBuffer();

		sb.append( "Sco" );
		sb.append( "[scoId=" + this.scoId + "," );
		sb.append( "accountId=" + this.accountId + "," );
		sb.append( "folderId=" + this.folderId + "," );
		sb.append( "version=" + this.version + "," );
		sb.append( "name=" + this.name + "," );
		sb.append( "type=" + this.type + "," );
		sb.append( "icon=" + this.icon + "," );
		sb.append( "urlPath=" + this.urlPath + "," );
		sb.append( "dateCreated=" + this.dateCreated + "," );
		sb.append( "dateModified=" + this.dateModified + "," );
		sb.append( "treeId=" + this.treeId + "," );
		sb.append( "domainName=" + this.domainName + "]" );

		return sb.toString();
	}
}
