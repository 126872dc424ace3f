/*
 * Checks the server's file stores against a temporary copy of sample with its own users.lst. That
 * file holds two logins: one with a plain password and an API key, and one stored as sha: followed
 * by the SHA-1 hex of its password. A SurveyServer over the copy provides the RessourceAccess used
 * for survey settings and logins. Other tests call FileUtils, LineBuffer and AesCipher directly on
 * files in the temporary folder. All tests share the folder and users.lst, so logins added in one
 * test stay in the file for the others.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.AesCipher;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.TestServer;

/** File formats and stores of the server: utilities, LineBuffer, survey settings, users.lst logins, AES. */
class StorageTest {

	/**
	 * Static, so start can fill it before the server is created.
	 */
	@TempDir
	static Path tmp;
	static SurveyServer server;
	/**
	 * The server's own RessourceAccess, so settings and logins are read the way the server reads
	 * them.
	 */
	static RessourceAccess access;
	static Path data;

	@BeforeAll
	static void start() throws Exception {
		TestServer.copy(Path.of("sample"), tmp.resolve("sample")); // tmp/sample: the work folders (../work) stay in tmp
		data = tmp.resolve("sample/data");
		// users.lst is written before the server is created.
		Files.writeString(tmp.resolve("sample/license/users.lst"), "id=1;company=demo;name=admin;password=admin;access=full;apikey=demoapikey\n"
				+ "id=2;company=demo;name=hashed;password=sha:" + sha1("s3cret") + ";access=translator\n");
		server = new SurveyServer(tmp.resolve("sample/server.properties").toString());
		access = server.getFileRessources();
	}

	static String sha1(String s) throws Exception {
		// The digest of the ISO-8859-1 bytes becomes an unsigned BigInteger, padded to 40 hex
		// digits. SHA-1 gives 20 bytes, and a leading zero byte would otherwise be dropped.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1))));
	}

	@Test
	void fileUtilsZipJsonCopyDelete() throws Exception {
		Path src = tmp.resolve("src");
		Files.createDirectories(src.resolve("sub"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("sub/b.txt"), "beta");
		File zip = tmp.resolve("src.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// With an empty prefix the entries still start with the folder name src, as the paths
			// checked after unzipping show.
			FileUtils.addToZip("", src.toString(), out, false, null);
		}
		assertTrue(CapiRequestHandler.unzipFile(zip.getPath(), tmp.resolve("unzipped").toString(), null));
		assertEquals("beta", Files.readString(tmp.resolve("unzipped/src/sub/b.txt")));
		assertEquals("alpha", Files.readString(tmp.resolve("unzipped/src/a.txt")));

		LineBuffer copied = new LineBuffer();
		// copied gets one line per copied file, so the two files give a count of 2.
		FileUtils.copyFolder(src.toFile(), tmp.resolve("copy").toFile(), copied);
		assertEquals(2, copied.count());
		assertEquals("beta", Files.readString(tmp.resolve("copy/sub/b.txt")));
		FileUtils.deleteFolder(tmp.resolve("copy").toFile());
		assertFalse(Files.exists(tmp.resolve("copy")));

		Map<String, String> map = new LinkedHashMap<>();
		map.put("k", "Grüße");
		File json = tmp.resolve("m.json").toFile();
		FileUtils.writeJson(json, map, "UTF-8");
		assertEquals("Grüße", FileUtils.readJson(json, Map.class, "UTF-8").get("k"));
		Files.writeString(json.toPath(), "{broken");
		// Malformed JSON makes readJson throw an IOException.
		assertThrows(java.io.IOException.class, () -> FileUtils.readJson(json, Map.class, "UTF-8"));
	}

	@Test
	void lineBufferKeepsEncodings() throws Exception {
		// Grüße has 5 characters, two of them outside ASCII.
		LineBuffer lb = new LineBuffer(new String[] { "Grüße", "zwei" });
		String utf = tmp.resolve("utf.txt").toString(), latin = tmp.resolve("latin.txt").toString();
		lb.saveFileEncoded(utf, "UTF-8");
		lb.saveFile(latin);
		byte[] raw = Files.readAllBytes(Path.of(utf));
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, Arrays.copyOf(raw, 3), "UTF-8 gets a BOM");
		// ISO-8859-1 writes one byte per character: Grüße plus its line end is 6 bytes and zwei
		// plus its line end is 5. A total of 11 means each line end is a single byte.
		assertEquals(6 + 5, Files.readAllBytes(Path.of(latin)).length, "ISO8859_1 by default");
		LineBuffer in = new LineBuffer();
		in.loadFile(utf, "UTF-8");
		// null selects ISO-8859-1, matching saveFile above. Both loads append to the same buffer.
		in.loadFile(latin, null);
		assertEquals(Arrays.asList("Grüße", "zwei", "Grüße", "zwei"), in.toList());
		// appendFile adds drei to the UTF-8 file without writing a second BOM.
		new LineBuffer(new String[] { "drei" }).appendFile(new File(utf), "UTF-8");
		LineBuffer again = new LineBuffer();
		// The filter keeps lines made only of lowercase ASCII letters. Grüße fails on ü, which
		// leaves zwei and drei.
		again.loadFileFiltered(utf, "UTF-8", "^[a-z]+$");
		assertEquals(Arrays.asList("zwei", "drei"), again.toList(), "no BOM when appending, regex filters");
	}

