package quabedex.html.server;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AdminPagesTest {
	@Test
	void probe() throws Exception {
		try (TestServer server = new TestServer()) {
			Path data = server.folder.resolve("sample/data");
			Files.writeString(data.resolve("demo/demo#R1#5#20261210#cmpl.dat"), "info\nrespID R1\nid 5\ncompleted true\nvariables\nq1 2\n_finished 1\n");
			Files.writeString(data.resolve("demo/demo#R2#6#20261210#cmpl.dat"), "info\nrespID R2\nid 6\ncompleted true\nvariables\nq1 1\n_finished 1\n");
			System.out.println("LOGIN " + server.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin").body);
			String[][] reqs = {
				{"action", "editcase", "survey", "demo", "lfd", "5"},
				{"action", "savevariable", "survey", "demo", "lfd", "5", "variable", "q1", "newval", "3"},
				{"action", "editcase", "survey", "demo", "lfd", "5"},
				{"action", "editdata", "survey", "demo"},
				{"action", "deletecase", "survey", "demo", "lfd", "5"},
				{"action", "editdeleteddata", "survey", "demo"},
				{"action", "recovercase", "survey", "demo", "lfd", "5"},
				{"action", "deletecases", "survey", "demo", "cases", "5 6 99"},
				{"action", "deletecase", "survey", "demo", "lfd", "6", "reset", "1"},
				{"action", "changequota", "survey", "demo", "num", "1", "var1", "q1"},
				{"action", "exportquota", "survey", "demo"},
				{"action", "showreporting", "survey", "demo"},
				{"action", "showreportingsetup", "survey", "demo"},
				{"action", "savereportingconfig", "survey", "demo", "ignoreids", "X1", "total", "100"},
				{"action", "savereportinguserfilter", "survey", "demo", "user", "admin", "overview", "1"},
				{"action", "savefeedback", "survey", "demo", "fid", "1", "done", "1", "comment", "ok"},
				{"action", "printquestionnaire", "survey", "demo"},
				{"action", "showhtmlframe", "survey", "demo"},
				{"action", "showsurveyversion", "survey", "demo"},
				{"action", "showsurveylog", "survey", "demo"},
				{"action", "getrespidframe", "survey", "demo", "respid", "R1"},
				{"action", "showstartinterview", "survey", "demo"},
				{"action", "assigninterviewer", "survey", "demo", "interviewer", "admin", "lfd", "6"},
				{"action", "showuserassign", "survey", "demo"},
				{"action", "edituser"},
				{"action", "exportgtctables", "survey", "demo", "tabfiles", "a.tab"},
				{"action", "editcase", "survey", "nosuch", "lfd", "5"},
				{"action", "editcase", "survey", "demo", "lfd", "77"},
				{"action", "editcase", "survey", "demo"},
			};
			for (String[] r : reqs) {
				TestServer.Response resp;
				try { resp = server.get(r); } catch (Exception e) { System.out.println("REQ " + String.join(",", r) + " EXC " + e); continue; }
				String b = resp.body;
				System.out.println("REQ " + String.join(",", r) + " -> " + resp.status + " " + resp.contentType + " " + (b.length() > 600 ? b.substring(0, 600) : b));
			}
			try (var s = Files.walk(data.resolve("demo"))) { s.forEach(p -> System.out.println("F " + p)); }
		}
	}
}
