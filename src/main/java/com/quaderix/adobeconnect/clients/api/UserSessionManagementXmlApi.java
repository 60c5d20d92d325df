/*
 * Runs the user-sessions-job action on the server and turns its XML reply into UserSession
 * objects. listUserSessions builds a form POST from the action name plus caller-supplied filters,
 * sends it through the client's HTTP client and context, reads the whole body as a string, parses
 * it with JDOM and hands the user-sessions element to UserSession.getUserSessions. The connection
 * is closed in a finally block whether the call returns or throws.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.UserSession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UserSessionManagementXmlApi extends XmlApi
{
	private static Logger logger = Logger.getLogger( UserSessionManagementXmlApi.class );


	/***************************************************************************
	 * List User Sessions
	 * 
	 * @param client
	 * @param filter entries of the form "key=value"
	 * @return
	 * @throws Exception
	 **************************************************************************/
	public static List<UserSession> listUserSessions ( IConnectHttpClient client, List<String> filter ) throws Exception
	{
		HttpResponse resp;
		HttpEntity entity = null;

		try
		{
			logger.debug( "Calling ConnectHttpClient.listUserSessions()..." );

			HttpPost httpPost = new HttpPost( client.getServerUrl() );

			// The action pair is always first; the list grows past its initial capacity of 1 as
			// filter pairs are appended after it.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 1 );
			nameValuePairs.add( new BasicNameValuePair( "action", "user-sessions-job" ) );

			// Collect all filter values
			for ( String keyValue : filter )
			{
				// Each entry needs text on both sides of '=': "type=meeting" becomes key "type"
				// and value "meeting", while an entry with nothing after '=' yields one piece and
				// index 1 throws; a null filter list throws before any request is sent.
				String[] splitValues = keyValue.split( "=" );
				nameValuePairs.add( new BasicNameValuePair( splitValues[0], splitValues[1] ) );
			}

			logger.debug( nameValuePairs.toString() );

			httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

			resp = client.getHttpClient().execute( httpPost, client.getHttpContext() );

			entity = resp.getEntity();

			// Holding the body as one string lets the same text go to the debug log and then to
			// the parser.
			String responseBody = EntityUtils.toString( entity );
			logger.debug( responseBody );

			logger.debug( "ConnectHttpClient.listUserSessions() successful." );

			// Parse the user sessions from the response
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities in the server response
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			Element resultsXML = builder.build( new StringReader( responseBody ) ).getRootElement();

			// A reply whose root has no user-sessions child gives null rather than an empty list,
			// so callers must check for null.
			if ( resultsXML.getChild( "user-sessions" ) == null )
				return null;
			return UserSession.getUserSessions( resultsXML.getChild( "user-sessions" ) );

		}
		finally
		{
			// There is no catch, so HTTP and parse errors reach the caller after this cleanup;
			// entity is still null if execute failed.
			closeConnection( client.getHttpClient(), entity, client.getHttpContext() );
		}
	}
}
