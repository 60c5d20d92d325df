/*
 * A stand-in for a Connect server's XML API (<host>/api/xml), for trying and testing this library
 * where no Connect server can be had. It is not the real server: it uses JDK classes only, keeps all
 * it knows in memory, and answers only the actions, parameters, elements and attributes that the
 * library sends and reads, computed from what callers sent before.
 *
 * Start: java stubs/ConnectStandIn.java PORT ADMIN-LOGIN ADMIN-PASSWORD CONTENT-FOLDER FIELD-ID:required|optional ...
 * Tests start it in-process with ConnectStandIn.start(0, ...), which picks a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConnectStandIn implements HttpHandler {

    static final String[] SHORTCUTS = {"user-content", "my-content", "meetings", "my-meetings", "my-events", "my-courses"};
    static final List<String> PERMISSIONS = Arrays.asList("view", "host", "mini-host", "manage", "publish", "denied", "remove");
    static final String SCO_ATTRIBUTES = "sco-id account-id folder-id type icon version tree-id";
    static final String SCO_CHILDREN = "name url-path date-created date-modified date-begin date-end domain-name";
    static final String PROFILE_ATTRIBUTES = "profile-id provider-id profile-status";
    static final String PROFILE_CHILDREN = "adaptor-id name profile-name";

    public final String url;
    public final String accountId;
    public final String providerId;
    private final File contentFolder;
    private final HttpServer server;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private long nextId = 10000;
    private String lastId;
    private List<String[]> in;

    // Rows keyed by the names of the elements and attributes they are answered with.
    public final Map<String, Map<String, String>> principals = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Set<String>> members = new HashMap<String, Set<String>>();
    public final Map<String, Map<String, String>> scos = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> acls = new HashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> customFields = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> clientDetails = new HashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> profiles = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> profileFields = new HashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> contentJobs = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, Map<String, String>> transcripts = new HashMap<String, Map<String, String>>();
    public final List<Map<String, String>> learningPaths = new ArrayList<Map<String, String>>();

    /** An answer other than ok. */
    static class Fail extends RuntimeException {
        final String code;
        final String xml;

        Fail(String code, String xml) {
            super(code);
            this.code = code;
            this.xml = xml;
        }
    }

    static Fail noData() {
        return new Fail("no-data", "<status code=\"no-data\"/>");
    }

    static Fail invalid(String field, String subcode) {
        return new Fail("invalid", "<status code=\"invalid\"><invalid field=\"" + field
                + "\" type=\"string\" subcode=\"" + subcode + "\"/></status>");
    }

    public static void main(String[] args) throws IOException {
        ConnectStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                Arrays.copyOfRange(args, 4, args.length));
        System.out.println("Connect stand-in serving " + standIn.url + "/api/xml (telephony provider-id "
                + standIn.providerId + ")");
    }

    /** Starts on the loopback address; port 0 picks a free one. Fields are "id:required" or "id:optional". */
    public static ConnectStandIn start(int port, String adminLogin, String adminPassword, File contentFolder,
            String... fields) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ConnectStandIn standIn = new ConnectStandIn(server, contentFolder, adminLogin, adminPassword, fields);
        server.createContext("/api/xml", standIn);
        server.start();
        return standIn;
    }

    private ConnectStandIn(HttpServer server, File contentFolder, String adminLogin, String adminPassword,
            String[] fields) {
        this.server = server;
        this.contentFolder = contentFolder;
        this.url = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        accountId = newId();
        providerId = newId();
        Map<String, String> admin = row("principal-id", newId(), "type", "user", "name", adminLogin,
                "login", adminLogin, "password", adminPassword);
        principals.put(admin.get("principal-id"), admin);
        for (String shortcut : SHORTCUTS) {
            Map<String, String> folder = newSco(null);
            folder.putAll(row("type", "folder", "icon", shortcut, "name", shortcut, "shortcut", shortcut,
                    "tree-id", folder.get("sco-id"), "domain-name", url));
        }
        for (String field : fields) {
            String[] idAndKind = field.split(":");
            customFields.put(idAndKind[0], row("field-id", idAndKind[0], "is-required",
                    String.valueOf(idAndKind.length > 1 && idAndKind[1].equals("required"))));
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are served here without checking for a session: only logout and common-info read
     * the BREEZESESSION cookie, so every other action runs for a caller who never logged in. A
     * Connect server answers most actions from such a caller with status no-access and subcode
     * no-login.
     */
    public synchronized void handle(HttpExchange ex) throws IOException {
        in = new ArrayList<String[]>();
        String action = null;
        String status = "ok";
        String reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            addPairs(ex.getRequestURI().getRawQuery(), "UTF-8");
            if (type.startsWith("multipart/")) {
                readMultipart(body, type);
            } else if (type.contains("xml")) {
                action = "batch";
            } else {
                Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(type);
                addPairs(new String(body, StandardCharsets.ISO_8859_1), charset.find() ? charset.group(1) : "ISO-8859-1");
            }
            reply = "batch".equals(action) ? batch(ex, body) : run(ex, action = p("action"));
            reply = "<status code=\"ok\"/>" + reply;
        } catch (Fail f) {
            status = f.code;
            reply = f.xml;
        } catch (Exception e) {
            e.printStackTrace();
            status = "internal-error";
            reply = "<status code=\"internal-error\"/>";
        }
        StringBuilder shown = new StringBuilder();
        for (String[] pair : in) {
            if (!pair[0].equals("action") && !pair[0].contains("password")) {
                shown.append(' ').append(pair[0]).append('=').append(pair.length > 2 ? pair[2] : pair[1]);
            }
        }
        System.out.println(action + shown + " -> " + status);
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><results>" + reply + "</results>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String run(HttpExchange ex, String action) throws IOException {
        Map<String, String> row;
        String id;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        switch (String.valueOf(action)) {
        case "login":
            boolean external = "use".equals(p("external-auth"));
            row = byLogin(external ? ex.getRequestHeaders().getFirst("x-user-id") : p("login"));
            if (row == null || !external && (p("password") == null || !p("password").equals(row.get("password")))
                    || p("account-id") != null && !p("account-id").equals(accountId)) {
                throw noData();
            }
            String cookie = UUID.randomUUID().toString().replace("-", "");
            sessions.put(cookie, row("session-id", newId(), "principal-id", row.get("principal-id"),
                    "login", row.get("login"), "ip-address", ex.getRemoteAddress().getAddress().getHostAddress(),
                    "date-created", now(), "cookie", cookie));
            ex.getResponseHeaders().add("Set-Cookie", "BREEZESESSION=" + cookie + "; Path=/");
            return "";
        case "logout":
            row = sessions.get(cookie(ex));
            if (row != null && !row.containsKey("date-end")) {
                row.put("date-end", now());
            }
            return "";
        case "common-info":
            row = sessions.get(cookie(ex));
            StringBuilder common = new StringBuilder("<common>").append(el("cookie", cookie(ex)))
                    .append(el("date", now())).append(el("host", url))
                    .append(el("admin-host", url.substring(url.indexOf("//") + 2)))
                    .append("<account account-id=\"").append(accountId).append("\"/>");
            if (row != null && !row.containsKey("date-end")) {
                Map<String, String> user = new HashMap<String, String>(principals.get(row.get("principal-id")));
                user.put("user-id", user.get("principal-id"));
                common.append(xml("user", user, "user-id", "name login"));
            }
            return common.append("</common>").toString();
        case "principal-info":
            return principalXml(need(principals, p("principal-id")));
        case "principal-list":
            Collection<Map<String, String>> candidates = principals.values();
            if (p("group-id") != null) {
                candidates = new ArrayList<Map<String, String>>();
                for (String member : members(need(principals, p("group-id")).get("principal-id"))) {
                    candidates.add(principals.get(member));
                }
            }
            return list("principal-list", filter(candidates), "principal", "principal-id type", "name login");
        case "principal-update":
            id = p("principal-id");
            row = id == null ? new LinkedHashMap<String, String>() : need(principals, id);
            Map<String, String> sameLogin = byLogin(p("login"));
            if (id == null && p("login") == null) {
                throw invalid("login", "missing");
            }
            if (sameLogin != null && sameLogin != row) {
                throw invalid("login", "duplicate");
            }
            if (id == null) {
                row.putAll(row("principal-id", newId(), "type", "user", "name", p("login")));
                principals.put(row.get("principal-id"), row);
            }
            row.putAll(pick("name login type has-children first-name last-name email password"));
            return principalXml(row);
        case "principals-delete":
            id = need(principals, p("principal-id")).get("principal-id");
            principals.remove(id);
            members.remove(id);
            for (Set<String> group : members.values()) {
                group.remove(id);
            }
            for (Map<String, String> acl : acls.values()) {
                acl.remove(id);
            }
            return "";
        case "group-membership-update":
            id = need(principals, p("principal-id")).get("principal-id");
            for (String groupId : all("group-id")) {
                need(principals, groupId);
            }
            for (String groupId : all("group-id")) {
                if ("true".equals(p("is-member"))) {
                    members(groupId).add(id);
                } else {
                    members(groupId).remove(id);
                }
            }
            return "";
        case "user-update-pwd":
            row = need(principals, p("user-id"));
            if (!required("password").equals(p("password-verify"))) {
                throw invalid("password-verify", "no-match");
            }
            row.put("password", p("password"));
            return "";
        case "acl-field-update":
            if (!customFields.containsKey(p("field-id"))) {
                throw invalid("field-id", "no-match");
            }
            need(principals, p("acl-id")).put(p("field-id"), required("value"));
            return "";
        case "custom-fields":
            return list("custom-fields", filter(customFields.values()), "field", "field-id is-required", "");
        case "sco-by-url":
            String path = trimSlashes(required("url-path"));
            for (Map<String, String> sco : scos.values()) {
                if (sco.get("url-path") != null && trimSlashes(sco.get("url-path")).equals(path)) {
                    return scoXml(sco);
                }
            }
            throw noData();
        case "sco-shortcuts":
            for (Map<String, String> sco : scos.values()) {
                if (sco.containsKey("shortcut")) {
                    Map<String, String> shortcut = new HashMap<String, String>(sco);
                    shortcut.put("type", sco.get("shortcut"));
                    rows.add(shortcut);
                }
            }
            return list("shortcuts", rows, "sco", SCO_ATTRIBUTES, SCO_CHILDREN);
        case "sco-update":
            id = p("sco-id");
            if (id == null) {
                need(scos, required("folder-id"));
                required("name");
            }
            row = id == null ? null : need(scos, id);
            String urlPath = p("url-path") == null ? null : "/" + trimSlashes(p("url-path")) + "/";
            for (Map<String, String> sco : scos.values()) {
                if (urlPath != null && sco != row && urlPath.equals(sco.get("url-path"))) {
                    throw invalid("url-path", "duplicate");
                }
            }
            row = id == null ? newSco(p("folder-id")) : row;
            row.putAll(pick("name type icon"));
            if (urlPath != null) {
                row.put("url-path", urlPath);
            }
            row.put("date-modified", now());
            return scoXml(row);
        case "sco-info":
            return scoXml(need(scos, p("sco-id")));
        case "sco-contents":
            id = need(scos, p("sco-id")).get("sco-id");
            for (Map<String, String> sco : scos.values()) {
                if (id.equals(sco.get("folder-id"))) {
                    rows.add(sco);
                }
            }
            return list("scos", rows, "sco", SCO_ATTRIBUTES, SCO_CHILDREN);
        case "sco-expanded-contents":
            return list("expanded-scos", filter(below(need(scos, p("sco-id")).get("sco-id"))), "sco",
                    SCO_ATTRIBUTES, SCO_CHILDREN);
        case "sco-move":
            row = need(scos, p("sco-id"));
            row.put("folder-id", need(scos, p("folder-id")).get("sco-id"));
            return "";
        case "sco-delete":
            for (Map<String, String> sco : below(need(scos, p("sco-id")).get("sco-id"))) {
                scos.remove(sco.get("sco-id"));
                acls.remove(sco.get("sco-id"));
            }
            return "";
        case "sco-upload":
            row = need(scos, p("sco-id"));
            String[] file = part("file");
            if (file == null || file.length < 4) {
                throw invalid("file", "missing");
            }
            String major = file[3].split("/")[0];
            String assetId = newId();
            String physicalPath = "/" + major + "/" + assetId + "/output";
            File folder = new File(contentFolder, physicalPath);
            folder.mkdirs();
            Files.write(new File(folder, new File(file[2]).getName()).toPath(),
                    file[1].getBytes(StandardCharsets.ISO_8859_1));
            row.put("version", String.valueOf(Integer.parseInt(row.get("version")) + 1));
            contentJobs.put(assetId, row("asset-id", assetId, "content-type", major, "physical-path", physicalPath,
                    "sco-id", row.get("sco-id")));
            return "";
        case "permissions-info":
            for (Map.Entry<String, String> entry : acl(p("acl-id")).entrySet()) {
                Map<String, String> permission = new HashMap<String, String>();
                if (principals.containsKey(entry.getKey())) {
                    permission.putAll(principals.get(entry.getKey()));
                }
                permission.putAll(row("principal-id", entry.getKey(), "permission-id", entry.getValue()));
                rows.add(permission);
            }
            return list("permissions", filter(rows), "principal", "principal-id permission-id", "name login");
        case "permissions-update":
            Map<String, String> acl = acl(p("acl-id"));
            id = required("principal-id");
            if (!id.equals("public-access") && !id.equals("logged-in-access")) {
                need(principals, id);
            }
            if (!PERMISSIONS.contains(required("permission-id"))) {
                throw invalid("permission-id", "no-match");
            }
            if (p("permission-id").equals("remove")) {
                acl.remove(id);
            } else {
                acl.put(id, p("permission-id"));
            }
            return "";
        case "telephony-profile-update":
            id = p("profile-id");
            if (id == null) {
                need(principals, required("acl-id"));
                required("profile-name");
                required("provider-id");
            }
            if (p("provider-id") != null && !p("provider-id").equals(providerId)) {
                throw noData();
            }
            row = id == null ? null : need(profiles, id);
            if (id == null) {
                row = row("profile-id", id = newId(), "profile-status", "enabled", "adaptor-id", "stand-in-adaptor",
                        "name", "Stand-in telephony provider");
                profiles.put(id, row);
                profileFields.put(id, new LinkedHashMap<String, String>());
            }
            row.putAll(pick("acl-id profile-name provider-id profile-status"));
            List<String> fieldIds = all("field-id");
            List<String> values = all("value");
            for (int i = 0; i < fieldIds.size() && i < values.size(); i++) {
                profileFields.get(id).put(fieldIds.get(i), values.get(i));
            }
            return profileXml(id);
        case "telephony-profile-info":
            return profileXml(need(profiles, p("profile-id")).get("profile-id"));
        case "telephony-profile-list":
            return list("telephony-profiles", profiles.values(), "profile", PROFILE_ATTRIBUTES, PROFILE_CHILDREN);
        case "telephony-profile-delete":
            profiles.remove(need(profiles, p("profile-id")).get("profile-id"));
            profileFields.remove(p("profile-id"));
            return "";
        case "learning-path-update":
            if (!"curriculum".equals(need(scos, p("curriculum-id")).get("type"))) {
                throw invalid("curriculum-id", "no-match");
            }
            need(scos, p("current-sco-id"));
            need(scos, p("target-sco-id"));
            learningPaths.add(pick("curriculum-id current-sco-id target-sco-id path-type"));
            return "";
        case "user-transcript-update":
            need(scos, p("sco-id"));
            need(principals, p("principal-id"));
            transcripts.put(p("sco-id") + "/" + p("principal-id"), pick("sco-id principal-id status score"));
            return "";
        // In this stub these reports send back an empty element, apart from the num-invitees count
        // on report-meeting-summary, even when sessions were recorded for the meeting. On a
        // Connect server, report-meeting-sessions and report-meeting-attendance answer with row
        // elements for the meeting's sessions and attendees.
        case "report-meeting-sessions":
        case "report-meeting-session-users":
        case "report-meeting-attendance":
        case "report-quiz-interactions":
        case "report-meeting-summary":
            row = need(scos, p("sco-id"));
            if (!"meeting".equals(row.get("type"))) {
                throw noData();
            }
            if (action.equals("report-meeting-summary")) {
                Map<String, String> invitees = acls.get(row.get("sco-id"));
                return "<report-meeting-summary num-invitees=\"" + (invitees == null ? 0 : invitees.size()) + "\">"
                        + el("name", row.get("name")) + "</report-meeting-summary>";
            }
            return "<" + action + "/>";
        case "user-sessions-job":
            return list("user-sessions", filter(sessions.values()), "user-session", "session-id principal-id",
                    "login ip-address date-created date-end");
        case "schedule-ipaddress-job":
            for (Map<String, String> session : sessions.values()) {
                if (!session.containsKey("geo")) {
                    rows.add(session);
                }
            }
            return list("ipaddress-jobs", filter(rows), "job", "session-id", "ip-address");
        case "update-statistics-job":
            for (Map<String, String> session : sessions.values()) {
                if (session.get("session-id").equals(p("session-id"))) {
                    session.putAll(pick("longitude latitude city county edge-server-name"));
                    session.put("geo", "yes");
                    return "";
                }
            }
            throw noData();
        case "schedule-content-job":
            for (Map<String, String> job : contentJobs.values()) {
                if (job.get("content-type").equals(required("content-type")) && !job.containsKey("done")) {
                    rows.add(job);
                }
            }
            return list("content-jobs", rows, "job", "asset-id", "physical-path");
        case "update-content-job-status":
            need(contentJobs, p("job-id")).put("done", "yes");
            return "";
        case "cirrux.track-client-stats":
            if (!sessions.containsKey(p("cookie"))) {
                throw noData();
            }
            clientDetails.put(p("cookie"), pick("cookie ip-address bandwidth latency edge-server-id"));
            return xml("client-details", clientDetails.get(p("cookie")), "",
                    "cookie ip-address bandwidth latency edge-server-id");
        case "acl-create":
            return scoXml(newSco(need(scos, p("parent-acl-id")).get("sco-id")));
        default:
            throw invalid("action", "no-match");
        }
    }

    /** Runs each action of an XML batch in order; return-var keeps the id that an action made. */
    private String batch(HttpExchange ex, byte[] body) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        Map<String, String> vars = new HashMap<String, String>();
        StringBuilder replies = new StringBuilder();
        List<String[]> all = new ArrayList<String[]>();
        NodeList actions = root.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            in = new ArrayList<String[]>();
            NodeList params = action.getElementsByTagName("param");
            for (int j = 0; j < params.getLength(); j++) {
                Element param = (Element) params.item(j);
                String value = param.hasAttribute("from-var") ? vars.get(param.getAttribute("from-var"))
                        : param.getTextContent();
                if (value != null) {
                    in.add(new String[] {param.getAttribute("name"), value});
                }
            }
            replies.append(run(ex, action.getAttribute("name")));
            all.add(new String[] {"action", action.getAttribute("name")});
            all.addAll(in);
            if (action.hasAttribute("return-var")) {
                vars.put(action.getAttribute("return-var"), lastId);
            }
        }
        in = all;
        return replies.toString();
    }

    private Map<String, String> newSco(String folderId) {
        Map<String, String> sco = row("sco-id", lastId = newId(), "account-id", accountId, "folder-id", folderId,
                "version", "0", "date-created", now(), "date-modified", now());
        scos.put(lastId, sco);
        return sco;
    }

    /** The SCO and all below it, depth first. */
    private List<Map<String, String>> below(String scoId) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        rows.add(scos.get(scoId));
        for (Map<String, String> sco : new ArrayList<Map<String, String>>(scos.values())) {
            if (scoId.equals(sco.get("folder-id"))) {
                rows.addAll(below(sco.get("sco-id")));
            }
        }
        return rows;
    }

    private Map<String, String> acl(String aclId) {
        if (!scos.containsKey(aclId) && !principals.containsKey(aclId)) {
            throw noData();
        }
        if (!acls.containsKey(aclId)) {
            acls.put(aclId, new LinkedHashMap<String, String>());
        }
        return acls.get(aclId);
    }

    private Set<String> members(String groupId) {
        if (!members.containsKey(groupId)) {
            members.put(groupId, new LinkedHashSet<String>());
        }
        return members.get(groupId);
    }

    private Map<String, String> byLogin(String login) {
        for (Map<String, String> principal : principals.values()) {
            if (login != null && login.equals(principal.get("login"))) {
                return principal;
            }
        }
        return null;
    }

    /**
     * Keeps the rows that every filter-X (equal), filter-like-X (contains, any case), filter-gt-X
     * and filter-lt-X (string order) matches, any of a repeated filter's values; filter-rows cuts
     * the list. Empty values set no bound.
     */
    private List<Map<String, String>> filter(Collection<Map<String, String>> rows) {
        Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
        for (String[] pair : in) {
            if (pair[0].startsWith("filter-") && !pair[1].isEmpty() && !pair[0].equals("filter-rows")
                    && !pair[0].equals("filter-is-member")) {
                if (!filters.containsKey(pair[0])) {
                    filters.put(pair[0], new ArrayList<String>());
                }
                filters.get(pair[0]).add(pair[1]);
            }
        }
        List<Map<String, String>> kept = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : rows) {
            boolean matches = true;
            for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
                String field = filter.getKey().substring("filter-".length());
                String op = field.startsWith("like-") || field.startsWith("gt-") || field.startsWith("lt-")
                        ? field.substring(0, field.indexOf('-')) : "";
                String value = row.get(field.substring(op.isEmpty() ? 0 : op.length() + 1));
                boolean any = false;
                for (String wanted : filter.getValue()) {
                    any |= value != null && (op.equals("like") ? value.toLowerCase().contains(wanted.toLowerCase())
                            : op.equals("gt") ? value.compareTo(wanted) > 0
                            : op.equals("lt") ? value.compareTo(wanted) < 0 : value.equals(wanted));
                }
                matches &= any;
            }
            if (matches) {
                kept.add(row);
            }
        }
        // Only filter-rows limits the list here, and it always counts from the first kept row.
        // filter-start, which a Connect server uses with filter-rows to skip rows, is ignored, and
        // so are the sort-X parameters. Rows therefore come in the order their maps keep them,
        // which for principals, SCOs and sessions is insertion order.
        int rowsWanted = p("filter-rows") == null ? kept.size() : Integer.parseInt(p("filter-rows"));
        return kept.subList(0, Math.min(rowsWanted, kept.size()));
    }

    private String principalXml(Map<String, String> principal) {
        return xml("principal", principal, "principal-id type", "name login");
    }

    private String scoXml(Map<String, String> sco) {
        return xml("sco", sco, SCO_ATTRIBUTES, SCO_CHILDREN);
    }

    private String profileXml(String profileId) {
        Map<String, String> fields = profileFields.get(profileId);
        StringBuilder names = new StringBuilder();
        for (String name : fields.keySet()) {
            names.append(name).append(' ');
        }
        return xml("telephony-profile", profiles.get(profileId), PROFILE_ATTRIBUTES, PROFILE_CHILDREN)
                + xml("telephony-profile-fields", fields, "", names.toString());
    }

    static String list(String wrapper, Collection<Map<String, String>> rows, String name, String attributes,
            String children) {
        StringBuilder xml = new StringBuilder("<" + wrapper + ">");
        for (Map<String, String> row : rows) {
            xml.append(xml(name, row, attributes, children));
        }
        return xml.append("</").append(wrapper).append(">").toString();
    }

    /** An element with the row's values of the named attributes and child elements; absent ones are left out. */
    static String xml(String name, Map<String, String> row, String attributes, String children) {
        StringBuilder xml = new StringBuilder("<" + name);
        for (String attribute : attributes.split(" ")) {
            if (row.get(attribute) != null) {
                xml.append(' ').append(attribute).append("=\"").append(escape(row.get(attribute))).append('"');
            }
        }
        xml.append('>');
        for (String child : children.split(" ")) {
            xml.append(el(child, row.get(child)));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    static String el(String name, String text) {
        return text == null ? "" : "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** The given parameters among the named ones. */
    private Map<String, String> pick(String names) {
        Map<String, String> picked = new LinkedHashMap<String, String>();
        for (String name : names.split(" ")) {
            if (p(name) != null) {
                picked.put(name, p(name));
            }
        }
        return picked;
    }

    private static Map<String, String> need(Map<String, Map<String, String>> rows, String id) {
        if (id == null || !rows.containsKey(id)) {
            throw noData();
        }
        return rows.get(id);
    }

    private String required(String name) {
        if (p(name) == null) {
            throw invalid(name, "missing");
        }
        return p(name);
    }

    private String p(String name) {
        String[] found = part(name);
        return found == null ? null : found[1];
    }

    private String[] part(String name) {
        for (String[] pair : in) {
            if (pair[0].equals(name)) {
                return pair;
            }
        }
        return null;
    }

    private List<String> all(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] pair : in) {
            if (pair[0].equals(name)) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    static String cookie(HttpExchange ex) {
        Matcher cookie = Pattern.compile("BREEZESESSION=([^;\\s]+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return cookie.find() ? cookie.group(1) : null;
    }

    /** name=value pairs in order; empty segments and names without "=" are skipped. */
    private void addPairs(String text, String charset) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                in.add(new String[] {URLDecoder.decode(pair.substring(0, equals), charset),
                        URLDecoder.decode(pair.substring(equals + 1), charset)});
            }
        }
    }

    /** Text parts become pairs; a file part keeps its bytes (as ISO-8859-1), file name and content type. */
    private void readMultipart(byte[] body, String type) {
        String boundary = "--" + headerValue(type, "boundary=\"?([^\";]+)");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headerValue(head, "[; ]name=\"([^\"]*)\"");
            String fileName = headerValue(head, "filename=\"([^\"]*)\"");
            String contentType = headerValue(head, "(?i)content-type: *([^\\r\\n;]+)");
            in.add(fileName == null
                    ? new String[] {name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)}
                    : new String[] {name, content, fileName, contentType == null ? "application/octet-stream" : contentType});
        }
    }

    static String headerValue(String head, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
