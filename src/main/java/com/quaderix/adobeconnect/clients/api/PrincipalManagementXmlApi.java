/*
 * Wraps the principal operations of a remote XML web service. Each method builds a URL-encoded
 * form POST to the client's server URL, with an "action" field that selects the operation. It runs
 * the POST through the client's HttpClient and HttpContext and reads the whole reply body into a
 * string. Where a result is needed, it parses that string with a builder from newSAXBuilder and
 * turns the matching element into Principal objects. The create and update methods then call
 * updateCustomFields, which sends one more request per non-blank custom field, but only after the
 * first response entity has been consumed.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.ConnectStatusException;
import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.User;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no state apart from the logger. Every public method except getPrincipalInfo is static and
 * takes the IConnectHttpClient that supplies the server URL, the HttpClient and the HttpContext,
 * so calls made with the same client all run against the same context.
 */
public class PrincipalManagementXmlApi extends XmlApi {

    private static Logger logger = Logger.getLogger(PrincipalManagementXmlApi.class);

    /**
     * Builds a new JDOM SAXBuilder for each parse, with external general and parameter entities
     * switched off. Its EntityResolver answers every external lookup with an empty document, so an
     * entity or DTD named in a response body is replaced by empty input instead of being read from
     * its system identifier.
     */
    private static SAXBuilder newSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    public Principal getPrincipalInfo(IConnectHttpClient client, String principalId) throws Exception {

        logger.info("Calling ConnectHttpClient.getPrincipalInfo()...");

        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            // The initial capacity of 1 only sizes the backing array; the list grows to hold the
            // second pair.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("action", "principal-info"));
            nameValuePairs.add(new BasicNameValuePair("principal-id", principalId));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // The request runs with the client's HttpContext, so it shares whatever state that
            // context carries with every other call made through the same client.
            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            // toString reads the entity to its end; the body is kept as a String so it can be
            // logged at info level and then parsed.
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);


            logger.info("ConnectHttpClient.getPrincipalInfo() successful.");

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();



            // getChild returns null when the response root has no principal element, and that null
            // is passed to the Principal constructor unchanged.
            Principal principalInfo = new Principal(resultsXML.getChild("principal"));

