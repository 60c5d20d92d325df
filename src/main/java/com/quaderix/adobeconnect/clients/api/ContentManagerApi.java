/*
 * Posts a cirrux.track-client-stats action to the server URL from IConnectHttpClient, carrying the
 * cookie, IP address, bandwidth, latency and edge-server id taken from a ClientDetails. It then
 * parses the XML reply and builds a new ClientDetails from its client-details element. The
 * HttpClient and HttpContext both come from the client, and the entity is released through
 * XmlApi.closeConnection.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.ClientDetails;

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

public class ContentManagerApi extends XmlApi {
	private static Logger logger = Logger.getLogger(ContentManagerApi.class);

	/**
	 * Failures inside the try are logged and not rethrown, so callers see null instead of an
	 * exception; the finally block still hands the entity to closeConnection.
	 */
	public static ClientDetails trackClientStatitistics(
			IConnectHttpClient client, ClientDetails details) throws Exception {
		
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("action", "cirrux.track-client-stats"));
			nameValuePairs.add(new BasicNameValuePair("cookie", details.getCookie()));
			nameValuePairs.add(new BasicNameValuePair("ip-address", details.getIpAddress()));
			nameValuePairs.add(new BasicNameValuePair("bandwidth", details.getBandwidth()));
			nameValuePairs.add(new BasicNameValuePair("latency", details.getLatency()));
			nameValuePairs.add(new BasicNameValuePair("edge-server-id", details.getEdgeServerId()));
			
			// No charset is given here, so the library's default form encoding applies, unlike
			// createMeeting, which asks for UTF-8.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());

			//Get hold of the response entity
			entity = resp.getEntity();
			// The whole body is read into a string first so it can be logged before being parsed.
			String responseBody = EntityUtils.toString(entity);
			logger.info(responseBody);
			
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities in server responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
			
			// The details come only from the client-details child of the root; other parts of the
			// reply are ignored.
			ClientDetails newDetails = new ClientDetails(resultsXML.getChild("client-details"));
			return newDetails;
    	} catch (Exception e) {
    		logger.error("Unexpected error in ContentManagerApi.trackClientStatistics()...", e);
    	} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
		return null;
	}
}
