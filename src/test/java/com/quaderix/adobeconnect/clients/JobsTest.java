/*
 * Runs each library job against the server that StandInFixture provides. Most calls go through the
 * shared static client signed in as ADMIN and the fixture's helpers createUser, createSco,
 * shortcutId and unique. Most tests build their own users, folders and meetings, then read them
 * back through a second library call and compare ids, names or order. Some checks look past the
 * library at state the fixture exposes (standIn.principals, learningPaths, transcripts) or at the
 * content folder on disk. Extra sign-ins go on fresh contexts from getConnectHttpContext, so the
 * client's own session keeps ADMIN, as job02 checks.
 */
package com.quaderix.adobeconnect.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quaderix.adobeconnect.clients.api.ContentManagerApi;
import com.quaderix.adobeconnect.clients.api.GroupManager;
import com.quaderix.adobeconnect.clients.api.MeetingManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.MeetingReportsApi;
import com.quaderix.adobeconnect.clients.api.PermissionManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.PrincipalManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.ScoManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.TelephonyManager;
import com.quaderix.adobeconnect.clients.api.TrainingManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.UserSessionManagementXmlApi;
import com.quaderix.adobeconnect.clients.model.ClientDetails;
import com.quaderix.adobeconnect.clients.model.ClientStasticsInfo;
import com.quaderix.adobeconnect.clients.model.CommonInfo;
import com.quaderix.adobeconnect.clients.model.ContentsInfo;
import com.quaderix.adobeconnect.clients.model.Permission;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.Sco;
import com.quaderix.adobeconnect.clients.model.ScoShortcut;
import com.quaderix.adobeconnect.clients.model.TelephonyProfile;
import com.quaderix.adobeconnect.clients.model.User;
import com.quaderix.adobeconnect.clients.model.UserSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

/** One test a job of the library, each against the stand-in server. */
public class JobsTest extends StandInFixture {

    /**
     * Reads the signed-in account's user id from a fresh common-info call on the default session,
     * so each call costs one request.
     */
    private static String adminId() throws Exception {
        return client.getCommonInfo().userId;
    }

    /**
     * Keeps list order, so tests can compare a listing with an expected order and not just with
     * its members.
     */
    private static List<String> ids(List<Sco> scos) {
        List<String> ids = new ArrayList<String>();
        for (Sco sco : scos) {
            ids.add(sco.getScoId());
        }
        return ids;
    }

    /**
     * Same as ids, for principals; the Long values compare equal to getPrincipalId results through
     * list equality.
     */
    private static List<Long> principalIds(List<Principal> principals) {
        List<Long> ids = new ArrayList<Long>();
        for (Principal principal : principals) {
            ids.add(principal.getPrincipalId());
        }
        return ids;
    }