	@Test
	void surveySettingsFromConfigJsonOrLegacyFiles() throws Exception {
		// demo's title and active flag come from its config.json.
		SurveySettings demo = access.loadSurveySettings("demo");
		assertEquals("Demo survey", demo.getTitle());
		assertTrue(demo.isActive());
		assertNotNull(demo.getInterviewMode(), "defaults are filled in");

		Path old = Files.createDirectories(data.resolve("old"));
		// The legacy layout: active.cfg counts by its presence, since it is empty. title.txt holds
		// the title, access.lst one login per line, and idproperties.cfg the acceptUnknown flag.
		Files.writeString(old.resolve("active.cfg"), "");
		Files.writeString(old.resolve("title.txt"), "Old survey");
		// 2 is the translator login, 1 is the admin, and nobody matches no login, so only 2
		// remains.
		Files.writeString(old.resolve("access.lst"), "2\n1\nnobody\n");
		Files.writeString(old.resolve("idproperties.cfg"), "acceptUnknown=yes\n");
		SurveySettings s = access.loadSurveySettings("old");
		assertEquals("Old survey", s.getTitle());
		assertTrue(s.isActive());
		assertTrue(s.isAcceptUnknownIds());
		assertEquals(Arrays.asList("2"), s.getAccessList(), "admins and unknown logins leave the list");
		// Loading converts the folder: the legacy files go, config.json is written, and a second
		// load reads the same title from it.
		assertFalse(Files.exists(old.resolve("active.cfg")), "legacy files are replaced by config.json");
		assertTrue(Files.exists(old.resolve("config.json")));
		assertEquals("Old survey", access.loadSurveySettings("old").getTitle());
	}

	@Test
	void usersListLoginCheck() throws Exception {
		// createBackupLogin checks company, name and password against users.lst and returns null
		// on any mismatch, as the next lines show.
		LoginID admin = access.createBackupLogin("demo", "admin", "admin");
		assertNotNull(admin);
		assertEquals("1", admin.getId());
		assertTrue(admin.isAdmin());
		assertEquals("2", access.createBackupLogin("demo", "hashed", "s3cret").getId(), "sha: password");
		// A sha: entry is compared with the hash of the given password, so passing the stored hash
		// itself fails.
		assertNull(access.createBackupLogin("demo", "hashed", sha1("s3cret")), "the hash itself is no password");
		assertNull(access.createBackupLogin("demo", "admin", "wrong"));
		assertNull(access.createBackupLogin("other", "admin", "admin"));
		// The login is looked up by its apikey field.
		assertEquals("1", access.findLoginId("demoapikey").getId());
		// users added and deleted through the store are read back by the check
		LoginID added = new LoginID("demo", "neu", "pw", "3", "key3", USERROLE.reduced);
		// getLoginName adds the user and answers the USER_ADDED text. A second call with the same
		// login gets a different answer.
		assertEquals(Ressources.resourceMap.getText("USER_ADDED"), access.getLoginName(added));
		assertNotEquals(Ressources.resourceMap.getText("USER_ADDED"), access.getLoginName(added), "duplicate");
		assertEquals(USERROLE.reduced, access.createBackupLogin("demo", "neu", "pw").getRole());
		// After resetCounters with id 3, that login can no longer log in, and the list is back to
		// two.
		access.resetCounters("3");
		assertNull(access.createBackupLogin("demo", "neu", "pw"));
		assertEquals(2, access.listLogins().size());
	}

	@Test
	void aesRoundTrip() throws Exception {
		// A 16-byte key with every byte set to 7.
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) 7);
		String enc = AesCipher.encryptCbc("geheim äöü", key);
		// Two encryptions of the same text differ because each gets a new IV.
		assertNotEquals(enc, AesCipher.encryptCbc("geheim äöü", key), "random IV");
		// decryptCbc takes the key as Base64 text and the data as raw bytes, the reverse of what
		// encryptCbc takes and returns.
		assertEquals("geheim äöü", AesCipher.decryptCbc(java.util.Base64.getEncoder().encodeToString(key), java.util.Base64.getDecoder().decode(enc)));
		// A 4-byte input is too short to decrypt and throws a GeneralSecurityException.
		assertThrows(java.security.GeneralSecurityException.class, () -> AesCipher.decryptCbc("AAAAAAAAAAAAAAAAAAAAAA==", new byte[4]));
		// Unlike encryptCbc, encryptPair gives the same output for the same input.
		assertEquals(AesCipher.encryptPair("v", "s"), AesCipher.encryptPair("v", "s"));
		assertEquals(64, AesCipher.hashPassword("x").length());
	}

	@Test
	void firstUserIsAddedWithoutUsersList() throws Exception {
		// users.lst is removed to test the first-user case and written back in finally, so the
		// other tests see the original file even if an assertion fails.
		Path users = tmp.resolve("sample/license/users.lst");
		String before = Files.readString(users);
		Files.delete(users);
		try {
			// With no users list, getLoginName still adds the login and answers USER_ADDED; the
			// new file then lets that login in with id 4.
			assertEquals(Ressources.resourceMap.getText("USER_ADDED"), access.getLoginName(new LoginID("demo", "first", "pw", "4", "key4", USERROLE.full)));
			assertEquals("4", access.createBackupLogin("demo", "first", "pw").getId());
		} finally {
			Files.writeString(users, before);
		}
	}
}
