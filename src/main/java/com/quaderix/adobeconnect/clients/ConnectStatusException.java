package com.quaderix.adobeconnect.clients;

/**
 * Thrown when the server answers a status other than "ok", or a call is refused before it is sent.
 */
public class ConnectStatusException extends Exception
{
	public static final String CODE_INVALID = "invalid";
	public static final String SUBCODE_MISSING = "missing";

	private String statusCode = null;
	private String subCode = null;
	private String fieldId = null;


	public ConnectStatusException( String statusCode, String subCode, String fieldId, String details )
	{
		super( details + ": status " + statusCode );
		this.statusCode = statusCode;
		this.subCode = subCode;
		this.fieldId = fieldId;
	}


	public String getStatusCode ()
	{
		return statusCode;
	}


	public String getSubCode ()
	{
		return subCode;
	}


	public String getFieldId ()
	{
		return fieldId;
	}


	public void setFieldId ( String fieldId )
	{
		this.fieldId = fieldId;
	}
}
