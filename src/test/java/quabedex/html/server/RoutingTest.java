/*
 * Checks how the servlet answers, logs in and refuses actions, using one shared server with an
 * added translator login. Unknown or missing actions are expected to produce the JSON error page,
 * not an HTTP error. The admin test uses its own server so that no earlier session sits in its
 * cookie. The last test drives LoginObserver directly, without HTTP.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server started as the web app does: it answers, logs in and routes each action to its handler with the rights it needs. */
class RoutingTest {

	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		// Appends a translator login to the copied user list, for the refusal of editsurvey.
		Files.writeString(server.folder.resolve("sample/license/users.lst"),
				"id=2;company=demo;name=trans;password=trans;access=translator\n", StandardOpenOption.APPEND);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void pingAnswers() throws Exception {
		TestServer.Response r = server.get("action", "ping");
		assertEquals(200, r.status);
		assertEquals("ok", r.body);
	}

	@Test
	void unknownOrMissingActionGivesErrorPage() throws Exception {
		assertTrue(server.get("action", "nosuchaction").body.contains("\"page\":\"error\""));
		// No action parameter at all is treated like an unknown action.
		assertTrue(server.get("survey", "demo").body.contains("\"page\":\"error\""));
	}

	@Test
	void adminActionNeedsLoginAndRight() throws Exception {
		// A new TestServer has no cookie yet, so "no login" really means no session login.
		try (TestServer other = new TestServer()) {
			assertTrue(other.get("action", "showserverstatus").body.contains("\"page\":\"error\""), "no login");
			assertTrue(other.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "wrong").body
					.contains("\"page\":\"error\""), "bad password");
			String status = other.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin").body;
			assertTrue(status.contains("\"page\":\"serverstatus\""), status);
			// the login stays in the session
			assertTrue(other.get("action", "showserverlog").body.contains("\"page\":\"serverlog\""));
		}
		// Runs on the shared server; the translator login is expected to be refused the editsurvey
		// action.
		String refused = server.get("action", "editsurvey", "survey", "demo", "company", "demo", "name", "trans", "password", "trans").body;
		assertTrue(refused.contains("\"page\":\"error\""), "translator may not edit surveys");
	}

	@Test
	void distinctWrongPasswordsBlockTheLogin() {
		LoginObserver observer = new LoginObserver();
		// Five different wrong passwords for the same user; afterwards even a further attempt with
		// another password is expected to be blocked.
		for (int i = 0; i < 5; i++)
			observer.recordAttempt("demo/guest", "guess" + i);
		assertTrue(observer.isBlocked("demo/guest", "guest"));
	}
}