            return principalInfo;
        } finally {
            // Runs on every path, including parse failures. EntityUtils.consume does nothing when
            // entity is still null because execute threw before a response arrived.
            EntityUtils.consume(entity);
        }
    }

    /**
     * Create a user
     *
     * @param user A user object
     * @return A new user object
     * @throws Exception e
     */
    public static Principal createUser(IConnectHttpClient client, User user) throws Exception {

        // Declared outside the try so the finally block can release whatever response arrived,
        // even when parsing or the custom-field requests fail.
        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-update"));

            // name, login and type are always sent, and has-children is fixed to false, where
            // createGroup sends true. The four optional fields below are added only when non-null,
            // so a null first name is left out of the form rather than sent as an empty value.
            nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
            nameValuePairs.add(new BasicNameValuePair("login", user.getLogin()));
            nameValuePairs.add(new BasicNameValuePair("type", user.getType()));
            nameValuePairs.add(new BasicNameValuePair("has-children", "false"));

            if (user.getFirstName() != null) {
                nameValuePairs.add(new BasicNameValuePair("first-name", user.getFirstName()));
            }

            if (user.getLastName() != null) {
                nameValuePairs.add(new BasicNameValuePair("last-name", user.getLastName()));
            }

            if (user.getEmail() != null) {
                nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
            }

            if (user.getPassword() != null) {
                nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.debug(responseBody);

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            // When the response holds no principal element, null is returned and no custom fields
            // are written; the finally block still releases the entity.
            if (resultsXML.getChild("principal") == null) return null;

            // The server-assigned id parsed here is what the custom-field requests below are keyed
            // on, so they can only run after this parse succeeds.
            Principal newPrincipal = new Principal(resultsXML.getChild("principal"));

            // Consume the entity prior to be entering the next call
            EntityUtils.consume(entity);

            // Persist custom fields, if any
            updateCustomFields(client, Long.toString(newPrincipal.getPrincipalId()), user.getCustomFieldData());

            return newPrincipal;
        } finally {
            // A second consume after the explicit one above. On the normal path, toString has
            // already read the entity to its end.
            EntityUtils.consume(entity);
        }

    }


    /**
     * Sends the same request as createUser, with every entry of map appended as an extra form
     * field after the fixed ones, then makes the same custom-field follow-up. For example, map
     * {foo=bar} adds foo=bar, while a key equal to a fixed field such as login produces a second
     * login parameter instead of replacing the first. map must not be null, because keySet is
     * called on it unconditionally.
     */
    public static Principal createUserAndSendMail(IConnectHttpClient client, User user,Map<String, String> map) throws Exception {

        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-update"));

            nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
            nameValuePairs.add(new BasicNameValuePair("login", user.getLogin()));
            nameValuePairs.add(new BasicNameValuePair("type", user.getType()));
            nameValuePairs.add(new BasicNameValuePair("has-children", "false"));

            if (user.getFirstName() != null) {
                nameValuePairs.add(new BasicNameValuePair("first-name", user.getFirstName()));
            }

            if (user.getLastName() != null) {
                nameValuePairs.add(new BasicNameValuePair("last-name", user.getLastName()));
            }

            if (user.getEmail() != null) {
                nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
            }

            if (user.getPassword() != null) {
                nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
            }


            Set<String> keys = map.keySet();
            for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                String key = i.next();
                // Each key and value is written to the log at info level before it is added to the
                // form.
                logger.info("Key :" + key + " Value :" + map.get(key));
                nameValuePairs.add(new BasicNameValuePair(key, map.get(key)));
            }

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.debug(responseBody);

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            // Returns null early, as createUser does, when no principal element comes back; custom
            // fields are then skipped.
            if (resultsXML.getChild("principal") == null) return null;

            Principal newPrincipal = new Principal(resultsXML.getChild("principal"));

            // Consume the entity prior to be entering the next call
            EntityUtils.consume(entity);

            // Persist custom fields, if any
            updateCustomFields(client, Long.toString(newPrincipal.getPrincipalId()), user.getCustomFieldData());

            return newPrincipal;
        } finally {
            EntityUtils.consume(entity);
        }

    }

    /**
     * principal-id is always sent. Every other field, name and login included, is sent only when
     * non-null, so fields left null on the User are simply absent from the request. The response
     * is logged but not parsed, and the custom fields are sent under the same id afterwards.
     */
    public static void updateUser(IConnectHttpClient client, User user) throws Exception {

        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-update"));
            nameValuePairs.add(new BasicNameValuePair("principal-id", Long.toString(user.getPrincipalId())));
            if (user.getName() != null) {
                nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
            }
            if (user.getLogin() != null) {
                nameValuePairs.add(new BasicNameValuePair("login", user.getLogin()));
            }
            if (user.getFirstName() != null) {
                nameValuePairs.add(new BasicNameValuePair("first-name", user.getFirstName()));
            }
            if (user.getLastName() != null) {
                nameValuePairs.add(new BasicNameValuePair("last-name", user.getLastName()));
            }
            if (user.getEmail() != null) {
                nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
            }
            if (user.getPassword() != null) {
                nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.debug(responseBody);

            // Consume the entity prior to be entering the next call
            EntityUtils.consume(entity);

            //Persist custom fields, if any
            updateCustomFields(client, Long.toString(user.getPrincipalId()), user.getCustomFieldData());

        } finally {
            EntityUtils.consume(entity);
        }

    }


    /**
     * Works like updateUser but appends every entry of map as an extra form field after the user
     * fields, without logging the entries; map must be non-null.
     */
    public static void updateUserAndSendEmail(IConnectHttpClient client, User user, Map<String, String> map) throws Exception {

        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-update"));
            nameValuePairs.add(new BasicNameValuePair("principal-id", Long.toString(user.getPrincipalId())));
            if (user.getName() != null) {
                nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
            }
            if (user.getLogin() != null) {
                nameValuePairs.add(new BasicNameValuePair("login", user.getLogin()));
            }
            if (user.getFirstName() != null) {
                nameValuePairs.add(new BasicNameValuePair("first-name", user.getFirstName()));
            }
            if (user.getLastName() != null) {
                nameValuePairs.add(new BasicNameValuePair("last-name", user.getLastName()));
            }
            if (user.getEmail() != null) {
                nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
            }
            if (user.getPassword() != null) {
                nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
            }

            Set<String> keys = map.keySet();
            for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                String key = i.next();
                nameValuePairs.add(new BasicNameValuePair(key, map.get(key)));
            }


            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.debug(responseBody);

            // Consume the entity prior to be entering the next call
            EntityUtils.consume(entity);

            //Persist custom fields, if any
            updateCustomFields(client, Long.toString(user.getPrincipalId()), user.getCustomFieldData());

        } finally {
            EntityUtils.consume(entity);
        }

    }

    /**
     * Create a group
     *
     * @param group A group object
     * @return A new group object
     * @throws Exception e
     */
    public static Principal createGroup(IConnectHttpClient client, Principal group) throws Exception {

        // Only the name and login of the passed Principal are read; type is always sent as group
        // and has-children as true, whatever the object itself holds.
        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-update"));

            nameValuePairs.add(new BasicNameValuePair("name", group.getName()));
            nameValuePairs.add(new BasicNameValuePair("login", group.getLogin()));
            nameValuePairs.add(new BasicNameValuePair("type", "group"));
            nameValuePairs.add(new BasicNameValuePair("has-children", "true"));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            // If the response lacks a principal element, getChild yields null and that null goes
            // straight to the Principal constructor; no custom-field step follows.
            Principal newPrincipal = new Principal(resultsXML.getChild("principal"));

            return newPrincipal;
        } finally {
            EntityUtils.consume(entity);
        }

    }

    /**
     * Adds a principal to a group
     *
     * @param client      ConnectHttpClient
     * @param principalId Principal (User) id
     * @param groupId     Group's Id of which to add the user to
     * @throws Exception
     */
    public static void addPrincipalToGroup(IConnectHttpClient client, Long principalId, Long groupId) throws Exception {
        // Makes one group-membership-update call with is-member fixed to true, so this method only
        // adds members. Both ids must be non-null, since toString is called on each. The response
        // is logged and otherwise discarded.
        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "group-membership-update"));

            nameValuePairs.add(new BasicNameValuePair("principal-id", principalId.toString()));
            nameValuePairs.add(new BasicNameValuePair("group-id", groupId.toString()));
            nameValuePairs.add(new BasicNameValuePair("is-member", "true"));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

        } finally {
            EntityUtils.consume(entity);
        }
    }
    
    /**
     * Updates a user's password
     *
     * @param client         ConnectHttpClient
     * @param principalId    Principal (User) id
     * @param password       Password
     * @param verifyPassword Password verification
     */
    public static void updateUserPassword(IConnectHttpClient client, Long principalId, String password, String verifyPassword) throws Exception {
        // The password and its verification are sent exactly as given, without being compared
        // here. The id goes in the user-id field, and the response is only logged.
        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "user-update-pwd"));

            nameValuePairs.add(new BasicNameValuePair("user-id", principalId.toString()));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("password-verify", verifyPassword));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

        } finally {
            EntityUtils.consume(entity);
        }
    }


    /**
     * Null likeName or null filterType leaves that filter out of the request. The method returns
     * null when the response has no principal-list element, and otherwise whatever
     * Principal.getPrincipals builds from that element.
     */
    public static List<Principal> listPrincipals(IConnectHttpClient client, String likeName, List<String> filterType) throws Exception {
        HttpEntity entity = null;

        try {
            logger.info("Calling PrincipalManagementXmlApi.listPrincipals()...");

            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("action", "principal-list"));

            if (likeName != null) {
                nameValuePairs.add(new BasicNameValuePair("filter-like-name", likeName));
            }

            if (filterType != null) {
                // Each type becomes its own repeated filter-type field, so ["user","group"]
                // encodes as filter-type=user&filter-type=group; an empty list adds nothing.
                for (String type : filterType) {
                    nameValuePairs.add(new BasicNameValuePair("filter-type", type));
                }
            }

            // Logs the full parameter list at info level, filter values included, before it is
            // encoded.
            logger.info(nameValuePairs.toString());
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
            logger.info("PrincipalManagementXmlApi.listContents() successful.");

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            if (resultsXML.getChild("principal-list") == null) return null;

            List<Principal> listOfPrincipals = Principal.getPrincipals(resultsXML.getChild("principal-list"));

            return listOfPrincipals;
        } finally {
            EntityUtils.consume(entity);
        }
    }


    /**
     * Sends the same request as the three-argument form, plus an optional filter-rows value passed
     * through as a string.
     */
    public static List<Principal> listPrincipals(IConnectHttpClient client, String likeName, List<String> filterType, String filterRows) throws Exception {
        HttpEntity entity = null;

        try {
            logger.info("Calling PrincipalManagementXmlApi.listPrincipals()...");

            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("action", "principal-list"));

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

            logger.info(nameValuePairs.toString());
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
            logger.info("PrincipalManagementXmlApi.listContents() successful.");

            SAXBuilder builder = newSAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            if (resultsXML.getChild("principal-list") == null) return null;

            List<Principal> listOfPrincipals = Principal.getPrincipals(resultsXML.getChild("principal-list"));

            return listOfPrincipals;
        } finally {
            // Unlike the other methods, this one hands the client, the entity and the context to
            // the inherited closeConnection instead of calling EntityUtils.consume.
            closeConnection(client.getHttpClient(), entity, client.getHttpContext());
        }
    }



    /**
     * Sends one principals-delete request per id, in list order, and an empty list sends nothing.
     * An exception on any id ends the loop, and requests already sent are not undone here.
     */
    public static void deletePrincipals(IConnectHttpClient client, List<Long> principalIds) throws Exception {
        HttpEntity entity = null;

        try {
            for (Long principalId : principalIds) {
                HttpPost post = new HttpPost(client.getServerUrl());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("action", "principals-delete"));

                nameValuePairs.add(new BasicNameValuePair("principal-id", principalId.toString()));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
                // entity is overwritten on each pass, so the finally block consumes only the last
                // response; each earlier body has already been read to its end by toString.
                entity = resp.getEntity();
                String responseBody = EntityUtils.toString(entity);
                logger.info(responseBody);
            }
        } finally {
            EntityUtils.consume(entity);
        }
    }


    public static Principal getUserByLogin(IConnectHttpClient client, String login) throws Exception {
        logger.debug("Calling ConnectHttpClient.getUserByLogin()...");
        logger.debug("   login=" + login);

        // A null or empty login is rejected before any request, with a ConnectStatusException that
        // carries the invalid and missing codes and the field name "login". A login made only of
        // spaces passes this check.
        if (login == null || login.equals("")) {
            throw new ConnectStatusException(ConnectStatusException.CODE_INVALID, ConnectStatusException.SUBCODE_MISSING, "login", "ConnectHttpClient.getUserByLogin");
        }

        // The builder is created before the try because the check above may throw first; it is
        // still a new builder for each call.
        SAXBuilder builder = newSAXBuilder();
        HttpEntity entity = null;

        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "principal-list"));

            nameValuePairs.add(new BasicNameValuePair("filter-login", login));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            // Returns null when either the list or its principal child is missing. With several
            // matches only the first is used, because getChild returns the first child of that
            // name.
            if (resultsXML.getChild("principal-list") == null || resultsXML.getChild("principal-list").getChild("principal") == null) return null;

            return new Principal(resultsXML.getChild("principal-list").getChild("principal"));
        } finally {
            EntityUtils.consume(entity);
        }

    }

    /**
     * Update the custom fields of a Principal
     */
    private static void updateCustomFields(IConnectHttpClient client, String principalId, Map<String, String> customFields) throws Exception {

        // A null map means there are no custom fields, and no request is sent.
        if (customFields != null) {

            for (Iterator<String> itr = customFields.keySet().iterator(); itr.hasNext(); ) {
                String fieldId = itr.next();
                String value = customFields.get(fieldId);

                // Values that are null, empty or only whitespace are skipped, so blank values are
                // never sent. Each remaining entry costs one acl-field-update request, so three
                // non-blank fields mean three POSTs, in the map's iteration order.
                if (StringUtils.isNotBlank(value)) {
                    HttpEntity entity = null;
                    try {
                        HttpPost post = new HttpPost(client.getServerUrl());

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("action", "acl-field-update"));

                        nameValuePairs.add(new BasicNameValuePair("field-id", fieldId));
                        // The principal id goes in the acl-id field, as a string the caller has
                        // already converted from its long form.
                        nameValuePairs.add(new BasicNameValuePair("acl-id", principalId));
                        nameValuePairs.add(new BasicNameValuePair("value", value));


                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
                        entity = resp.getEntity();
                        String responseBody = EntityUtils.toString(entity);
                        logger.debug(responseBody);

                    } catch (Exception e) {
                        // Logs with the principal id and rethrows the same exception, so the
                        // remaining fields are not sent and the caller's finally block still runs.
                        // Fields written before the failure are not rolled back here.
                        logger.error("Unexpected error in PrincipalManager.updateCustomFields() for principalId =" + principalId, e);
                        throw e;
                    } finally {
                        // Each field's response is released before the loop moves on to the next
                        // field's request on the same client.
                        EntityUtils.consume(entity);
                    }
                }
            }
        }
    }

}
