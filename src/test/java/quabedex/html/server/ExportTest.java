package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data export chain: column map rebuilt from the script, data file exported from the stored cases. */
class ExportTest {

	static TestServer server;
	static Path demo;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		demo = server.folder.resolve("sample/data/demo");
		server.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void rebuildColmapThenExport() throws Exception {
		String page = server.get("action", "rebuildcolmap", "survey", "demo").body;
		System.out.println(page);
		System.out.println(Files.readString(demo.resolve("gtc/colmap.lst")));
	}
}
