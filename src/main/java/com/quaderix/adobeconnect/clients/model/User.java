/*
 * Carries the fields that go beyond a Principal's id, name and login: type, first and last name,
 * email, password and a map of custom fields. It has no XML parsing. Every field is set by the
 * caller and stays null until set.
 */
package com.quaderix.adobeconnect.clients.model;

import java.util.Map;

public class User extends Principal
{
	private String type;
	private String firstName;
	private String lastName;
	private String email;
	private String password;

	/**
	 * Custom field id to value; blank values are not sent.
	 */
	private Map<String, String> customFieldData;


	/**************************************************************************
	 * Constructor
	 **************************************************************************/
	public User()
	{

	}


	/**************************************************************************
	 * Get & Set methods
	 **************************************************************************/
	public String getType ()
	{
		return type;
	}


	public void setType ( String type )
	{
		this.type = type;
	}


	public String getFirstName ()
	{
		return firstName;
	}


	public void setFirstName ( String firstName )
	{
		this.firstName = firstName;
	}


	public String getLastName ()
	{
		return lastName;
	}


	public void setLastName ( String lastName )
	{
		this.lastName = lastName;
	}


	public String getEmail ()
	{
		return email;
	}


	public void setEmail ( String email )
	{
		this.email = email;
	}


	public String getPassword ()
	{
		return password;
	}


	public void setPassword ( String password )
	{
		this.password = password;
	}


	public Map<String, String> getCustomFieldData ()
	{
		return customFieldData;
	}


	public void setCustomFieldData ( Map<String, String> customFieldData )
	{
		// Stores the caller's map itself, not a copy, so later changes to that map show through
		// getCustomFieldData.
		this.customFieldData = customFieldData;
	}
}
