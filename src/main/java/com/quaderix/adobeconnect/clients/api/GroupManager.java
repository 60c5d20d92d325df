/*
 * Handles group membership against the server URL from IConnectHttpClient. Adding and removing a
 * principal share one private request builder that differs only in is-member. Listing a group's
 * members posts a principal-list query and maps the principal-list element to Principal objects.
 * Each call builds a form-encoded POST, runs it with the client's HttpClient and HttpContext, logs
 * the raw reply and releases the entity through XmlApi.closeConnection in a finally block.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Principal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class GroupManager extends XmlApi {
	private static Logger logger = Logger.getLogger(GroupManager.class);

	/**
	 * Sends one group-membership-update request that covers every id in groupIds. isAdd becomes
	 * is-member "true" or "false". Failures inside the try are logged and rethrown. The reply is
	 * never parsed, so a server-side refusal goes unnoticed.
	 */
	private static void addOrRemoveGroups(IConnectHttpClient client, String principalId, String groupIds, Boolean isAdd) throws IOException, ClientProtocolException, Exception {
		HttpEntity entity = null;
		// groupIds is comma-separated and split before the try, so a null value fails before any
		// request or logging. For example "12,34" yields two group-id values; "12, 34" keeps the
		// space in " 34", and "" yields one empty id.
		String[] ids = groupIds.split(",");
		
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("action", "group-membership-update"));
	        
	        // Each id repeats the group-id parameter within the same single request.
	        for (int i=0; i < ids.length; i++) {
		        nameValuePairs.add(new BasicNameValuePair("group-id", ids[i]));	        	
	        }
	        
	        nameValuePairs.add(new BasicNameValuePair("principal-id", principalId));
	        // isAdd is unboxed here; the two public callers always pass true or false.
	        nameValuePairs.add(new BasicNameValuePair("is-member", Boolean.toString(isAdd)));
	        
	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
    	    
    	    //Get hold of the response entity
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
            
		} catch (Exception e) {
    		logger.error("Unexpected error in ContentManagerApi.trackClientStatistics()...", e);
    		// Unlike the other methods here that catch, this one rethrows after logging, so
    		// membership failures reach the caller.
    		throw e;
    	} finally {
            // Once the request has been consumed, close the connection
            // (turning it over to the connection manager for reuse).
    		closeConnection(client.getHttpClient(), entity);
        }
	}
	
	/**
	 * groupIds uses the comma-separated form handled by addOrRemoveGroups, so several groups go in
	 * one request.
	 */
	public static void addUserToGroups(IConnectHttpClient client, String principalId, String groupIds) throws Exception {
		addOrRemoveGroups(client, principalId, groupIds, true);
	}

	public static void removeUserFromGroups(IConnectHttpClient client, String principalId, String groupIds) throws Exception {
		addOrRemoveGroups(client, principalId, groupIds, false);
	}
	
	
	/**
	 * No catch block, so network and parse errors propagate. null for likeName, filterType or
	 * filterRows leaves that filter out. Each filterType entry is sent as its own filter-type
	 * parameter. Returns null when the reply has no principal-list element.
	 */
	public static List<Principal> listGroupMembers(IConnectHttpClient client, String groupId, String likeName, List<String> filterType, String filterRows) throws Exception {
        HttpEntity entity = null;
        try
        {
            logger.info("Calling PrincipalManagementXmlApi.listPrincipals()...");
            HttpPost post = new HttpPost(client.getServerUrl());
            // The capacity of 1 is only a starting size; the list grows as filters are added.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("action", "principal-list"));
            nameValuePairs.add(new BasicNameValuePair("group-id", groupId));
            // This restricts the listing to principals that are currently members of groupId.
            nameValuePairs.add(new BasicNameValuePair("filter-is-member", "true"));
            
            if (likeName != null) {
                nameValuePairs.add(new BasicNameValuePair("filter-like-name", likeName));            	
            }
            
            if (filterType != null) {
            	for (String type : filterType) {
                    nameValuePairs.add(new BasicNameValuePair("filter-type", type));    	            
            	}
            }
            
            if (filterRows != null) {
                nameValuePairs.add(new BasicNameValuePair("filter-rows", filterRows));
            }
            
            // The full parameter list is logged before sending.
            logger.info(nameValuePairs.toString());
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());

            // get hold of the response entity
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
            logger.info("PrincipalManagementXmlApi.listContents() successful.");
            
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities in server responses
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            // A reply without principal-list, such as an error status, yields null rather than an
            // empty list.
            if( resultsXML.getChild("principal-list")==null )
            	return null;
            return Principal.getPrincipals(resultsXML.getChild("principal-list"));
        } finally {
            // Once the request has been consumed, close the connection
            // (turning it back over to the connection manager for reuse).
            closeConnection(client.getHttpClient(), entity, client.getHttpContext());
        }
	}
}
