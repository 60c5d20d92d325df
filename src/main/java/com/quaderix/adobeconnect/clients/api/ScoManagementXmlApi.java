/*
 * Wraps the server's XML API for SCOs: look-up by URL path, shortcut listing, folder contents,
 * create, update, upload, move and delete. Every public method builds a request, sends it through
 * the passed client's HttpClient with that client's HttpContext, and reads the whole body as a
 * string. Replies that carry data are parsed with a parser that has external entities and external
 * DTDs turned off, then mapped onto Sco or ScoShortcut. A finally block releases the response
 * entity through the inherited closeConnection, so the connection is returned even when parsing
 * throws.
 */
package com.quaderix.adobeconnect.clients.api;

import com.quaderix.adobeconnect.clients.IConnectHttpClient;
import com.quaderix.adobeconnect.clients.model.Sco;
import com.quaderix.adobeconnect.clients.model.ScoShortcut;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * The public methods are static and keep no state between calls. The session and the server
 * address live in the IConnectHttpClient passed to each one.
 */
public class ScoManagementXmlApi extends XmlApi {
	private static Logger logger = Logger.getLogger(ScoManagementXmlApi.class);

    /**
     * A new parser is built on every call, so no parser state is shared between requests. External
     * general entities, external parameter entities and external DTD loading are switched off
     * before any parsing starts.
     */
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * This is the only request here sent as a GET, with the action and url-path in the query
     * string. It returns null when the reply root has no direct sco child, so a caller must check
     * for null before use.
     */
    public static Sco getScoByUrl(IConnectHttpClient client, String urlPath) throws Exception {
        HttpEntity entity = null;
        try {
            logger.info("Get sco by url: ");
            logger.info("urlPath = " + urlPath);

            // The path is URL-encoded as UTF-8, so "/my folder/" is sent as "%2Fmy+folder%2F".
            final HttpGet get = new HttpGet(client.getServerUrl() + "?action=sco-by-url"
                    + "&url-path=" + URLEncoder.encode(urlPath, "UTF-8"));

            logger.info("executing request " + get.getURI());

            HttpResponse resp = client.getHttpClient().execute(get, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

             /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            // getChild searches only the root's direct children, so a sco element nested deeper is
            // not found.
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            if (resultsXML.getChild("sco") == null) {
                return null;
            } else {
                return new Sco(resultsXML.getChild("sco"));
            }
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }
    
    /**
     * Posts a form whose only field is action=sco-shortcuts. It returns null, not an empty list,
     * when the reply has no shortcuts element.
     */
    public static List<ScoShortcut> listScoShortcuts(IConnectHttpClient client) throws Exception {
    	HttpEntity e = null;
		try {
			logger.info("Calling ConnectHttpClient.listScoShortcuts()...");
			
			SAXBuilder builder = createSaxBuilder();
			
			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

	        nameValuePairs.add(new BasicNameValuePair("action", "sco-shortcuts"));

	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
			HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
			e = resp.getEntity();
			String responseBody = EntityUtils.toString(e);
			logger.info(responseBody);
			logger.info("ConnectHttpClient.getScoShortcuts() successful.");

			Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
			if (resultsXML.getChild("shortcuts") == null)
				return null;
			else
				return ScoShortcut.getScos(resultsXML.getChild("shortcuts"));
		} finally {
			closeConnection(client.getHttpClient(), e);
		}
    }
    
    /**
     * The whole list is scanned and no loop exits early, so when several shortcuts share a type
     * the last one wins. The method returns null when the list is null or nothing matches, and a
     * shortcut with a null type throws NullPointerException.
     */
    public static ScoShortcut getScoShortcut(IConnectHttpClient client, String scoShortcutType) throws Exception {
    	/* user will pass in the shortcut type like "my-meetings" or "my-content" */
    	List<ScoShortcut> scoShortcuts = ScoManagementXmlApi.listScoShortcuts(client);
    	if (scoShortcuts == null) {
    		return null;
    	}
    	ScoShortcut myScoShortcut = null;
    	for (ScoShortcut scoShortcut : scoShortcuts) {
    		if (scoShortcut.getType().equals(scoShortcutType)) {
    			myScoShortcut = scoShortcut;
    		}
    	}
    	return myScoShortcut;
    }

	/**
	 * Lists the direct contents of one SCO and returns null when the reply lacks a scos element. A
	 * null scoId fails while being unboxed for Long.toString, before any request is sent.
	 */
	public static List<Sco> listScoContents(IConnectHttpClient client, Long scoId) throws Exception {
		HttpEntity e = null;
		try {
			logger.info("Calling ConnectHttpClient.listScoContents()...");

			HttpPost post = new HttpPost(client.getServerUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

	        nameValuePairs.add(new BasicNameValuePair("action", "sco-contents"));
	        nameValuePairs.add(new BasicNameValuePair("sco-id", Long.toString(scoId)));

	        logger.info(nameValuePairs.toString());
	        
	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
			HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
			e = resp.getEntity();
			String responseBody = EntityUtils.toString(e);
			logger.info(responseBody);
			logger.info("ConnectHttpClient.listContents() successful.");

			/* build jdom document from string */
			SAXBuilder builder = createSaxBuilder();
			Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
			if (resultsXML.getChild("scos") == null)
				return null;
			else
				return Sco.getScos(resultsXML.getChild("scos"));
		} finally {
			// This close uses the overload that also takes the HttpContext, unlike the single-item
			// methods.
			closeConnection(client.getHttpClient(), e, client.getHttpContext());
		}
	}

    /**
     * Like listScoContents, but it asks for sco-expanded-contents and reads the expanded-scos
     * element. Extra request fields come from filter as "name=value" strings, and a null filter
     * throws NullPointerException before the request is sent.
     */
    public static List<Sco> listScoExpandedContents(IConnectHttpClient client, Long folderId, List<String> filter) throws Exception {
        HttpEntity e = null;
        try {
            logger.debug("Calling ConnectHttpClient.listScoExpandedContents()...");

            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("action", "sco-expanded-contents"));
            nameValuePairs.add(new BasicNameValuePair("sco-id", Long.toString(folderId)));

            // Each entry is split on "=", so "filter-type=meeting" adds name filter-type and value
            // meeting. An entry with no "=" throws ArrayIndexOutOfBoundsException. In "a=b=c" the
            // value is "b" and the "=c" part is dropped.
            for(String keyValue : filter) {
                String[] splitValues = keyValue.split("=");
                nameValuePairs.add(new BasicNameValuePair(splitValues[0], splitValues[1]));
            }

            logger.debug(nameValuePairs.toString());

            // No charset is given here, unlike createSco and updateSco, which pass UTF-8, so the
            // entity's default encoding applies.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            e = resp.getEntity();
            String responseBody = EntityUtils.toString(e);
            logger.debug(responseBody);
            logger.debug("ConnectHttpClient.listScoExpandedContents() successful.");

            /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();
            if (resultsXML.getChild("expanded-scos") == null)
                return null;
            else
                return Sco.getScos(resultsXML.getChild("expanded-scos"));
        } finally {
            closeConnection(client.getHttpClient(), e, client.getHttpContext());
        }
    }

    /**
     * Fetches fresh details for sco.scoId and returns a new Sco; the argument is not modified.
     * There is no null check like getScoByUrl's, so the Sco constructor receives null when the
     * reply has no sco element.
     */
    public static Sco getScoInfo(IConnectHttpClient client, Sco sco) throws Exception {
        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "sco-info"));
            nameValuePairs.add(new BasicNameValuePair("sco-id", sco.scoId));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            Sco newSco = new Sco(resultsXML.getChild("sco"));
            return newSco;
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }
    