    /**
     * Each call makes a new temp directory, so the file keeps exactly the given name even when two
     * tests use the same name. job10 and job20 find the upload again under that name.
     */
    static File tempFile(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Covers two constructors and two login overloads: clients built with the url and two numbers,
     * and one built with the url alone. The second pooled client, signed in as another user, keeps
     * its own login, so sessions belong to each client instance. After logout, common info still
     * answers, but with a null login or user id.
     */
    @Test
    public void job01_signInAndOutAsTheApplicationsAccount() throws Exception {
        ConnectHttpClient pooled = new ConnectHttpClient(standIn.url, 10, 5);
        pooled.login(ADMIN, ADMIN_PASSWORD, standIn.accountId);
        Principal other = createUser("Other Pooled");
        ConnectHttpClient otherPooled = new ConnectHttpClient(standIn.url, 10, 5);
        otherPooled.login(other.getLogin(), "pass-1");
        assertEquals(ADMIN, pooled.getCommonInfo().login);
        assertEquals(other.getLogin(), otherPooled.getCommonInfo().login);
        pooled.logout();
        assertNull(pooled.getCommonInfo().login);

        ConnectHttpClient plain = new ConnectHttpClient(standIn.url);
        plain.login(ADMIN, ADMIN_PASSWORD);
        assertEquals(ADMIN, plain.getCommonInfo().login);
        plain.logout();
        assertNull(plain.getCommonInfo().userId);
    }

    @Test
    public void job02_signUsersInOnContextsOfTheirOwn() throws Exception {
        Principal user = createUser("Context User");
        // A fresh context carries its own session. Signing in on it changes what
        // getCommonInfo(ctx) returns, while the no-argument call still reports ADMIN.
        HttpContext ctx = client.getConnectHttpContext();
        List<String> sent = new ArrayList<String>();
        // Records the URI of every request the shared client sends during this login. The recorder
        // is removed by class right after, so later requests are not added. The assertion fails if
        // the password appears in any URI, so login must carry it outside the request line.
        HttpRequestInterceptor recorder = (request, context) -> sent.add(request.getRequestLine().getUri());
        ((DefaultHttpClient) client.getHttpClient()).addRequestInterceptor(recorder);
        client.login(ctx, user.getLogin(), "pass-1");
        ((DefaultHttpClient) client.getHttpClient()).removeRequestInterceptorByClass(recorder.getClass());
        // Passing sent as the assertion message shows the offending URIs when it fails.
        assertFalse(sent.toString(), sent.toString().contains("pass-1"));
        assertEquals(user.getLogin(), client.getCommonInfo(ctx).login);
        assertEquals(ADMIN, client.getCommonInfo().login);
        // Logging out a context clears only that context; its common info then has a null login.
        client.logout(ctx);
        assertNull(client.getCommonInfo(ctx).login);

        HttpContext external = client.getConnectHttpContext();
        // extLogin takes a login and no password. The user id read back is the principal id in
        // string form.
        client.extLogin(external, user.getLogin());
        assertEquals(String.valueOf(user.getPrincipalId()), client.getCommonInfo(external).userId);
    }

    /**
     * Reads the default session. The account id matches the fixture's, host is the URL the client
     * was built with, and a session cookie is present.
     */
    @Test
    public void job03_readTheSessionsAccountAndUser() throws Exception {
        CommonInfo info = client.getCommonInfo();
        assertEquals(standIn.accountId, info.accountId);
        assertEquals(ADMIN, info.login);
        assertEquals(standIn.url, info.host);
        assertNotNull(info.cookie);
    }

    /**
     * Looks up by id both through the client and through an instance of PrincipalManagementXmlApi,
     * whose getPrincipalInfo is an instance method.
     */
    @Test
    public void job04_lookUpOnePrincipal() throws Exception {
        Principal user = createUser("Looked Up");
        String id = String.valueOf(user.getPrincipalId());
        assertEquals("Looked Up", client.getPrincipalInfo(id).getName());
        assertEquals(user.getLogin(), new PrincipalManagementXmlApi().getPrincipalInfo(client, id).getLogin());
    }

    /**
     * Finds a sco by url path on the default session, on a new context and through the static
     * helper. An unknown path yields null, not an exception.
     */
    @Test
    public void job05_findAScoByItsUrlPath() throws Exception {
        Sco sco = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_CONTENT, "By Url");
        assertEquals(sco.getScoId(), client.getScoByUrl(sco.getUrlPath()).getScoId());
        assertEquals(sco.getScoId(), client.getScoByUrl(client.getConnectHttpContext(), sco.getUrlPath()).getScoId());
        assertEquals("By Url", ScoManagementXmlApi.getScoByUrl(client, sco.getUrlPath()).getName());
        assertNull(ScoManagementXmlApi.getScoByUrl(client, "/no-such-path/"));
    }

    /**
     * The fixture's server answers six shortcut folders. For my-meetings, the tree id equals the
     * sco id and the domain name equals the server URL.
     */
    @Test
    public void job06_listTheShortcutFolders() throws Exception {
        assertEquals(6, client.getScoShortcuts().size());
        assertEquals(6, ScoManagementXmlApi.listScoShortcuts(client).size());
        ScoShortcut meetings = ScoManagementXmlApi.getScoShortcut(client, ScoShortcut.TYPE_MY_MEETINGS);
        assertEquals(ScoShortcut.TYPE_MY_MEETINGS, meetings.getType());
        assertEquals(meetings.getScoId(), meetings.getTreeId());
        assertEquals(standIn.url, meetings.getDomainName());
    }

