/*
 * Checks how the client library handles refusals and edge cases from the in-process server that
 * StandInFixture starts and signs the admin into. Most tests provoke a no-data or invalid answer
 * from that server. They then assert whether the library throws ConnectStatusException, answers
 * null or carries on. All tests share one server and one signed-in client for the whole class, and
 * unique() keeps the names of the rows they create from colliding.
 */
package com.quaderix.adobeconnect.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaderix.adobeconnect.clients.api.ContentManagerApi;
import com.quaderix.adobeconnect.clients.api.GroupManager;
import com.quaderix.adobeconnect.clients.api.MeetingManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.PermissionManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.PrincipalManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.ScoManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.TelephonyManager;
import com.quaderix.adobeconnect.clients.api.UserSessionManagementXmlApi;
import com.quaderix.adobeconnect.clients.model.ClientDetails;
import com.quaderix.adobeconnect.clients.model.ContentsInfo;
import com.quaderix.adobeconnect.clients.model.Permission;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.Sco;
import com.quaderix.adobeconnect.clients.model.ScoShortcut;
import com.quaderix.adobeconnect.clients.model.TelephonyProfile;
import com.quaderix.adobeconnect.clients.model.User;
import com.quaderix.adobeconnect.clients.model.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends StandInFixture {

    @Test
    public void refusedSignInsThrowConnectStatusException() throws Exception {
        // The server's login action answers no-data when a known login comes with the wrong
        // password, so that status code is expected unchanged.
        try {
            new ConnectHttpClient(standIn.url).login(ADMIN, "wrong");
            fail("signed in with a wrong password");
        } catch (ConnectStatusException e) {
            assertEquals("no-data", e.getStatusCode());
        }
        // With external auth the server looks the login up from the x-user-id header and answers a
        // bare no-data that names no field, so the expected field id "ext-login" does not come
        // from the server's reply.
        try {
            client.extLogin(client.getConnectHttpContext(), "nobody@example.com");
            fail("signed in an unknown header login");
        } catch (ConnectStatusException e) {
            assertEquals("ext-login", e.getFieldId());
        }
    }

    @Test
    public void getUserByLoginRefusesAnEmptyLogin() throws Exception {
        // Both null and the empty string must be refused as a missing value for the login field.
        for (String login : new String[] {null, ""}) {
            try {
                PrincipalManagementXmlApi.getUserByLogin(client, login);
                fail("accepted an empty login");
            } catch (ConnectStatusException e) {
                assertEquals(ConnectStatusException.CODE_INVALID, e.getStatusCode());
                assertEquals(ConnectStatusException.SUBCODE_MISSING, e.getSubCode());
                assertEquals("login", e.getFieldId());
            }
        }
    }

    @Test
    public void createUserWithATakenLoginAnswersNullAndWritesNoCustomField() throws Exception {
        Principal first = createUser("Taken");
        User again = new User();
        again.setName("Taken Again");
        // Reusing the first user's login makes the server's principal-update throw
        // invalid/duplicate before any new row exists.
        again.setLogin(first.getLogin());
        again.setCustomFieldData(Collections.singletonMap("department", "Hijacked"));
        // The create must answer null, and the department value must not land on the existing
        // user's row, which acl-field-update would write to by principal id.
        assertNull(PrincipalManagementXmlApi.createUser(client, again));
        assertNull(standIn.principals.get(String.valueOf(first.getPrincipalId())).get("department"));
    }

    @Test
    public void groupMembershipErrorsAreThrownByTheClientAndOnlyLoggedByGroupManager() throws Exception {
        String user = String.valueOf(createUser("Lonely").getPrincipalId());
        try {
            // The server's group-membership-update checks every group-id before it changes any
            // membership, so the unknown 424242 gives no-data and the user joins nothing.
            client.addUserToGroups(user, client.getConnectHttpContext(), "424242");
            fail("joined an unknown group");
        } catch (ConnectStatusException e) {
            assertEquals("no-data", e.getStatusCode());
        }
        // The same failure through GroupManager must not throw; the test passes only if this call
        // returns normally.
        GroupManager.addUserToGroups(client, user, "424242");
    }

    @Test
    public void permissionsMapTheSpecialPrincipalIds() throws Exception {
        Sco meeting = createSco(shortcutId(ScoShortcut.TYPE_MY_MEETINGS), Sco.TYPE_MEETING, "Open");
        // The server keeps the two special ids as literal ACL keys in insertion order. The first
        // and second entries therefore come back as public-access and logged-in-access, which the
        // library must report as -10 and -12.
        PermissionManagementXmlApi.addPrincipalToPermissionsList(client, meeting.getScoId(), "public-access", "view");
        PermissionManagementXmlApi.addPrincipalToPermissionsList(client, meeting.getScoId(), "logged-in-access", "view");
        List<Permission> permissions = PermissionManagementXmlApi.listPermissionsInfo(client, Long.valueOf(meeting.getScoId()));
        assertEquals(Long.valueOf(-10), permissions.get(0).getPrincipalId());
        assertEquals(Long.valueOf(-12), permissions.get(1).getPrincipalId());
    }

    @Test
    public void createMeetingAnswersTheMeetingWhenTheHostGrantIsRefused() throws Exception {
        // Host 424242 is no principal, so the server's permissions-update answers no-data.
        // createMeeting must still return the created meeting and leave its ACL empty.
        Sco meeting = new Sco(null, "Hostless", null, null, unique("hostless-"));
        meeting.setFolderId(shortcutId(ScoShortcut.TYPE_MY_MEETINGS));
        Sco created = MeetingManagementXmlApi.createMeeting(client, meeting, "424242");
        assertEquals("Hostless", created.getName());
        assertTrue(PermissionManagementXmlApi.listPermissionsInfo(client, Long.valueOf(created.getScoId())).isEmpty());
        // An unknown shortcut type must give null rather than an exception.
        assertNull(ScoManagementXmlApi.getScoShortcut(client, "no-such-shortcut"));
    }

    @Test
    public void telephonyProfilesKeepOnlyXTelFields() throws Exception {
        TelephonyProfile profile = new TelephonyProfile(standIn.providerId, "Fields");
        // The server stores every field-id/value pair it receives and echoes every name back. If
        // conf-name is absent from the result, the library itself dropped the field whose name
        // lacks the x-tel- prefix.
        profile.addTelephonyField("x-tel-pin", "1234");
        profile.addTelephonyField("conf-name", "dropped");
        TelephonyProfile created = TelephonyManager.createTelephonyAudioProfile(client, client.getCommonInfo().userId, profile);
        assertEquals(Collections.singleton("x-tel-pin"), created.getTelephonyFieldNameSet());
    }

    @Test
    public void keyValueFiltersAreSplitAtEachEquals() throws Exception {
        Sco folder = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_FOLDER, "Top");
        Sco sub = createSco(folder.getScoId(), Sco.TYPE_FOLDER, "Subfolder");
        // Expanded contents hold Top itself plus both children. Splitting
        // "filter-like-name=SUB=ignored" at each "=" and using only the second piece gives a
        // case-insensitive match on "sub", which keeps Subfolder and Subject. filter-type=folder
        // then leaves Subfolder alone, so exactly one row comes back.
        createSco(folder.getScoId(), Sco.TYPE_CONTENT, "Subject");
        List<Sco> found = ScoManagementXmlApi.listScoExpandedContents(client, Long.valueOf(folder.getScoId()),
                Arrays.asList("filter-like-name=SUB=ignored", "filter-type=folder"));
        assertEquals(1, found.size());
        assertEquals(sub.getScoId(), found.get(0).getScoId());
        try {
            // A filter with no "=" has no second piece after the split, and the test expects that
            // to surface as ArrayIndexOutOfBoundsException.
            ScoManagementXmlApi.listScoExpandedContents(client, Long.valueOf(folder.getScoId()), Arrays.asList("filter-type"));
            fail("sent a filter without a value");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }

        // The server compares dates as strings, and every session's date-created is a current UTC
        // timestamp that sorts after 2000-01-01, so the lt bound excludes every session.
        List<UserSession> sessions = UserSessionManagementXmlApi.listUserSessions(client,
                Arrays.asList("filter-like-login=ADMIN@", "filter-lt-date-created=2000-01-01T00:00:00.000Z"));
        assertTrue(sessions.isEmpty());
        sessions = UserSessionManagementXmlApi.listUserSessions(client, Arrays.asList("filter-like-login=ADMIN@"));
        assertEquals(ADMIN, sessions.get(0).getLogin());
    }

    @Test
    public void contentJobsSkipPathsOutsideTheContentFolderAndAddMetadata() throws Exception {
        Sco sco = createSco(shortcutId(ScoShortcut.TYPE_MY_CONTENT), Sco.TYPE_CONTENT, "With Metadata");
        // The server writes the upload under content/<major type>/<asset id>/output and records a
        // content job with that physical path.
        ScoManagementXmlApi.uploadFileToSco(client, sco.getScoId(), JobsTest.tempFile("clip.mp4", "clip"));
        List<ContentsInfo> files = client.getContentsByType("video", content.getPath());
        int assetId = files.get(0).getAssetId();
        // The metadata sits beside the same asset's output folder, e.g.
        // video/10042/metadata/index.xml for asset 10042.
        File metadata = new File(content, "video/" + assetId + "/metadata/index.xml");
        metadata.getParentFile().mkdirs();
        Files.write(metadata.toPath(), "<index/>".getBytes("UTF-8"));
        // This file lies in a sibling of the content folder. Job 99 below copies the real job but
        // points its physical path there through "/../".
        File outside = new File(content.getParentFile(), "outside-" + assetId + "/output/secret.txt");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), "secret".getBytes("UTF-8"));
        Map<String, String> escaping = standIn.contentJobs.get(String.valueOf(assetId));
        standIn.contentJobs.put("99", new HashMap<String, String>(escaping));
        standIn.contentJobs.get("99").put("asset-id", "99");
        standIn.contentJobs.get("99").put("physical-path", "/../outside-" + assetId + "/output");

        List<String> paths = new ArrayList<String>();
        for (ContentsInfo file : client.getContentsByType("video", content.getPath())) {
            paths.add(file.getFilePath());
        }
        // Only the real asset's output clip and its metadata are expected, in that order. Job 99's
        // path resolves outside the content folder, so its file must be skipped.
        assertEquals(Arrays.asList("/video/" + assetId + "/output/clip.mp4", "/video/" + assetId + "/metadata/index.xml"), paths);
    }

    @Test
    public void trackingStatisticsForAnUnknownCookieAnswersNull() throws Exception {
        ClientDetails details = new ClientDetails();
        details.setCookie("no-such-cookie");
        // The server's track-client-stats action answers no-data for a cookie that matches no
        // session, and the library must turn that into null.
        assertNull(ContentManagerApi.trackClientStatitistics(client, details));
    }

    @Test
    public void requestFacadeLeavesCookiesAloneWithoutAValueOrASessionCookie() {
        // Without a call to setSessionCookieValue, getCookies must hand back the very same array
        // with its value untouched.
        Cookie[] cookies = {new Cookie("BREEZESESSION", "kept")};
        RequestFacade unset = new RequestFacade(JobsTest.requestWithCookies(cookies));
        assertSame(cookies, unset.getCookies());
        assertEquals("kept", unset.getCookies()[0].getValue());

        RequestFacade other = new RequestFacade(JobsTest.requestWithCookies(new Cookie[] {new Cookie("theme", "dark")}));
        // With no BREEZESESSION cookie present, setting a value must not add one.
        other.setSessionCookieValue("new");
        assertEquals(1, other.getCookies().length);
        assertEquals("theme", other.getCookies()[0].getName());

        RequestFacade none = new RequestFacade(JobsTest.requestWithCookies(null));
        // A request without cookies must still answer null after a value is set.
        none.setSessionCookieValue("new");
        assertNull(none.getCookies());
    }
}
