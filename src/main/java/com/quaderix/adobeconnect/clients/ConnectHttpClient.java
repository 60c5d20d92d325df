/*
 * Wraps a remote XML API reached at host + "/api/xml": each action goes out as a form-encoded POST
 * or as a query-string GET, and the XML reply is parsed with JDOM into model objects. A single
 * static HttpClient on a pooled, thread-safe connection manager is shared by every instance. Each
 * instance keeps its own HttpContext with a cookie store, so the session cookie set by login is
 * sent on later calls made with that context. Overloads that take an explicit HttpContext let
 * callers run separate sessions, created by getConnectHttpContext, over the same client. The usual
 * order is construct, login, call actions, then logout.
 */
package com.quaderix.adobeconnect.clients;

import com.quaderix.adobeconnect.clients.model.ClientStasticsInfo;
import com.quaderix.adobeconnect.clients.model.CommonInfo;
import com.quaderix.adobeconnect.clients.model.ContentsInfo;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.Sco;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ConnectHttpClient implements IConnectHttpClient {

    /**
     * Shared by all instances; most calls log the raw response body at info level.
     */
    protected static Logger logger = Logger.getLogger(ConnectHttpClient.class);
    /**
     * Set by the host constructors to host + "/api/xml" and used as the target of every request,
     * with GET calls appending their query string; stays null with the no-arg constructor until
     * setServerUrl is called.
     */
    private String serverUrl = null;
    /**
     * Plain holders reached only through their accessors; the login methods take credentials as
     * arguments instead.
     */
    private String adminLogin = null;
    private String adminPassword = null;
    /**
     * Session context for the overloads without an HttpContext argument; its cookie store receives
     * the session cookie from login(String, String...), so those calls must run after it.
     */
    private HttpContext _ctx = null;
    /**
     * Static, so it is shared by every instance: each host constructor replaces it, and the most
     * recently built configuration then serves all existing instances.
     */
    private static DefaultHttpClient httpClient = null;
    /**
     * Pool limits used by the single-argument constructor.
     */
    public static Integer DEFAULT_MAX_TOTAL_CONNECTIONS = 100;
    public static Integer DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;

    /**
     * A fresh cookie store per instance keeps this instance's session cookie apart from any other
     * context.
     */
    private void initHttpContext() {
        BasicCookieStore store = new BasicCookieStore();
        _ctx = new BasicHttpContext();
        _ctx.setAttribute(ClientContext.COOKIE_STORE, store);
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAdminLogin() {
        return adminLogin;
    }

    public void setAdminLogin(String adminLogin) {
        this.adminLogin = adminLogin;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    @Override
    public HttpContext getHttpContext() {
        return _ctx;
    }

    public void setContext(HttpContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Replaces the client for every instance; the no-arg constructor does not build one, so with
     * it this or a host constructor must run before any request.
     */
    public static void setHttpClient(DefaultHttpClient httpClient) {
        ConnectHttpClient.httpClient = httpClient;
    }

    /**
     * Leaves serverUrl and _ctx null and the static client as it is; setServerUrl, setContext and
     * a client are needed before any request.
     */
    public ConnectHttpClient() {
    }

    /**
     * The first DefaultHttpClient is built only to borrow its parameters and scheme registry. The
     * pool limits are put into those parameters, a ThreadSafeClientConnManager is built from them,
     * and a second client is built on that manager. For example, 100 total and 20 per route allows
     * at most 20 concurrent connections to the single API host.
     */
    public ConnectHttpClient(String connectHost, Integer maxTotalConnections, Integer maxConnectionsPerRoute) {
        initHttpContext();
        httpClient = new DefaultHttpClient();
        ClientConnectionManager mgr = httpClient.getConnectionManager();

        HttpParams params = httpClient.getParams();
        params.setParameter("http.conn-manager.max-total", maxTotalConnections);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(maxConnectionsPerRoute));

        ThreadSafeClientConnManager threadSafeMgr = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
        httpClient = new DefaultHttpClient(threadSafeMgr, params);
        // The cast requires wrapClient to return a DefaultHttpClient; the wrapped client becomes
        // the shared static one.
        httpClient = (DefaultHttpClient) WebClientDevWrapper.wrapClient(httpClient);
        this.serverUrl = connectHost + "/api/xml";
    }

    /**
     * Same setup as the three-argument constructor, using DEFAULT_MAX_TOTAL_CONNECTIONS and
     * DEFAULT_MAX_CONNECTIONS_PER_ROUTE.
     */
    public ConnectHttpClient(String connectHost) {
        initHttpContext();
        httpClient = new DefaultHttpClient();
        ClientConnectionManager mgr = httpClient.getConnectionManager();

        HttpParams params = httpClient.getParams();
        params.setParameter("http.conn-manager.max-total", DEFAULT_MAX_TOTAL_CONNECTIONS);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS_PER_ROUTE));

        ThreadSafeClientConnManager threadSafeMgr = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
        httpClient = new DefaultHttpClient(threadSafeMgr, params);
        httpClient = (DefaultHttpClient) WebClientDevWrapper.wrapClient(httpClient);
        this.serverUrl = connectHost + "/api/xml";
    }

    /**
     * Posts action=login and lets the response cookies land in _ctx, which every later _ctx-based
     * call depends on. account-id is added only when non-null. A reply whose status code is not
     * "ok" raises ConnectStatusException from checkResponseStatus, so the success log line is
     * reached only after a good status.
     */
    public void login(String login, String password, String accountId) throws Exception {
        logger.info("Calling ConnectHttpClient.login()...");

        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("action", "login"));
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        if(accountId != null){
            nameValuePairs.add(new BasicNameValuePair("account-id", accountId));
        }
        // The single-argument UrlEncodedFormEntity uses HttpClient's default charset, unlike
        // createSco, updateSco and login(HttpContext...), which pass UTF-8.
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        checkResponseStatus(responseBody, "ConnectHttpClient.login()");
        closeConnection(entity);
        logger.info("ConnectHttpClient.login() successful.");
    }

    /**
     * Delegates with a null account id, so no account-id parameter is sent.
     */
    public void login(String login, String password) throws Exception {
        login(login, password, null);
    }

    /**
     * Ends the session held in _ctx; the status is checked before the body is logged, so a failed
     * logout throws without logging the body.
     */
    public void logout() throws Exception {
        logger.info("Calling ConnectHttpClient.logout()...");
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("action", "logout"));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        checkResponseStatus(responseBody, "ConnectHttpClient.logout()");
        logger.info(responseBody);
        closeConnection(entity);
        logger.info("ConnectHttpClient.logout() successful.");
    }

    /**
     * The status is not checked here; if the reply has no <common> element, getChild yields null
     * and that null is handed to CommonInfo.
     */
    public CommonInfo getCommonInfo() throws Exception {
        logger.info("Calling ConnectHttpClient.getCommonInfo()...");
        SAXBuilder builder = new SAXBuilder();

        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("action", "common-info"));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        logger.info("ConnectHttpClient.getCommonInfo() successful.");
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        return new CommonInfo(resultsXML.getChild("common"));
    }

    /**
     * Looks up one principal by id with the _ctx session; as in getCommonInfo, the status is not
     * checked and a missing <principal> element passes null to the Principal constructor.
     */
    public Principal getPrincipalInfo(String principalId) throws Exception {
        logger.info("Calling ConnectHttpClient.getPrincipalInfo()...");
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("action", "principal-info"));
        nameValuePairs.add(new BasicNameValuePair("principal-id", principalId));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);

        logger.info(responseBody);

        closeConnection(entity);
        logger.info("ConnectHttpClient.getPrincipalInfo() successful.");
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        Principal principalInfo = new Principal(resultsXML.getChild("principal"));
        return principalInfo;
    }

    /**
     * urlPath is URL-encoded as UTF-8 (for example "/room one/" becomes "%2Froom+one%2F"). Returns
     * null when the reply has no <sco> element, so callers must handle null as well as exceptions.
     */
    public Sco getScoByUrl(String urlPath) throws Exception {

        logger.info("Get sco by url: ");
        logger.info("urlPath = " + urlPath);
        SAXBuilder builder = new SAXBuilder();
        HttpGet get = new HttpGet(serverUrl + "?action=sco-by-url" + "&url-path=" + URLEncoder.encode(urlPath, "UTF-8"));
        logger.info("executing request " + get.getURI());
        HttpResponse resp = httpClient.execute(get, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);

        logger.info(responseBody);
        closeConnection(entity);
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        if (resultsXML.getChild("sco") != null) {
            return new Sco(resultsXML.getChild("sco"));
        } else {
            return null;
        }
    }

    /**
     * Returns the list built by Sco.getScos from the <shortcuts> element, or null when that
     * element is absent; the status is not checked.
     */
    public List<Sco> getScoShortcuts() throws Exception {
        logger.info("Calling ConnectHttpClient.getScoShortcuts()...");
        SAXBuilder builder = new SAXBuilder();

        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("action", "sco-shortcuts"));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        logger.info("ConnectHttpClient.getScoShortcuts() successful.");
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        if (resultsXML.getChild("shortcuts") != null) {
            return Sco.getScos(resultsXML.getChild("shortcuts"));
        } else {
            return null;
        }
    }

    /**
     * Sends sco-update with folder-id and without sco-id, whereas updateSco sends sco-id and no
     * folder-id. The returned Sco is built from the <sco> element of the reply; the status is not
     * checked, so an error reply yields a Sco built from a null element.
     */
    public Sco createSco(Sco sco) throws Exception {
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "sco-update"));
        nameValuePairs.add(new BasicNameValuePair("name", sco.name));
        nameValuePairs.add(new BasicNameValuePair("folder-id", sco.folderId));
        nameValuePairs.add(new BasicNameValuePair("type", sco.type));
        nameValuePairs.add(new BasicNameValuePair("icon", sco.icon));
        nameValuePairs.add(new BasicNameValuePair("url-path", sco.urlPath));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        Sco newSco = new Sco(resultsXML.getChild("sco"));
        return newSco;
    }

    /**
     * Sends sco-update keyed by sco.scoId with the name, type, icon and url-path fields encoded as
     * UTF-8; folder-id is not sent, and the reply is read the same way as in createSco.
     */
    public Sco updateSco(Sco sco) throws Exception {
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "sco-update"));
        nameValuePairs.add(new BasicNameValuePair("sco-id", sco.scoId));
        nameValuePairs.add(new BasicNameValuePair("name", sco.name));
        nameValuePairs.add(new BasicNameValuePair("type", sco.type));
        nameValuePairs.add(new BasicNameValuePair("icon", sco.icon));
        nameValuePairs.add(new BasicNameValuePair("url-path", sco.urlPath));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        Sco newSco = new Sco(resultsXML.getChild("sco"));
        return newSco;
    }

    /**
     * consumeContent releases the connection back to the pool; by this point EntityUtils.toString
     * has already read the body, so this mainly ensures the release. It is skipped when the
     * response has no entity or no client is set.
     */
    private void closeConnection(HttpEntity entity) throws Exception {
        if (httpClient != null && entity != null) {
            entity.consumeContent();
        }
    }

    /**
     * Reads <status code="..."> from the root element and, if present, the field attribute of its
     * <invalid> child. For example, <results><status code="invalid"><invalid
     * field="login"/></status></results> throws with code "invalid" and field "login". subCode is
     * always passed as null. A reply without a <status> element fails with NullPointerException
     * rather than ConnectStatusException.
     */
    private void checkResponseStatus(String responseBody, String errorDetails) throws Exception {
        String fieldId = null;
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        Element statusXML = resultsXML.getChild("status");
        String statusCode = statusXML.getAttributeValue("code");
        Element invalidXML = statusXML.getChild("invalid");
        if (invalidXML != null) {
            fieldId = invalidXML.getAttributeValue("field");
        }
        if (!statusCode.equals("ok")) {
            String subCode = null;
            throw new ConnectStatusException(statusCode, subCode, fieldId, errorDetails);
        }
    }

    /**
     * Builds an independent context with its own empty cookie store, for the HttpContext
     * overloads; it shares no session with _ctx.
     */
    public HttpContext getConnectHttpContext() {
        BasicCookieStore store = new BasicCookieStore();
        HttpContext ctx = new BasicHttpContext();

        ctx.setAttribute(ClientContext.COOKIE_STORE, store);
        return ctx;
    }

    /**
     * Same as login(String, String) but stores the session cookie in the given ctx, encodes as
     * UTF-8 and sends no account-id.
     */
    public void login(HttpContext ctx, String login, String password) throws Exception {
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("action", "login"));
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        HttpResponse resp = httpClient.execute(post, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        checkResponseStatus(responseBody, "ConnectHttpClient.login()");
        closeConnection(entity);
    }

    /**
     * Logs out the session in ctx through a GET; a non-ok status throws before the body is logged.
     */
    public void logout(HttpContext ctx) throws Exception {
        HttpGet get = new HttpGet(serverUrl + "?action=logout");
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        checkResponseStatus(responseBody, "ConnectHttpClient.logout()");
        logger.info(responseBody);
        closeConnection(entity);
    }

    /**
     * Sets is-member=true for each comma-separated group id.
     */
    public void addUserToGroups(String userId, HttpContext ctx, String groupIds) throws Exception {
        addOrRemoveGroups(userId, ctx, groupIds, true);
    }

    /**
     * Sets is-member=false for each comma-separated group id.
     */
    public void removeUserFromGroups(String userId, HttpContext ctx, String groupIds) throws Exception {
        addOrRemoveGroups(userId, ctx, groupIds, false);
    }

    /**
     * One request per id: "10,20" sends two requests, with group-id=10 and then group-id=20. Ids
     * are neither trimmed nor encoded, so they must be plain values. The first non-ok status
     * throws and stops the loop, leaving the memberships already sent in place.
     */
    private void addOrRemoveGroups(String userId, HttpContext ctx, String groupIds, Boolean isAdd) throws IOException, ClientProtocolException, Exception {
        String[] ids = groupIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            HttpGet get = new HttpGet(serverUrl + "?action=group-membership-update"
                    + "&&group-id=" + ids[i] + "&principal-id=" + userId + "&is-member=" + isAdd);
            HttpResponse resp = httpClient.execute(get, ctx);
            HttpEntity entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            checkResponseStatus(responseBody, "ConnectHttpClient.addMemberToGroups()");
            closeConnection(entity);
        }
    }

    /**
     * Logs in through external authentication, passing the user name in the x-user-id header
     * instead of a password; the session cookie goes into ctx.
     */
    public void extLogin(HttpContext ctx, String login) throws Exception {
        HttpGet get = new HttpGet(serverUrl + "?action=login&external-auth=use");
        get.setHeader("x-user-id", login);
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);

        try {
            checkResponseStatus(responseBody, "ConnectHttpClient.extLogin()");
        } catch (ConnectStatusException e) {
            e.setFieldId("ext-login");
            throw e;
        } finally {
            // Releases the entity on both the success and the exception path.
            closeConnection(entity);
        }
    }

    /**
     * Same as getCommonInfo() but as a GET with the caller's context; the status is not checked.
     */
    public CommonInfo getCommonInfo(HttpContext ctx) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        HttpGet get = new HttpGet(serverUrl + "?action=common-info");
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        return new CommonInfo(resultsXML.getChild("common"));
    }

    /**
     * Same as getScoByUrl(String) but uses the caller's session; returns null when no <sco> comes
     * back.
     */
    public Sco getScoByUrl(HttpContext ctx, String urlPath) throws Exception {
        logger.info("Get sco by url: ");
        logger.info("urlPath = " + urlPath);
        SAXBuilder builder = new SAXBuilder();
        HttpGet get = new HttpGet(serverUrl + "?action=sco-by-url" + "&url-path=" + URLEncoder.encode(urlPath, "UTF-8"));
        logger.info("executing request " + get.getURI());
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);

        logger.info(responseBody);
        closeConnection(entity);
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        if (resultsXML.getChild("sco") != null) {
            return new Sco(resultsXML.getChild("sco"));
        } else {
            return null;
        }
    }

    /**
     * filter-permission-id is repeated for view, host and mini-host, so a principal holding any of
     * the three counts. The result is true only when <permissions> contains a <principal> child.
     * The status is not checked, so an error reply lacking <permissions> reads as false. aclId and
     * principalId are inserted unencoded.
     */
    public Boolean isUserOnPermissionsList(HttpContext ctx, String aclId, String principalId) throws Exception {
        logger.info("isUserOnPermissionsList");
        SAXBuilder builder = new SAXBuilder();
        String url = serverUrl + "?action=permissions-info"
                + "&acl-id=" + aclId
                + "&filter-principal-id=" + principalId
                + "&filter-permission-id=view"
                + "&filter-permission-id=host"
                + "&filter-permission-id=mini-host";
        HttpGet get = new HttpGet(url);
        logger.info("executing request " + get.getURI());
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

        Element permissionsXML = resultsXML.getChild("permissions");
        if (permissionsXML == null || permissionsXML.getChild("principal") == null) {
            return false;
        }
        return true;
    }

    /**
     * Grants permissionId on aclId; the reply is only logged and its status is not checked, so a
     * rejected update does not throw.
     */
    public void addUserToPermissionsList(HttpContext ctx, String aclId, String principalId, String permissionId) throws Exception {
        logger.info("Permissions update: ");
        HttpGet get = new HttpGet(serverUrl + "?action=permissions-update"
                + "&principal-id=" + principalId
                + "&acl-id=" + aclId
                + "&permission-id=" + permissionId);
        logger.info("executing request " + get.getURI());
        HttpResponse resp = httpClient.execute(get, ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
    }

    /**
     * Sends one acl-field-update per map entry, with principalId used as the acl-id. Blank or null
     * values are skipped, so a field cannot be cleared this way, and a null map sends nothing.
     * Only the value is URL-encoded; field ids go into the URL as given.
     */
    public void customFieldUpdate(HttpContext ctx, String principalId,
            Map<String, String> customFields) throws ClientProtocolException, IOException {
        if (customFields != null) {
            Iterator<String> itr = customFields.keySet().iterator();
            while (itr.hasNext()) {
                String fieldId = itr.next();
                String value = customFields.get(fieldId);
                if (StringUtils.isNotBlank(value)) {
                    value = URLEncoder.encode(value, "UTF-8");
                    HttpGet get = new HttpGet(serverUrl + "?action=acl-field-update"
                            + "&field-id=" + fieldId + "&acl-id=" + principalId + "&value=" + value);
                    HttpResponse resp = httpClient.execute(get, ctx);
                    HttpEntity entity = resp.getEntity();
                    String responseBody = EntityUtils.toString(entity);
                    logger.info(responseBody);

                }
            }
        }
    }

    // Lists the files of the content jobs of the given type via schedule-content-job
    public List<ContentsInfo> getContentsByType(String contentType, String uploadSourceContentPath) throws Exception {
        // Posts schedule-content-job for contentType with the _ctx session, then walks the
        // returned jobs over the local content folder rooted at uploadSourceContentPath.
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        List<ContentsInfo> contentInfo = new ArrayList<ContentsInfo>();
        nameValuePairs.add(new BasicNameValuePair("action", "schedule-content-job"));
        nameValuePairs.add(new BasicNameValuePair("content-type", contentType));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        // Returns null when the reply has no <content-jobs> element, and an empty list when jobs
        // exist but yield no files.
        if (resultsXML.getChild("content-jobs") != null) {
            Element xmlJob = resultsXML.getChild("content-jobs");
            String assetId = null;
            String filePhysicalPath = null;
            List<File> fileList = null;
            List<Element> listjobs = xmlJob.getChildren();
            // Each job's asset-id attribute and physical-path text are read; the local path is
            // plain concatenation, for example base "/srv/content" + "/video/1/output" gives
            // "/srv/content/video/1/output".
            for (Element job : listjobs) {
                assetId = job.getAttributeValue("asset-id");
                filePhysicalPath = job.getChildText("physical-path");
                // Jobs whose path resolves outside the base, such as a physical path holding
                // "/../", are logged and skipped before any directory is listed.
                if (!isInsideDirectory(uploadSourceContentPath, uploadSourceContentPath + filePhysicalPath)) {
                    logger.warn("Skipping content job with physical path outside the content folder: " + filePhysicalPath);
                    continue;
                }
                fileList = listFilesAndFilesSubDirectories(uploadSourceContentPath + filePhysicalPath, null);
                // For an output path, the sibling metadata tree is listed into the same list;
                // replace changes every "output" in the relative path, so "/video/1/output"
                // becomes "/video/1/metadata", and the new path is checked against the base again.
                if (filePhysicalPath.contains("/output")) {
                    filePhysicalPath = filePhysicalPath.replace("output", "metadata");
                    if (isInsideDirectory(uploadSourceContentPath, uploadSourceContentPath + filePhysicalPath)) {
                        fileList = listFilesAndFilesSubDirectories(uploadSourceContentPath + filePhysicalPath, fileList);
                    }
                }
                // Each file yields one ContentsInfo. Integer.parseInt throws NumberFormatException
                // when asset-id is missing or not numeric, which aborts the whole call.
                for (File file : fileList) {
                    String filePath = file.getAbsolutePath();
                    // transform path "C:\ConnectPRO\content\video\1\output" into "/video/1/output"
                    filePath = filePath.replace("\\", "/").replace(uploadSourceContentPath, "");
                    // The relative form keeps what remains after the base text is removed from the
                    // slash-converted path, so the base is removed only when it appears in that
                    // same form.
                    ContentsInfo contentsInfo = new ContentsInfo(Integer.parseInt(assetId), file.getAbsolutePath(), filePath);
                    contentInfo.add(contentsInfo);
                }
            }

            return contentInfo;
        } else {
            return null;
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments. Appending the separator prevents false
     * matches: with base "/data/content", "/data/content2/x" is outside while "/data/content/x"
     * and the base itself are inside.
     */
    private static boolean isInsideDirectory(String baseDirectory, String path) throws IOException {
        String basePath = new File(baseDirectory).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Depth-first walk that appends regular files to filesList, or to a new list when it is null,
     * and returns that same list so results can be accumulated across calls. listFiles returns
     * null for a missing path or a non-directory, which leaves the list unchanged; file order
     * follows listFiles, which guarantees none.
     */
    public List<File> listFilesAndFilesSubDirectories(String directoryName, List<File> filesList) {

        File directory = new File(directoryName);

        if (filesList == null) {
            filesList = new ArrayList<File>();
        }
        // get all the files from a directory
        File[] fList = directory.listFiles();

        if (fList != null) {
            for (File file : fList) {
                if (file.isFile()) {
                    filesList.add(file);
                } else if (file.isDirectory()) {
                    listFilesAndFilesSubDirectories(file.getAbsolutePath(), filesList);
                }
            }
        }
        return filesList;
    }

    /**
     * Posts the job id as text with the _ctx session; the reply is only logged and its status is
     * not checked.
     */
    public void updateContentJobStatus(int jobId) throws Exception {
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "update-content-job-status"));
        nameValuePairs.add(new BasicNameValuePair("job-id", Integer.toString(jobId)));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
    }

    // Fetches client IP addresses with their session ids for sessions created in the given time range
    public List<ClientStasticsInfo> getUsersIPAddress(String lastCurrentTime, String currentTime) throws Exception {
        // Posts schedule-ipaddress-job with a date-created window. An empty lastCurrentTime is
        // turned into null, and the pair is still added, so only the parameter name is sent for
        // the lower bound.
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        List<ClientStasticsInfo> stasticInfo = new ArrayList<ClientStasticsInfo>();
        nameValuePairs.add(new BasicNameValuePair("action", "schedule-ipaddress-job"));
        if (lastCurrentTime == null || lastCurrentTime.isEmpty()) {
            lastCurrentTime = null;
        }
        nameValuePairs.add(new BasicNameValuePair("filter-gt-date-created", lastCurrentTime));
        nameValuePairs.add(new BasicNameValuePair("filter-lt-date-created", currentTime));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        String responseBody = EntityUtils.toString(entity);
        logger.info(responseBody);
        closeConnection(entity);
        SAXBuilder builder = new SAXBuilder();
        Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
        // Returns null when there is no <ipaddress-jobs> element; otherwise each child gives its
        // ip-address text and session-id attribute, either of which is null when missing.
        if (resultsXML.getChild("ipaddress-jobs") != null) {
            Element xmlJob = resultsXML.getChild("ipaddress-jobs");
            List<Element> listIpjobs = xmlJob.getChildren();

            String ip = null;
            String sessionId = null;
            for (Element userIPAddress : listIpjobs) {
                ip = userIPAddress.getChildText("ip-address");
                sessionId = userIPAddress.getAttributeValue("session-id");
                ClientStasticsInfo statsInfo = new ClientStasticsInfo(ip, sessionId);
                stasticInfo.add(statsInfo);
            }

            return stasticInfo;
        } else {
            return null;
        }

    }

    // Sends the geo data of a session back using update-statistics-job
    public void updateClientStatsWithGeoJob(String ipAddress, String longitude, String latitude, String city, String county, String sessionId, String edgeServerName) throws Exception {
        // Posts the geo fields for one session with the _ctx session; the reply body is neither
        // read nor checked, only released.
        HttpPost post = new HttpPost(serverUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "update-statistics-job"));
        nameValuePairs.add(new BasicNameValuePair("ip-address", ipAddress));
        nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
        nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
        nameValuePairs.add(new BasicNameValuePair("city", city));
        nameValuePairs.add(new BasicNameValuePair("county", county));
        nameValuePairs.add(new BasicNameValuePair("session-id", sessionId));
        nameValuePairs.add(new BasicNameValuePair("edge-server-name", edgeServerName));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse resp = httpClient.execute(post, _ctx);
        HttpEntity entity = resp.getEntity();
        closeConnection(entity);
    }

    /**
     * Answers with a fresh context from getConnectHttpContext, so no session cookie from _ctx is
     * sent. Returns true only when the status is "ok", no <invalid> element exists, and a <field>
     * element carries is-required="true". Network and XML errors are logged and answered with
     * false.
     */
    public Boolean requiredCustomField(String fieldId) {
        HttpGet get = new HttpGet(serverUrl + "?action=custom-fields&filter-field-id=" + fieldId);

        try {
            HttpResponse resp = httpClient.execute(get, getConnectHttpContext());
            HttpEntity entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);

            logger.debug(responseBody);

            SAXBuilder builder = new SAXBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            Element statusXML = resultsXML.getChild("status");
            String statusCode = statusXML.getAttributeValue("code");
            Element invalidXML = statusXML.getChild("invalid");
            // An <invalid> element means false, regardless of the status code.
            if (invalidXML != null) {
                return false;
            }
            if (statusCode.equals("ok")) {

                Element customFieldsXML = resultsXML.getChild("custom-fields");
                Element fieldXML = customFieldsXML.getChild("field");
                if (fieldXML == null) {
                    return false;
                }
                String isCustomField = fieldXML.getAttributeValue("is-required");
                if (StringUtils.isNotBlank(isCustomField)
                        && isCustomField.equals("true")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ClientProtocolException e) {
            logger.error("ClientProtocolException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        } catch (JDOMException e) {
            logger.error("JDOMException", e);
        }
        // Reached when the status is not "ok" without an <invalid> element, or after one of the
        // caught exceptions.
        return false;
    }
}
