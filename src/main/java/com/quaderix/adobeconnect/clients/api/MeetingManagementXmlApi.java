/*
 * createMeeting runs two requests in order. First comes a sco-update that creates a meeting SCO
 * from meeting.name, meeting.folderId and meeting.urlPath with the meeting type and icon. Then a
 * permissions-update grants principalId the host permission on the new SCO. The second request
 * needs the scoId parsed from the first reply, so the order cannot be swapped. The permission
 * reply is only logged, errors propagate, and the caller gets the Sco built from the first reply.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Sco;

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

public class MeetingManagementXmlApi extends XmlApi {
    private static Logger logger = Logger.getLogger(MeetingManagementXmlApi.class);
    
	public static Sco createMeeting( IConnectHttpClient client, Sco meeting, String principalId) throws Exception
	{
		// TODO: Check that the required parameters are present and throw an exception if they are not
		// (you'll need to create an exception).
		HttpEntity entity = null;
		try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "sco-update"));
            nameValuePairs.add(new BasicNameValuePair("name", meeting.name));
            nameValuePairs.add(new BasicNameValuePair("folder-id", meeting.folderId));
            nameValuePairs.add(new BasicNameValuePair("type", Sco.TYPE_MEETING));
            nameValuePairs.add(new BasicNameValuePair("icon", Sco.ICON_MEETING));
            nameValuePairs.add(new BasicNameValuePair("url-path", meeting.urlPath));
            
            // UTF-8 is requested so the meeting name and URL path are form-encoded in that
            // charset; the permissions request below uses the default charset.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    	    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
            
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities in server responses
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            // The new Sco comes from the sco child of the reply; its scoId becomes the acl-id of
            // the permission update.
            Sco newSco = new Sco(resultsXML.getChild("sco"));
            
			// A fresh post and parameter list are built rather than reusing the first request's.
			post = new HttpPost(client.getServerUrl());
		    nameValuePairs = new ArrayList<NameValuePair>();
		        
		    nameValuePairs.add(new BasicNameValuePair("action", "permissions-update"));
		    nameValuePairs.add(new BasicNameValuePair("acl-id", newSco.scoId));
		    nameValuePairs.add(new BasicNameValuePair("principal-id", principalId));
		    nameValuePairs.add(new BasicNameValuePair("permission-id", "host"));

		    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    resp = client.getHttpClient().execute(post, client.getHttpContext());
		    
		    // This overwrites the first entity, which EntityUtils.toString has already read to the
		    // end; the finally block only receives whichever entity was assigned last.
		    entity = resp.getEntity();
		    responseBody = EntityUtils.toString(entity);
		    logger.info(responseBody);	    
		    
            return newSco;
		} finally {
            // Once the request has been consumed, close the connection
            // (turning it over to the connection manager for reuse).
    		closeConnection(client.getHttpClient(), entity);
		}
	}
}
