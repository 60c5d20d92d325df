/*
 * Manages telephony profiles through form POSTs to the server's XML API: create, update, delete,
 * list and fetch one by id. Each method posts its action and ids, reads the full reply, and
 * releases the entity through the inherited closeConnection in a finally block. The create and
 * update requests send a profile's fields as field-id/value pairs taken from its field name set.
 * Replies with data are parsed with an entity-restricted parser and turned into TelephonyProfile
 * objects.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.TelephonyProfile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

public class TelephonyManager extends XmlApi {

    private static Logger logger = Logger.getLogger(TelephonyManager.class);

    /**
     * Builds a parser with the same settings as in ScoManagementXmlApi. Each method builds its own
     * parser, so none is shared between calls.
     */
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Sends telephony-profile-update with no profile-id, so a new profile is requested under
     * aclId. The returned profile is built from the reply's telephony-profile and
     * telephony-profile-fields elements together, and either may be null if the reply lacks it.
     */
    public static TelephonyProfile createTelephonyAudioProfile(IConnectHttpClient client, String aclId, TelephonyProfile profile) throws Exception {
        HttpEntity e = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "telephony-profile-update"));
            nameValuePairs.add(new BasicNameValuePair("acl-id", aclId));
            nameValuePairs.add(new BasicNameValuePair("profile-name", profile.profileName));
            nameValuePairs.add(new BasicNameValuePair("provider-id", profile.providerId));

            // Each key adds a field-id pair followed at once by its value pair, so the two stay
            // adjacent. For keys x and y the form reads field-id=x&value=…&field-id=y&value=…,
            // with key order set by the set's iteration.
            Set<String> keys = profile.getTelephonyFieldNameSet();
            for (String key : keys) {
                nameValuePairs.add(new BasicNameValuePair("field-id", key));
                nameValuePairs.add(new BasicNameValuePair("value", profile.getTelephonyField(key)));
            }

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.info(responseBody);
            logger.info("ConnectHttpClient.getTelephonyAudioProfile() successful.");

            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            TelephonyProfile newProfile = TelephonyProfile.getTelephonyProfileWithFields(
                    resultsXML.getChild("telephony-profile"),
                    resultsXML.getChild("telephony-profile-fields"));

            return newProfile;
        } finally {
            closeConnection(client.getHttpClient(), e);
        }
    }

    /**
     * Matches the create request plus profile-id and profile-status. The reply is only logged, so
     * the caller gets no updated profile back.
     */
    public static void updateTelephonyAudioProfile(IConnectHttpClient client, String aclId, String profileId, TelephonyProfile profile) throws Exception {
        HttpEntity e = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "telephony-profile-update"));
            nameValuePairs.add(new BasicNameValuePair("acl-id", aclId));
            nameValuePairs.add(new BasicNameValuePair("profile-id", profileId));
            nameValuePairs.add(new BasicNameValuePair("profile-name", profile.profileName));
            nameValuePairs.add(new BasicNameValuePair("provider-id", profile.providerId));
            // profile-status is sent only on update; the create request carries no status field.
            nameValuePairs.add(new BasicNameValuePair("profile-status", profile.profileStatus));

            Set<String> keys = profile.getTelephonyFieldNameSet();
            for (String key : keys) {
                nameValuePairs.add(new BasicNameValuePair("field-id", key));
                nameValuePairs.add(new BasicNameValuePair("value", profile.getTelephonyField(key)));
            }

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.info(responseBody);
        } finally {
            closeConnection(client.getHttpClient(), e);
        }
    }

    /**
     * Sends only the action and profile-id, and the reply is logged without being parsed.
     */
    public static void deleteTelephonyAudioProfile(IConnectHttpClient client, String profileId) throws Exception {
        HttpEntity e = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "telephony-profile-delete"));
            nameValuePairs.add(new BasicNameValuePair("profile-id", profileId));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.info(responseBody);
        } finally {
            closeConnection(client.getHttpClient(), e);
        }
    }

    /**
     * Returns null, not an empty list, when the reply has no telephony-profiles element.
     */
    public static List<TelephonyProfile> listTelephonyProfiles(IConnectHttpClient client) throws Exception {
        logger.info("Calling ConnectHttpClient.listTelephonyProfiles()...");
        HttpEntity e = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("action", "telephony-profile-list"));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.info(responseBody);
            logger.info("ConnectHttpClient.listTelephonyProfiles() successful.");

            /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            if (resultsXML.getChild("telephony-profiles") == null)
                return null;
            else
                return TelephonyProfile.getTelephonyProfiles(resultsXML.getChild("telephony-profiles"));
        } finally {
            closeConnection(client.getHttpClient(), e);
        }
    }

    /**
     * Fetches one profile by id, then combines its profile and field elements through the same
     * factory method used by createTelephonyAudioProfile.
     */
    public static TelephonyProfile getTelephonyAudioProfile(IConnectHttpClient client, String profileId) throws Exception {
        logger.info("Calling ConnectHttpClient.getTelephonyAudioProfile()...");
        HttpEntity e = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("action", "telephony-profile-info"));
            nameValuePairs.add(new BasicNameValuePair("profile-id", profileId));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.info(responseBody);
            logger.info("ConnectHttpClient.getTelephonyAudioProfile() successful.");

            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            TelephonyProfile profile = TelephonyProfile.getTelephonyProfileWithFields(
                    resultsXML.getChild("telephony-profile"),
                    resultsXML.getChild("telephony-profile-fields"));
            return profile;
        } finally {
            // Runs even when parsing throws, so the entity is always released.
            closeConnection(client.getHttpClient(), e);
        }
    }

}
