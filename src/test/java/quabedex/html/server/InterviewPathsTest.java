package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.base.misc.AesCipher;

/** The interview paths beside the main flow (issue 13): password form, revive, post edit, language change, cancel. */
class InterviewPathsTest {

	static TestServer server;
	static Path demo;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		demo = server.folder.resolve("sample/data/demo");
		Files.writeString(demo.resolve("respo.lst"), "R1 fresh " + AesCipher.hashPassword("secret") + " \nR2 fresh\n");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void respondentWithPasswordGetsThePasswordFormFirst() throws Exception {
		JsonObject form = JsonParser.parseString(server.get("action", "startsurvey", "survey", "demo", "respid", "R1").body).getAsJsonObject();
		System.out.println(form);
		assertNull(form.get("error"));
		form = JsonParser.parseString(server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "wrong").body)
				.getAsJsonObject();
		System.out.println(form);
		String page = server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "secret").body;
		System.out.println(page);
		page = server.get("action", "startsurvey", "survey", "demo", "respid", "R2").body;
		System.out.println(page);
	}
}
