package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Permission;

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

/**
 * Static wrappers around the permissions-info and permissions-update actions. Every method closes
 * the response entity in finally and lets exceptions reach the caller.
 */
public class PermissionManagementXmlApi extends XmlApi {
	private static Logger logger = Logger.getLogger(PermissionManagementXmlApi.class);

	/**
	 * Returns the permissions listed for aclId, or null when the reply has no permissions element.
	 * A null aclId throws in toString before any request is sent.
	 */
	public static List<Permission> listPermissionsInfo(
			IConnectHttpClient client, Long aclId) throws Exception {
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("action",
					"permissions-info"));

			nameValuePairs.add(new BasicNameValuePair("acl-id", aclId
					.toString()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse resp = client.getHttpClient().execute(post,
					client.getHttpContext());

			// get hold of the response entity
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.info(responseBody);

			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities in server responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element resultsXML = builder.build(new StringReader(responseBody))
					.getRootElement();

			// A reply without permissions, such as an error status, yields null rather than an
			// empty list.
			if (resultsXML.getChild("permissions") == null) {
				return null;
			}

			return Permission.getPermissionList(resultsXML
					.getChild("permissions"));

		} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
	}

	/**
	 * Sets permissionId for principalId on aclId. A null id throws before the request is sent. The
	 * reply is only logged, so a rejected update is not reported.
	 */
	public static void updatePermission(IConnectHttpClient client, Long aclId,
			Long principalId, String permissionId) throws Exception {
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("action",
					"permissions-update"));
			nameValuePairs.add(new BasicNameValuePair("principal-id",
					principalId.toString()));
			nameValuePairs.add(new BasicNameValuePair("acl-id", aclId
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("permission-id",
					permissionId));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse resp = client.getHttpClient().execute(post,
					client.getHttpContext());

			// get hold of the response entity
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.info(responseBody);
		} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
	}

	/**
	 * Returns true only if the reply lists at least one principal under permissions. The filters
	 * restrict that to principalId holding view, host or mini-host. Any other permission, or a missing
	 * permissions element, gives false.
	 */
	public static Boolean isPrincipalOnPermissionsList(
			IConnectHttpClient client, String aclId, String principalId)
			throws Exception {
		logger.info("isUserOnPermissionsList");
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("action",
					"permissions-info"));
			nameValuePairs.add(new BasicNameValuePair("acl-id", aclId));

			nameValuePairs.add(new BasicNameValuePair("filter-principal-id",
					principalId.toString()));
			// The filter-permission-id key is repeated once per permission, so a match on any one
			// of the three counts.
			nameValuePairs
					.add(new BasicNameValuePair("filter-permission-id", "view"));
			nameValuePairs
					.add(new BasicNameValuePair("filter-permission-id", "host"));
			nameValuePairs
					.add(new BasicNameValuePair("filter-permission-id", "mini-host"));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse resp = client.getHttpClient().execute(post,
					client.getHttpContext());

			// get hold of the response entity
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.info(responseBody);

			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities in server responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element resultsXML = builder.build(new StringReader(responseBody))
					.getRootElement();

			Element permissionsXML = resultsXML.getChild("permissions");

			if (permissionsXML != null
					&& permissionsXML.getChild("principal") != null)
				return true;

		} finally {
			// Once the request has been consumed, close the connection
			// (turning it over to the connection manager for reuse).
			closeConnection(client.getHttpClient(), entity);
		}
		// Reached when nothing matched. Exceptions skip this line and reach the caller.
		return false;
	}

	/**
	 * Sends the same permissions-update request as updatePermission but takes string ids. A null
	 * principalId or aclId throws in toString before the request is sent.
	 */
	public static void addPrincipalToPermissionsList(IConnectHttpClient client,
			String aclId, String principalId, String permissionId)
			throws Exception {
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action",
					"permissions-update"));
			nameValuePairs.add(new BasicNameValuePair("principal-id",
					principalId.toString()));
			nameValuePairs.add(new BasicNameValuePair("acl-id", aclId
					.toString()));
			nameValuePairs.add(new BasicNameValuePair("permission-id",
					permissionId));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse resp = client.getHttpClient().execute(post,
					client.getHttpContext());
			entity = resp.getEntity();
			String responseBody = EntityUtils.toString(entity);
			logger.info(responseBody);
		} finally {
			// Once the request has been consumed, close the connection
			closeConnection(client.getHttpClient(), entity);
		}
	}
}
