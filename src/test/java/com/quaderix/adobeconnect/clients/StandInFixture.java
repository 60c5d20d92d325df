/*
 * Once per test class, this setup starts the in-process server on a free loopback port with an
 * admin account, a temporary content folder and two custom fields, and signs one shared client in
 * as the admin. The helpers create SCOs and users through the library itself, and a single counter
 * keeps their names distinct.
 */
package com.quaderix.adobeconnect.clients;

import com.quaderix.adobeconnect.clients.api.PrincipalManagementXmlApi;
import com.quaderix.adobeconnect.clients.api.ScoManagementXmlApi;
import com.quaderix.adobeconnect.clients.model.Principal;
import com.quaderix.adobeconnect.clients.model.Sco;
import com.quaderix.adobeconnect.clients.model.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.ConnectStandIn;

/**
 * Starts the stand-in Connect server from stubs/ on a free port and signs the admin in, as a
 * caller of the library would.
 */
public abstract class StandInFixture {
    protected static final String ADMIN = "admin@example.com";
    protected static final String ADMIN_PASSWORD = "admin-pass";
    protected static ConnectStandIn standIn;
    protected static File content;
    protected static ConnectHttpClient client;
    private static int unique = 0;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The canonical form resolves symbolic links and relative parts in the temporary path.
        content = Files.createTempDirectory("connect-content").toFile().getCanonicalFile();
        // Port 0 lets the system choose a free port; department is a required custom field and
        // phone an optional one.
        standIn = ConnectStandIn.start(0, ADMIN, ADMIN_PASSWORD, content, "department:required", "phone:optional");
        client = new ConnectHttpClient(standIn.url);
        client.login(ADMIN, ADMIN_PASSWORD);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /**
     * One static counter serves every prefix, so unique("path-") giving path-1 makes the next
     * unique("x-") give x-2.
     */
    protected static String unique(String prefix) {
        return prefix + (++unique);
    }

    protected static String shortcutId(String type) throws Exception {
        return ScoManagementXmlApi.getScoShortcut(client, type).getScoId();
    }

    protected static Sco createSco(String folderId, String type, String name) throws Exception {
        Sco sco = new Sco(null, name, type, type, unique("path-"));
        sco.setFolderId(folderId);
        return ScoManagementXmlApi.createSco(client, sco);
    }

    protected static Principal createUser(String name) throws Exception {
        User user = new User();
        user.setType("user");
        user.setName(name);
        user.setLogin(unique(name.toLowerCase().replace(' ', '.')) + "@example.com");
        user.setPassword("pass-1");
        return PrincipalManagementXmlApi.createUser(client, user);
    }
}