    /**
     * Sends sco-update with folder-id but no sco-id. That is the only difference in its fields
     * from updateSco. The reply's sco element becomes the returned object.
     */
    public static Sco createSco(IConnectHttpClient client, Sco sco) throws Exception {
        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "sco-update"));
            nameValuePairs.add(new BasicNameValuePair("name", sco.name));

            nameValuePairs.add(new BasicNameValuePair("folder-id", sco.folderId));
            nameValuePairs.add(new BasicNameValuePair("type", sco.type));
            nameValuePairs.add(new BasicNameValuePair("icon", sco.icon));

            nameValuePairs.add(new BasicNameValuePair("url-path", sco.urlPath));
            // The form is encoded as UTF-8, so non-ASCII names and paths are percent-encoded from
            // their UTF-8 bytes.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            Sco newSco = new Sco(resultsXML.getChild("sco"));
            return newSco;
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }
    
    /**
     * Sends sco-update keyed by sco-id, with no folder-id, so it changes the fields of an existing
     * SCO. The reply's sco element is returned as a new Sco.
     */
    public static Sco updateSco(IConnectHttpClient client, Sco sco) throws Exception {
        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("action", "sco-update"));
            nameValuePairs.add(new BasicNameValuePair("sco-id", sco.scoId));
            nameValuePairs.add(new BasicNameValuePair("name", sco.name));
            nameValuePairs.add(new BasicNameValuePair("type", sco.type));
            nameValuePairs.add(new BasicNameValuePair("icon", sco.icon));

            nameValuePairs.add(new BasicNameValuePair("url-path", sco.urlPath));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            /* build jdom document from string */
            SAXBuilder builder = createSaxBuilder();
            Element resultsXML = builder.build(new StringReader(responseBody)).getRootElement();

            Sco newSco = new Sco(resultsXML.getChild("sco"));
            return newSco;
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }
    
    /**
     * Uploads one file as a multipart form with the action and sco-id as UTF-8 text parts. The
     * reply is only logged, not parsed, so a server-side rejection does not throw here.
     */
    public static void uploadFileToSco(IConnectHttpClient client, String scoId, File file) throws Exception {
        HttpEntity entity = null;
        MultipartEntity mpEntity = null;
        try {

            HttpPost post = new HttpPost(client.getServerUrl());


            // Browser-compatible mode writes the part headers the way a browser form upload does.
            mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            mpEntity.addPart("action", new StringBody("sco-upload", "text/plain", Charset.forName("UTF-8")));
            mpEntity.addPart("sco-id", new StringBody(scoId, "text/plain", Charset.forName("UTF-8")));

            // The file part is always labelled video/mp4, whatever the file actually contains.
            FileBody fileBody = new FileBody(file, "video/mp4");
            mpEntity.addPart("file", fileBody);

            post.setEntity(mpEntity);

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }

    /**
     * Sends one sco-move request per id, in array order, and each entity is closed before the next
     * request. An exception stops the loop, but earlier moves stay done. An empty array sends
     * nothing, and a null destFolderId throws on its first toString.
     */
    public static void moveScos(IConnectHttpClient client,Long destFolderId, Long[] scoIds) throws Exception {
        for(Long scoId: scoIds) {
            HttpEntity entity = null;
            try {
                HttpPost post = new HttpPost(client.getServerUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("action", "sco-move"));
                nameValuePairs.add(new BasicNameValuePair("folder-id", destFolderId.toString()));
                nameValuePairs.add(new BasicNameValuePair("sco-id", scoId.toString()));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
                entity = resp.getEntity();
                String responseBody = EntityUtils.toString(entity);
                System.out.println(responseBody);

            } finally {
                closeConnection(client.getHttpClient(), entity);
            }
        }
    }

    /**
     * Sends one sco-delete request per id, in array order, as moveScos does.
     */
    public static void deleteScos(IConnectHttpClient client, Long[] scoIds) throws Exception {
        // An empty array sends nothing. If a request throws, the ids after it are not sent and the
        // earlier deletes stay done.
        for(Long scoId: scoIds) {
            HttpEntity entity = null;
            try {
                HttpPost post = new HttpPost(client.getServerUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("action", "sco-delete"));
                nameValuePairs.add(new BasicNameValuePair("sco-id", scoId.toString()));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
                entity = resp.getEntity();
                String responseBody = EntityUtils.toString(entity);
                logger.info(responseBody);
            } finally {
                closeConnection(client.getHttpClient(), entity);
            }
        }
    }

    /**
     * Sends one XML body holding three chained actions. acl-create stores its result in the acl-id
     * variable, and sco-update and permissions-update read that variable through from-var. The
     * meeting name, type, principal and permission are fixed in the string, and folderId is
     * inserted into the XML as is. The reply is only logged, and the method always returns null.
     */
    public static Sco createScoInBatchApiCall(IConnectHttpClient client, String folderId) throws Exception {
        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(client.getServerUrl());

            String xml = "<actions mode=\"multiple\">" +
                    "<action name=\"acl-create\" return-var=\"acl-id\">" +
                        "<param name=\"parent-acl-id\">"+ folderId +"</param>" +
                    "</action>" +
                    "<action name=\"sco-update\">" +
                        "<param name=\"sco-id\" from-var=\"acl-id\"></param>" +
                        "<param name=\"name\">Test Meeting 456</param>" +
                        "<param name=\"type\">meeting</param>" +
                    "</action>" +
                    "<action name=\"permissions-update\">" +
                        "<param name=\"acl-id\" from-var=\"acl-id\"></param>" +
                        "<param name=\"principal-id\">11033</param>" +
                        "<param name=\"permission-id\">host</param>" +
                    "</action>" +
                    "</actions>";

            // The body is a StringEntity built without a charset. It is marked as XML and sent
            // with chunked transfer encoding, so no Content-Length header is written.
            StringEntity reqEntity = new StringEntity(xml);
            reqEntity.setContentType("application/xml");
            reqEntity.setChunked(true);
            post.setEntity(reqEntity);

            HttpResponse resp = client.getHttpClient().execute(post, client.getHttpContext());
            entity = resp.getEntity();
            String responseBody = EntityUtils.toString(entity);
            logger.info(responseBody);

            return null;
        } finally {
            closeConnection(client.getHttpClient(), entity);
        }
    }
    
    
    /**
     * Walks every descendant element named elementName and GETs contentPath plus its url
     * attribute, carrying the session value in a header. Each body is read in full and discarded.
     * This helper has no finally block and does not call closeConnection.
     */
    private void requestPptSlides(IConnectHttpClient client, String breezeSession, String contentPath, Element resultsXML, String elementName) throws Exception {
    	ElementFilter ef = new ElementFilter(elementName);
    	@SuppressWarnings("unchecked")
		Iterator<Element> iter = resultsXML.getDescendants(ef);
    	while (iter.hasNext()) {
    		Element url = iter.next();
    		String slideUrl = url.getAttributeValue("url");
    		// Elements without a url attribute are skipped and produce no request.
    		if (slideUrl != null) {
    		HttpGet getSlide = new HttpGet(contentPath + slideUrl);
    		getSlide.setHeader("Accept", "\ttext/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    		getSlide.setHeader("Cache-Control", "max-age=0");
    		getSlide.setHeader("Connection", "keep-alive");
    		getSlide.setHeader("Set-Cookie", "BREEZESESSION=" + breezeSession);
    		System.out.println("executing request " + getSlide.getURI());
    		HttpResponse slideResp = client.getHttpClient().execute(getSlide, client.getHttpContext());
    		HttpEntity slideEntity = slideResp.getEntity();
    		EntityUtils.toString(slideEntity);
    		}
    	}    	
    }

}