    /**
     * Checks that names ending in the cjk suffix survive create, update and read unchanged. This
     * is checked both through ScoManagementXmlApi and through the client's own createSco and
     * updateSco, and the read sco must stay in its folder.
     */
    @Test
    public void job07_createUpdateAndReadASco() throws Exception {
        String folderId = shortcutId(ScoShortcut.TYPE_MY_CONTENT);
        String cjk = " \u4f1a\u8bae";
        Sco sco = createSco(folderId, Sco.TYPE_CONTENT, "Draft" + cjk);
        assertEquals("Draft" + cjk, sco.getName());
        sco.setName("Final" + cjk);
        ScoManagementXmlApi.updateSco(client, sco);
        Sco read = ScoManagementXmlApi.getScoInfo(client, sco);
        assertEquals("Final" + cjk, read.getName());
        assertEquals(folderId, read.getFolderId());

        Sco viaClient = new Sco(null, "Client Made" + cjk, Sco.TYPE_CONTENT, Sco.TYPE_CONTENT, unique("client-"));
        viaClient.setFolderId(folderId);
        // createSco answers a new Sco; keeping it gives the id that updateSco needs.
        viaClient = client.createSco(viaClient);
        assertEquals("Client Made" + cjk, viaClient.getName());
        viaClient.setName("Client Renamed" + cjk);
        client.updateSco(viaClient);
        assertEquals("Client Renamed" + cjk, ScoManagementXmlApi.getScoInfo(client, viaClient).getName());
    }

