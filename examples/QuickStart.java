/*
 * Walks through one session of the client from the command line. The three arguments build the
 * client and sign it in, and every later call goes through that one client. The new user's
 * principal id becomes the meeting's host. The my-meetings shortcut supplies both the folder the
 * meeting is created in and the id whose contents are listed afterwards. Signing out comes last,
 * after all other calls.
 */
import com.quaderix.adobeconnect.clients.ConnectHttpClient;
import com.quaderix.adobeconnect.clients.api.MeetingManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.PrincipalManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.ScoManagementXmlApi;
import com.quaderix.adobeconnect.clients.model.CommonInfo;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.Sco;
import com.quaderix.adobeconnect.clients.model.ScoShortcut;
import com.quaderix.adobeconnect.clients.model.User;

/**
 * Signs in, creates a user and a meeting hosted by that user, lists the meeting folder and signs
 * out. Arguments: the server (for example http://localhost:8080), the login and the password.
 */
public class QuickStart {
    public static void main(String[] args) throws Exception {
        ConnectHttpClient client = new ConnectHttpClient(args[0]);
        // This sign-in must come before the other calls, which all run on this client's session.
        client.login(args[1], args[2]);

        CommonInfo info = client.getCommonInfo();
        System.out.println("Signed in as " + info.login + " (user " + info.userId + ", account " + info.accountId + ")");

        User user = new User();
        user.setType("user");
        user.setLogin("jane.doe@example.com");
        user.setName("Jane Doe");
        user.setFirstName("Jane");
        user.setLastName("Doe");
        user.setEmail("jane.doe@example.com");
        user.setPassword("s3cret-Pass");
        Principal jane = PrincipalManagementXmlApi.createUser(client, user);
        System.out.println("Created user " + jane.getPrincipalId() + ": " + jane.getName() + " <" + jane.getLogin() + ">");

        ScoShortcut myMeetings = ScoManagementXmlApi.getScoShortcut(client, ScoShortcut.TYPE_MY_MEETINGS);
        Sco meeting = new Sco();
        meeting.setName("Weekly review");
        // Shortcut ids are strings, while listScoContents takes a Long, hence the Long.valueOf
        // below.
        meeting.setFolderId(myMeetings.getScoId());
        meeting.setUrlPath("weekly-review");
        // The host is passed as the new user's principal id in string form.
        Sco created = MeetingManagementXmlApi.createMeeting(client, meeting, jane.getPrincipalId().toString());
        System.out.println("Created meeting " + created.getScoId() + " at " + created.getUrlPath());

        System.out.println("Contents of my-meetings (" + myMeetings.getScoId() + "):");
        // Lists the folder's direct contents, which now include the meeting created above.
        for (Sco sco : ScoManagementXmlApi.listScoContents(client, Long.valueOf(myMeetings.getScoId()))) {
            System.out.println("  " + sco);
        }

        client.logout();
        System.out.println("Signed out.");
    }
}
