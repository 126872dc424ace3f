/*
 * Runs a GreenMail SMTP server on a free local port and points a TestServer's mail settings at it.
 * Three senders are checked: MailUtil called directly, the SendMail action of a survey script that
 * runs when an interview starts, and the info mail sent from the admin page. A second free port
 * with nothing listening on it acts as an unreachable mail host. start writes a small survey into
 * the server folder before any test runs, and clear empties every mailbox before each test, so
 * each test reads its own messages from index 0.
 */
package quabedex.base.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import quabedex.html.server.TestServer;

/** Mails of the server (its MailUtil settings), of a script's SendMail action and the info mail reach an SMTP server on 127.0.0.1. */
class MailTest {

	static GreenMail smtp;
	static TestServer server;
	static int port;
	static int deadPort;

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns the number;
	 * the port is only known to be free at that moment.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		// Nothing is ever started on this port, so connections to it are refused.
		deadPort = freePort();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Account that the script's mailbox declarations log in with.
		smtp.setUser("box@q.test", "boxuser", "boxpass");
		server = new TestServer("mailhost=127.0.0.1", "mailport=" + port, "mailssl=false", "mailfrom=server@q.test");
		// a survey with a mailbox (and one nobody answers), an info mailbox and SendMail actions at its start
		Path dir = server.folder.resolve("sample/data/mail/text");
		Files.createDirectories(dir);
		// The path text/../config.json resolves to the survey folder itself, one level above the
		// text folder.
		Files.writeString(dir.resolve("../config.json"), "{\"surveyId\":\"mail\",\"name\":\"mail\",\"active\":true,\"publicSurvey\":true}");
		// Page templates and the finish message are copied from the demo survey so that the
		// interview can render.
		for (String f : new String[] { "template.html", "template_error.html", "finished.msg" })
			Files.copy(Path.of("sample/data/demo/text", f), dir.resolve(f));
		// The script declares a working mailbox and an unreachable one, and makes the working one
		// the info mailbox. Its start action block sends one mail through each, so a single
		// startsurvey request produces both outcomes.
		Files.writeString(dir.resolve("skript.q"), "mailbox box = (\"127.0.0.1:" + port + "\", \"box@q.test\", \"boxuser\", \"boxpass\");\n"
				+ "mailbox dead = (\"127.0.0.1:" + deadPort + "\", \"box@q.test\", \"boxuser\", \"boxpass\");\n"
				+ "infomailbox = box;\n"
				+ "single ok 0;\nsingle failed 0;\n"
				+ "startactionblock = { SendMail(box, ok, \"to@q.test\", \"cc@q.test\", \"Hello\"); SendMail(dead, failed, \"to@q.test\", \"\", \"x\"); };\n"
				+ "singleq q1;\ntext = \"Question?\";\nlabels (1 \"yes\" 2 \"no\");\n"
				+ "block main = q1;\n");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		smtp.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		// GreenMail keeps messages across tests, so each test starts with empty mailboxes.
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	void serverMailGoesThroughItsSettings() throws Exception {
		MailUtil.sendMail("admin@q.test", "Usage problem", "<b>text</b>");
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Usage problem", m.getSubject());
		assertEquals("server@q.test", m.getFrom()[0].toString());
		assertEquals("admin@q.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
	}

	@Test
	void unreachableOrMissingServerIsAnError() throws Exception {
		try {
			// MailUtil's configuration is static and shared by all tests, so the finally block
			// restores the settings the other tests expect.
			MailUtil.configure("127.0.0.1", deadPort, false, null, null, "server@q.test");
			assertThrows(MessagingException.class, () -> MailUtil.sendMail("admin@q.test", "s", "t"));
			// With no host configured, both MailUtil and MailSender must throw.
			MailUtil.configure(null, 465, true, null, null, null);
			assertThrows(MessagingException.class, () -> MailSender.sendMail("s", "t", "admin@q.test"));
		}
		finally {
			MailUtil.configure("127.0.0.1", port, false, null, null, "server@q.test");
		}
	}

	@Test
	void scriptSendMailAndInfoMail() throws Exception {
		// SendMail at the start: the good mailbox delivers (subject = mailbox name), the dead one fails without stopping the interview
		TestServer.Response r = server.get("action", "startsurvey", "survey", "mail");
		// The interview still reaches its first question even though the second SendMail failed.
		assertTrue(r.body.contains("name=\"qname\" value=\"q1\""), r.body);
		// GreenMail stores one message per recipient, so the to and cc addresses give two
		// messages.
		assertEquals(2, smtp.getReceivedMessages().length, "one copy for to and one for cc");
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("box", m.getSubject());
		assertEquals("to@q.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("cc@q.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("box@q.test", m.getFrom()[0].toString());
		// The failed send through the dead mailbox leaves a trace only in the survey log.
		assertTrue(Files.readString(server.folder.resolve("sample/data/mail/survey.log")).contains("Couldn't send mail to to@q.test"));
		// a stored case (the demo mode stores none) whose info mail is sent from the admin page
		Path cases = server.folder.resolve("sample/data/mail");
		// The file name follows the survey#respid#lfd#…#cmpl.dat pattern, and lfd 7 is what
		// showinfomail and sendinfomail look up. The _infomail variables give the recipient,
		// subject and body, and the body contains non-ASCII letters to test the encoding.
		Files.writeString(cases.resolve("mail#r7#7#x#cmpl.dat"), "info\nsurveyname mail\nid 7\nrespid r7\ncompleted true\n"
				+ "variables\n_revision 2310\nq1 1\n_infomailrecipient info@q.test\n_infomailsubject Your answers\n_infomail Grüße an Jürgen\n");
		// Drops the two mails from the interview start so that index 0 holds the info mail.
		smtp.purgeEmailFromAllMailboxes();
		// This request carries the admin login; sendinfomail after it sends none.
		String shown = server.get("action", "showinfomail", "survey", "mail", "lfd", "7", "company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(shown.contains("info@q.test") && shown.contains("Your answers"), shown);
		String sent = server.get("action", "sendinfomail", "survey", "mail", "lfd", "7").body;
		assertTrue(sent.contains("\"success\":true"), sent);
		m = smtp.getReceivedMessages()[0];
		assertEquals("Your answers", m.getSubject());
		assertEquals("info@q.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Grüße an Jürgen", m.getContent().toString().trim());
		// No case has lfd 99, so sending fails.
		String unknownCase = server.get("action", "sendinfomail", "survey", "mail", "lfd", "99").body;
		assertTrue(unknownCase.contains("\"success\":false"), unknownCase);
	}
}