    /**
     * Builds a folder holding the Inside meeting and a Sub folder, with the Deep meeting inside
     * Sub. listScoContents returns only direct children, [Inside, Sub]. listScoExpandedContents
     * with filter-type=meeting walks the whole subtree and keeps only meetings, giving [Inside,
     * Deep]. Both lists are compared in order.
     */
    @Test
    public void job08_listAFolder() throws Exception {
        Sco folder = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_FOLDER, "Listed");
        Sco meeting = createSco(folder.getScoId(), Sco.TYPE_MEETING, "Inside");
        // meeting.getFolderId() is the outer folder's id, so Sub sits beside Inside rather than
        // inside it.
        Sco nested = createSco(meeting.getFolderId(), Sco.TYPE_FOLDER, "Sub");
        Sco deep = createSco(nested.getScoId(), Sco.TYPE_MEETING, "Deep");
        Long folderId = Long.valueOf(folder.getScoId());
        assertEquals(Arrays.asList(meeting.getScoId(), nested.getScoId()),
                ids(ScoManagementXmlApi.listScoContents(client, folderId)));
        assertEquals(Arrays.asList(meeting.getScoId(), deep.getScoId()),
                ids(ScoManagementXmlApi.listScoExpandedContents(client, folderId, Arrays.asList("filter-type=meeting"))));
    }

    /**
     * Moves one sco between folders, then deletes two scos in one call. Deleting the To folder
     * also removes the sco moved into it, so its url path no longer resolves, while From stays.
     */
    @Test
    public void job09_moveAndDeleteScos() throws Exception {
        String myContent = shortcutId(ScoShortcut.TYPE_MY_CONTENT);
        Sco from = createSco(myContent, Sco.TYPE_FOLDER, "From");
        Sco to = createSco(myContent, Sco.TYPE_FOLDER, "To");
        Sco moved = createSco(from.getScoId(), Sco.TYPE_CONTENT, "Moved");
        Sco other = createSco(myContent, Sco.TYPE_CONTENT, "Other");
        ScoManagementXmlApi.moveScos(client, Long.valueOf(to.getScoId()), new Long[] {Long.valueOf(moved.getScoId())});
        assertEquals(Arrays.asList(moved.getScoId()), ids(ScoManagementXmlApi.listScoContents(client, Long.valueOf(to.getScoId()))));

        ScoManagementXmlApi.deleteScos(client, new Long[] {Long.valueOf(to.getScoId()), Long.valueOf(other.getScoId())});
        List<String> left = ids(ScoManagementXmlApi.listScoContents(client, Long.valueOf(myContent)));
        assertTrue(left.contains(from.getScoId()));
        assertFalse(left.contains(to.getScoId()));
        assertFalse(left.contains(other.getScoId()));
        assertNull(ScoManagementXmlApi.getScoByUrl(client, moved.getUrlPath()));
    }

    /**
     * After the upload, the sco's version reads "1" and the bytes appear under
     * content/video/<asset>/output/ with the original file name.
     */
    @Test
    public void job10_uploadAFileIntoASco() throws Exception {
        Sco sco = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_CONTENT, "Recording");
        ScoManagementXmlApi.uploadFileToSco(client, sco.getScoId(), tempFile("talk.mp4", "movie bytes"));
        assertEquals("1", ScoManagementXmlApi.getScoInfo(client, sco).getVersion());
        File[] assets = new File(content, "video").listFiles();
        boolean found = false;
        for (File asset : assets) {
            File uploaded = new File(asset, "output/talk.mp4");
            // OR-ing keeps found true once any asset directory holds the file with exactly the
            // bytes written.
            found |= uploaded.isFile() && new String(Files.readAllBytes(uploaded.toPath()), "UTF-8").equals("movie bytes");
        }
        assertTrue(found);
    }

    /**
     * The Sco is built with null types, so createMeeting must set the meeting type itself. It must
     * also put the given principal first on the ACL with the host permission.
     */
    @Test
    public void job11_createAMeetingWithItsHost() throws Exception {
        String folderId = shortcutId(ScoShortcut.TYPE_MY_MEETINGS);
        Principal host = createUser("Meeting Host");
        Sco meeting = new Sco(null, "Planning \u4f1a\u8bae", null, null, unique("planning-"));
        meeting.setFolderId(folderId);
        Sco created = MeetingManagementXmlApi.createMeeting(client, meeting, String.valueOf(host.getPrincipalId()));
        assertEquals(Sco.TYPE_MEETING, created.getType());
        assertEquals("Planning \u4f1a\u8bae", created.getName());
        List<Permission> acl = PermissionManagementXmlApi.listPermissionsInfo(client, Long.valueOf(created.getScoId()));
        assertEquals(host.getPrincipalId(), acl.get(0).getPrincipalId());
        assertEquals("host", acl.get(0).getPermissionId());

        Sco batchFolder = createSco(folderId, Sco.TYPE_FOLDER, "Batch");
        // The batch call answers null. Its effect is checked through the folder, which must then
        // hold exactly one meeting with the fixed name below.
        assertNull(ScoManagementXmlApi.createScoInBatchApiCall(client, batchFolder.getScoId()));
        List<Sco> made = ScoManagementXmlApi.listScoContents(client, Long.valueOf(batchFolder.getScoId()));
        assertEquals(1, made.size());
        assertEquals("Test Meeting 456", made.get(0).getName());
        assertEquals(Sco.TYPE_MEETING, made.get(0).getType());
    }

    /**
     * Reports come back as maps of raw XML text. Session and session-user reports are keyed by the
     * sco id and the last argument joined with a dash; for example, id 3001 with "2" gives key
     * "3001-2". Summary, attendance and poll reports are keyed by the sco id alone.
     */
    @Test
    public void job12_meetingReports() throws Exception {
        Sco meeting = createSco(shortcutId(ScoShortcut.TYPE_MY_MEETINGS), Sco.TYPE_MEETING, "Reported");
        String id = meeting.getScoId();
        // The admin is made host before reporting; the summary is then expected to show one
        // invitee.
        PermissionManagementXmlApi.updatePermission(client, Long.valueOf(id), Long.valueOf(adminId()), "host");
        assertTrue(MeetingReportsApi.reportMeetingSessions(client, id, "2").get(id + "-2").contains("<report-meeting-sessions"));
        assertTrue(MeetingReportsApi.reportMeetingSessionUsers(client, id, "7", "2").get(id + "-2")
                .contains("<report-meeting-session-users"));
        String summary = MeetingReportsApi.reportMeetingSummary(client, id).get(id);
        assertTrue(summary, summary.contains("num-invitees=\"1\"") && summary.contains("<name>Reported</name>"));
        assertTrue(MeetingReportsApi.reportMeetingAttendance(client, id).get(id).contains("<report-meeting-attendance"));
        assertTrue(MeetingReportsApi.reportMeetingPolls(client, id).get(id).contains("<report-quiz-interactions"));
    }

    /**
     * Creates two users, one through createUserAndSendMail with an extra parameter map. It then
     * renames the first twice, changes its password and deletes both in one call, after which
     * getUserByLogin yields null for each.
     */
    @Test
    public void job13_manageUsers() throws Exception {
        Principal first = createUser("First User");
        User mailed = new User();
        mailed.setType("user");
        mailed.setName("Mailed User");
        mailed.setLogin(unique("mailed") + "@example.com");
        Principal second = PrincipalManagementXmlApi.createUserAndSendMail(client, mailed,
                Collections.singletonMap("send-email", "true"));
        assertEquals(mailed.getLogin(), PrincipalManagementXmlApi.getUserByLogin(client, mailed.getLogin()).getLogin());

        // Only the id and name are set on this User; the test expects the rename to apply from
        // these alone.
        User update = new User();
        update.setPrincipalId(first.getPrincipalId());
        update.setName("First Renamed");
        PrincipalManagementXmlApi.updateUser(client, update);
        assertEquals("First Renamed", client.getPrincipalInfo(String.valueOf(first.getPrincipalId())).getName());
        update.setName("First Mailed");
        PrincipalManagementXmlApi.updateUserAndSendEmail(client, update, Collections.singletonMap("send-email", "true"));
        assertEquals("First Mailed", client.getPrincipalInfo(String.valueOf(first.getPrincipalId())).getName());

        // The new password goes into both password arguments. No assertion follows the sign-in
        // below: the test relies on it completing without an exception.
        PrincipalManagementXmlApi.updateUserPassword(client, first.getPrincipalId(), "pass-2", "pass-2");
        HttpContext ctx = client.getConnectHttpContext();
        client.login(ctx, first.getLogin(), "pass-2");

        PrincipalManagementXmlApi.deletePrincipals(client, Arrays.asList(first.getPrincipalId(), second.getPrincipalId()));
        assertNull(PrincipalManagementXmlApi.getUserByLogin(client, first.getLogin()));
        assertNull(PrincipalManagementXmlApi.getUserByLogin(client, mailed.getLogin()));
    }

    /**
     * The group shares the name prefix, so only the "user" type filter keeps it out. Searching
     * with the lower-cased name still finds both users, in creation order. With "1" as the last
     * argument, only the first user, A, comes back.
     */
    @Test
    public void job14_listPrincipals() throws Exception {
        String name = unique("Listed Person ");
        Principal one = createUser(name + " A");
        Principal two = createUser(name + " B");
        Principal group = new Principal();
        group.setName(name + " Group");
        group.setLogin(unique("listed-group"));
        PrincipalManagementXmlApi.createGroup(client, group);
        assertEquals(Arrays.asList(one.getPrincipalId(), two.getPrincipalId()),
                principalIds(PrincipalManagementXmlApi.listPrincipals(client, name.toLowerCase(), Arrays.asList("user"))));
        assertEquals(Arrays.asList(one.getPrincipalId()),
                principalIds(PrincipalManagementXmlApi.listPrincipals(client, name, Arrays.asList("user"), "1")));
    }

    /**
     * Adds three users to groups in three ways: addPrincipalToGroup with one group id,
     * GroupManager with a comma-separated id list, and the client on a new context with that list.
     * Members read back in the order a, b, c. Removing b and c from both groups leaves only a in
     * the first group and the second group empty.
     */
    @Test
    public void job15_manageGroupsAndTheirMembers() throws Exception {
        Principal[] groups = new Principal[2];
        for (int i = 0; i < groups.length; i++) {
            Principal group = new Principal();
            group.setName(unique("Group "));
            group.setLogin(group.getName());
            groups[i] = PrincipalManagementXmlApi.createGroup(client, group);
        }
        Long g0 = groups[0].getPrincipalId();
        // Comma-joined ids of both groups, for example "501,502".
        String both = g0 + "," + groups[1].getPrincipalId();
        Long a = createUser("Member A").getPrincipalId();
        Long b = createUser("Member B").getPrincipalId();
        Long c = createUser("Member C").getPrincipalId();

        PrincipalManagementXmlApi.addPrincipalToGroup(client, a, g0);
        GroupManager.addUserToGroups(client, String.valueOf(b), both);
        client.addUserToGroups(String.valueOf(c), client.getConnectHttpContext(), both);
        assertEquals(Arrays.asList(a, b, c), principalIds(GroupManager.listGroupMembers(client, g0.toString(), null, null, null)));

        GroupManager.removeUserFromGroups(client, String.valueOf(b), both);
        client.removeUserFromGroups(String.valueOf(c), client.getConnectHttpContext(), both);
        assertEquals(Arrays.asList(a), principalIds(GroupManager.listGroupMembers(client, g0.toString(), null, null, null)));
        assertTrue(GroupManager.listGroupMembers(client, groups[1].getPrincipalId().toString(), null, null, null).isEmpty());
    }

    /**
     * Grants view, mini-host and denied through three different calls, and the listing returns
     * them in grant order. isPrincipalOnPermissionsList, static or through the client, answers
     * true for view and mini-host and false for denied. A principal listed as denied therefore
     * counts as absent.
     */
    @Test
    public void job16_permissionsOnASco() throws Exception {
        Sco meeting = createSco(shortcutId(ScoShortcut.TYPE_MY_MEETINGS), Sco.TYPE_MEETING, "Guarded");
        String acl = meeting.getScoId();
        Principal viewer = createUser("Viewer");
        Principal presenter = createUser("Presenter");
        Principal stranger = createUser("Stranger");
        HttpContext ctx = client.getConnectHttpContext();

        PermissionManagementXmlApi.updatePermission(client, Long.valueOf(acl), viewer.getPrincipalId(), "view");
        PermissionManagementXmlApi.addPrincipalToPermissionsList(client, acl, String.valueOf(presenter.getPrincipalId()), "mini-host");
        client.addUserToPermissionsList(ctx, acl, String.valueOf(stranger.getPrincipalId()), "denied");
        List<Permission> permissions = PermissionManagementXmlApi.listPermissionsInfo(client, Long.valueOf(acl));
        assertEquals(3, permissions.size());
        assertEquals("Viewer", permissions.get(0).getName());
        assertEquals("mini-host", permissions.get(1).getPermissionId());

        assertTrue(PermissionManagementXmlApi.isPrincipalOnPermissionsList(client, acl, String.valueOf(viewer.getPrincipalId())));
        assertTrue(PermissionManagementXmlApi.isPrincipalOnPermissionsList(client, acl, String.valueOf(presenter.getPrincipalId())));
        assertFalse(PermissionManagementXmlApi.isPrincipalOnPermissionsList(client, acl, String.valueOf(stranger.getPrincipalId())));
        assertTrue(client.isUserOnPermissionsList(ctx, acl, String.valueOf(presenter.getPrincipalId())));
        assertFalse(client.isUserOnPermissionsList(ctx, acl, String.valueOf(stranger.getPrincipalId())));
    }

    /**
     * Only department is a required custom field, and an unknown field answers false rather than
     * failing. On create, the blank phone value is left out, so the server holds no phone key at
     * all.
     */
    @Test
    public void job17_customFields() throws Exception {
        assertTrue(client.requiredCustomField("department"));
        assertFalse(client.requiredCustomField("phone"));
        assertFalse(client.requiredCustomField("no-such-field"));

        User user = new User();
        user.setType("user");
        user.setName("Field User");
        user.setLogin(unique("field-user"));
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("department", "Sales");
        fields.put("phone", " ");
        user.setCustomFieldData(fields);
        String id = String.valueOf(PrincipalManagementXmlApi.createUser(client, user).getPrincipalId());
        assertEquals("Sales", standIn.principals.get(id).get("department"));
        assertFalse(standIn.principals.get(id).containsKey("phone"));

        // The update map holds department only, and the test checks just that department changes.
        user.setPrincipalId(Long.valueOf(id));
        user.setCustomFieldData(Collections.singletonMap("department", "Support"));
        PrincipalManagementXmlApi.updateUser(client, user);
        assertEquals("Support", standIn.principals.get(id).get("department"));
        // customFieldUpdate on a new context sets one field by principal id, reaching the phone
        // field the create skipped.
        client.customFieldUpdate(client.getConnectHttpContext(), id, Collections.singletonMap("phone", "555 0100"));
        assertEquals("555 0100", standIn.principals.get(id).get("phone"));
    }

    /**
     * Builds a course and a curriculum in the training shortcut, a folder inside the curriculum
     * and a completion rule, then enrolls and passes a learner. Server-side effects are read from
     * standIn: the last learning-path rule, and the transcript keyed "<course id>/<learner id>".
     */
    @Test
    public void job18_training() throws Exception {
        String courses = shortcutId(ScoShortcut.TYPE_MY_TRAINING);
        Sco course = new Sco(null, "Safety", null, null, unique("safety-"));
        course.setFolderId(courses);
        course = TrainingManagementXmlApi.createCourse(client, course);
        assertEquals(Sco.ICON_COURSE, course.getIcon());
        Sco curriculum = new Sco(null, "Onboarding", null, null, unique("onboarding-"));
        curriculum.setFolderId(courses);
        curriculum = TrainingManagementXmlApi.createCurriculum(client, curriculum);
        assertEquals(Sco.TYPE_CURRICULUM, curriculum.getType());
        Long curriculumId = Long.valueOf(curriculum.getScoId());
        // The folder Sco has only a name. createCurriculumFolder places it under the curriculum,
        // which the next assertion checks as its folder id.
        Sco folder = TrainingManagementXmlApi.createCurriculumFolder(client, curriculumId, new Sco(null, "Week 1", null, null, null));
        assertEquals(curriculum.getScoId(), folder.getFolderId());
        assertEquals(Sco.TYPE_FOLDER, folder.getType());

        Long courseId = Long.valueOf(course.getScoId());
        TrainingManagementXmlApi.setCompleteRequirement(client, curriculumId, courseId, Long.valueOf(folder.getScoId()));
        Map<String, String> rule = standIn.learningPaths.get(standIn.learningPaths.size() - 1);
        assertEquals(course.getScoId(), rule.get("current-sco-id"));
        assertEquals("completion-required", rule.get("path-type"));

        Long learner = createUser("Learner").getPrincipalId();
        TrainingManagementXmlApi.enrollUser(client, courseId, learner);
        // Enrolment shows up as a view permission, the first entry on the course ACL.
        assertEquals("view", PermissionManagementXmlApi.listPermissionsInfo(client, courseId).get(0).getPermissionId());
        TrainingManagementXmlApi.overrideTranscript(client, courseId, learner);
        assertEquals("user-passed", standIn.transcripts.get(courseId + "/" + learner).get("status"));

        // A client pointed at port 1 on localhost cannot connect. Each of the three calls must let
        // the IOException through rather than wrap or swallow it.
        ConnectHttpClient down = new ConnectHttpClient();
        down.setServerUrl("http://localhost:1/api/xml");
        assertThrows(IOException.class, () -> TrainingManagementXmlApi.setCompleteRequirement(down, curriculumId, courseId, courseId));
        assertThrows(IOException.class, () -> TrainingManagementXmlApi.enrollUser(down, courseId, learner));
        assertThrows(IOException.class, () -> TrainingManagementXmlApi.overrideTranscript(down, courseId, learner));
    }

    /**
     * Creates, updates, reads, lists and deletes one audio profile owned by the admin. The same
     * TelephonyProfile object is edited and sent again for the update, and the conference-number
     * value read back is the second one added. The final empty list means the test expects no
     * other profiles on the server.
     */
    @Test
    public void job19_telephonyAudioProfiles() throws Exception {
        String owner = adminId();
        TelephonyProfile profile = new TelephonyProfile(standIn.providerId, "Bridge");
        profile.addTelephonyField("x-tel-conference-number", "555 0199");
        TelephonyProfile created = TelephonyManager.createTelephonyAudioProfile(client, owner, profile);
        assertEquals("555 0199", created.getTelephonyField("x-tel-conference-number"));

        profile.profileName = "Bridge 2";
        profile.profileStatus = "disabled";
        profile.addTelephonyField("x-tel-conference-number", "555 0200");
        TelephonyManager.updateTelephonyAudioProfile(client, owner, created.profileId, profile);
        TelephonyProfile read = TelephonyManager.getTelephonyAudioProfile(client, created.profileId);
        assertEquals("Bridge 2", read.profileName);
        assertEquals("disabled", read.profileStatus);
        assertEquals("555 0200", read.getTelephonyField("x-tel-conference-number"));
        assertEquals(created.profileId, TelephonyManager.listTelephonyProfiles(client).get(0).profileId);

        TelephonyManager.deleteTelephonyAudioProfile(client, created.profileId);
        assertTrue(TelephonyManager.listTelephonyProfiles(client).isEmpty());
    }

    @Test
    public void job20_contentJobs() throws Exception {
        Sco sco = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_CONTENT, "Converted");
        ScoManagementXmlApi.uploadFileToSco(client, sco.getScoId(), tempFile("lecture.mp4", "lecture"));
        List<ContentsInfo> files = client.getContentsByType("video", content.getPath());
        ContentsInfo job = files.get(files.size() - 1);
        assertEquals("/video/" + job.getAssetId() + "/output/lecture.mp4", job.getFilePath());
        assertEquals("lecture", new String(Files.readAllBytes(new File(job.getAbsolutePath()).toPath()), "UTF-8"));

        client.updateContentJobStatus(job.getAssetId());
        for (ContentsInfo left : client.getContentsByType("video", content.getPath())) {
            assertFalse(left.getAssetId() == job.getAssetId());
        }
    }

    /**
     * A sign-in on a new context adds a session from the local loopback address, taken as the last
     * pending entry. After updateClientStatsWithGeoJob, that session leaves the pending list. A
     * cutoff far in the past yields an empty list. The first argument is an empty string once and
     * null later, and both are accepted.
     */
    @Test
    public void job21_clientIpAddressesAndTheirGeoData() throws Exception {
        HttpContext ctx = client.getConnectHttpContext();
        client.login(ctx, ADMIN, ADMIN_PASSWORD);
        List<ClientStasticsInfo> pending = client.getUsersIPAddress("", "9999-12-31T00:00:00.000Z");
        ClientStasticsInfo latest = pending.get(pending.size() - 1);
        assertEquals("127.0.0.1", latest.getIpAddress());

        client.updateClientStatsWithGeoJob(latest.getIpAddress(), "13.4", "52.5", "Berlin", "Berlin", latest.getSessionId(), "edge-1");
        for (ClientStasticsInfo left : client.getUsersIPAddress(null, "9999-12-31T00:00:00.000Z")) {
            assertFalse(left.getSessionId().equals(latest.getSessionId()));
        }
        assertTrue(client.getUsersIPAddress(null, "2000-01-01T00:00:00.000Z").isEmpty());
    }

    /**
     * Sends statistics tagged with the default session's cookie. The ClientDetails answered
     * carries the same cookie, bandwidth and edge server id back.
     */
    @Test
    public void job22_clientConnectionStatistics() throws Exception {
        ClientDetails details = new ClientDetails();
        details.setCookie(client.getCommonInfo().cookie);
        details.setIpAddress("192.0.2.7");
        details.setBandwidth("5000");
        details.setLatency("40");
        details.setEdgeServerId("edge-2");
        ClientDetails tracked = ContentManagerApi.trackClientStatitistics(client, details);
        assertEquals(details.getCookie(), tracked.getCookie());
        assertEquals("5000", tracked.getBandwidth());
        assertEquals("edge-2", tracked.getEdgeServerId());
    }

    /**
     * Signing the user in on a new context opens one session. Filtering by principal id finds only
     * that session, and its date-end is null while it is open.
     */
    @Test
    public void job23_userSessions() throws Exception {
        Principal user = createUser("Session User");
        client.login(client.getConnectHttpContext(), user.getLogin(), "pass-1");
        List<UserSession> sessions = UserSessionManagementXmlApi.listUserSessions(client,
                Arrays.asList("filter-principal-id=" + user.getPrincipalId()));
        assertEquals(1, sessions.size());
        assertEquals(user.getLogin(), sessions.get(0).getLogin());
        assertNull(sessions.get(0).getDateEnd());
    }

    /**
     * Builds an HttpServletRequest as a dynamic proxy. getCookies answers the given array and
     * every other method answers null, so only methods returning objects can be called; one
     * returning a primitive would fail when unboxing null.
     */
    static HttpServletRequest requestWithCookies(final Cookie[] cookies) {
        return (HttpServletRequest) Proxy.newProxyInstance(JobsTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getCookies") ? cookies : null;
                    }
                });
    }

    /**
     * setSessionCookieValue replaces only the session cookie's value; the other cookie and the
     * array order stay as they were.
     */
    @Test
    public void job24_theSessionCookieOnAServletRequest() {
        RequestFacade facade = new RequestFacade(requestWithCookies(
                new Cookie[] {new Cookie("theme", "dark"), new Cookie("BREEZESESSION", "old")}));
        facade.setSessionCookieValue("new");
        Cookie[] cookies = facade.getCookies();
        assertEquals("dark", cookies[0].getValue());
        assertEquals("new", cookies[1].getValue());
    }
}
