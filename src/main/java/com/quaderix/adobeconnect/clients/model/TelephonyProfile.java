/*
 * Represents a telephony profile and its provider-specific settings. Profiles are built by hand
 * through a constructor, or from a profile element through getTelephonyProfile, which reads only
 * the fixed attributes and children, or getTelephonyProfileWithFields, which also copies every
 * child of a separate fields element whose name starts with x-tel into a name-to-value map.
 * getTelephonyProfiles runs getTelephonyProfile over each profile child of a telephony-profiles
 * element, and the map is filled through addTelephonyField and read back by field name.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class TelephonyProfile
{
	public String profileId = null;
	public String providerId = null;
	public String profileStatus = null;
	public String providerType = null;
	public String adaptorId = null;
	public String name = null;
	public String profileName = null;

	/**
	 * Keys are field element names; each profile gets its own map, empty until fields are added.
	 */
	private HashMap<String, String> profileFieldMap = new HashMap<String, String>(); 
	
	
	/*******************************************************************************
	 * Constructor
	 * 
	 * @param profileId
	 * @param providerId
	 * @param profileStatus
	 * @param adaptorId
	 * @param name
	 * @param profileName
	 ******************************************************************************/
	public TelephonyProfile( String profileId, String providerId, String profileStatus, String adaptorId, String name,
			String profileName )
	{
		this.profileId = profileId;
		this.providerId = providerId;
		this.profileStatus = profileStatus;
		this.adaptorId = adaptorId;
		this.name = name;
		this.profileName = profileName;
	}


	/**
	 * Sets only providerId and profileName; profileId, status, adaptor and name stay null.
	 */
	public TelephonyProfile( String providerId, String profileName )
	{
		this.providerId = providerId;
		this.profileName = profileName;
	}

	
	/*******************************************************************************
	 * addTelephonyField method
	 * 
	 * @param fieldName
	 * @param fieldValue
	 ******************************************************************************/
	public void addTelephonyField( String fieldName, String fieldValue )
	{
		// A repeated field name replaces the earlier value, and HashMap also accepts a null name
		// or value.
		profileFieldMap.put( fieldName, fieldValue );
	}
	
	
	/*******************************************************************************
	 * getTelephonyField method
	 * 
	 * @param fieldName
	 * @return
	 ******************************************************************************/
	public String getTelephonyField( String fieldName )
	{
		// Returns null both for an unknown name and for a name stored with a null value.
		return profileFieldMap.get( fieldName );
	}
	
	
	/*******************************************************************************
	 * getTelephonyFieldNameSet method
	 * 
	 * @return
	 ******************************************************************************/
	public Set<String> getTelephonyFieldNameSet()
	{
		// The key set is a live view of the map: later additions appear in it, and removing a name
		// from it removes that field from the profile.
		return profileFieldMap.keySet();
	}
	

	/*******************************************************************************
	 * getTelephonyProfile method
	 * 
	 * @param xmlProfile
	 * @return
	 ******************************************************************************/
	public static TelephonyProfile getTelephonyProfile( Element xmlProfile )
	{
		// Any exception while reading, such as from a null element, is swallowed and null is
		// returned instead.
		try
		{
			TelephonyProfile profile = new TelephonyProfile( xmlProfile.getAttributeValue( "profile-id" ),
					xmlProfile.getAttributeValue( "provider-id" ),
					xmlProfile.getAttributeValue( "profile-status" ),
					xmlProfile.getChildText( "adaptor-id" ),
					xmlProfile.getChildText( "name" ),
					xmlProfile.getChildText( "profile-name" ) );

			return profile;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	
	/*******************************************************************************
	 * getTelephonyProfileWithFields method
	 * 
	 * @param xmlProfile
	 * @param xmlProfileFields
	 * @return
	 ******************************************************************************/
	public static TelephonyProfile getTelephonyProfileWithFields( Element xmlProfile, Element xmlProfileFields )
	{
		try
		{
			TelephonyProfile profile = new TelephonyProfile( xmlProfile.getAttributeValue( "profile-id" ),
					xmlProfile.getAttributeValue( "provider-id" ),
					xmlProfile.getAttributeValue( "profile-status" ),
					xmlProfile.getChildText( "adaptor-id" ),
					xmlProfile.getChildText( "name" ),
					xmlProfile.getChildText( "profile-name" ) );
			
			// A null fields element gives a profile with an empty field map.
			if ( xmlProfileFields != null )
			{
				List<Element> xmlFields = xmlProfileFields.getChildren();
				for ( Element xmlField : xmlFields )
				{
					// Only names with the x-tel prefix are kept: a child x-tel-number would be
					// stored with its text, while a child name would be skipped.
					if ( xmlField.getName().startsWith( "x-tel" ) )
						profile.addTelephonyField( xmlField.getName(), xmlField.getText() );
				}
			}

			return profile;
		}
		catch ( Exception e )
		{
			return null;
		}
	}
	

	/***************************************************************************
	 * Get TelephonyProfile List
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<TelephonyProfile> getTelephonyProfiles( Element xml ) throws Exception
	{
		// Any other root name returns null; a root with no profile children returns an empty list.
		if ( xml.getName().equals( "telephony-profiles" ) )
		{
			ArrayList<TelephonyProfile> profiles = new ArrayList<TelephonyProfile>();
			
			List<Element> xmlProfileList = xml.getChildren( "profile" );
			
			for ( Element xmlProfile : xmlProfileList )
			{
				// A profile that fails to build comes back as null and is still added, so callers
				// may find null entries in the list.
				TelephonyProfile profile = getTelephonyProfile( xmlProfile );
				profiles.add( profile );
			}
		
			return profiles;
		}
		else
			return null;
	}

}
