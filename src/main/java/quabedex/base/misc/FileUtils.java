package quabedex.base.misc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quabedex.base.BomInputStream;
import quabedex.base.LineBuffer;
import quabedex.base.enums.MEDIA_TYPE;

/**
 * Datei-Hilfsfunktionen der Stores: Lesen und Schreiben (UTF-8), JSON (gson),
 * Java-Serialisierung, Kopieren, Loeschen, Zip und Rotation der Logdateien.
 */
public final class FileUtils {

	private static final String UTF8 = "UTF-8";

	private static final int BUFFER_SIZE = 8192;

	private FileUtils() {
	}

	/* ------------------------------------------------------------------ */
	/* Reader / Writer                                                    */
	/* ------------------------------------------------------------------ */

	/**
	 * Opens a UTF-8 reader on the file; a leading byte order mark is skipped.
	 */
	public static BufferedReader openReader(File file) throws IOException {
		return new BufferedReader(openReader(new FileInputStream(file)));
	}

	/**
	 * Opens a UTF-8 reader on the stream; a leading byte order mark is skipped.
	 */
	public static Reader openReader(InputStream in) throws IOException {
		return new InputStreamReader(new BomInputStream(in).skipBom(), UTF8);
	}

	/**
	 * Opens a UTF-8 writer on the file, appending or overwriting. Missing parent
	 * folders are created.
	 */
	public static OutputStreamWriter openWriter(File file, boolean append) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return new OutputStreamWriter(new FileOutputStream(file, append), UTF8);
	}

	/* ------------------------------------------------------------------ */
	/* JSON                                                               */
	/* ------------------------------------------------------------------ */

	public static <T> T readJson(File file, Class<T> clazz, String charset) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(file), charset)) {
			return DataUtils.fromJson(r, clazz);
		} catch (RuntimeException e) {
			// gson meldet Syntaxfehler ungeprueft
			throw new IOException("Invalid JSON in " + file.getAbsolutePath(), e);
		}
	}

	public static <T> T readJson(File file, Type type, String charset) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(file), charset)) {
			return DataUtils.fromJson(r, type);
		} catch (RuntimeException e) {
			throw new IOException("Invalid JSON in " + file.getAbsolutePath(), e);
		}
	}

	public static void writeJson(File file, Object data, String charset) throws IOException {
		writeText(file, DataUtils.toJson(data, true), charset);
	}

	/**
	 * Loads an object stored as JSON; with <code>encoded</code> the JSON is
	 * expected Base64 encoded (see {@link #saveObject}).
	 */
	public static <T> T loadObject(File file, Class<T> clazz, String charset, boolean encoded) throws IOException {
		if (!encoded) {
			return readJson(file, clazz, charset);
		}
		byte[] raw = Files.readAllBytes(file.toPath());
		try {
			String json = new String(Base64.getMimeDecoder().decode(raw), charset);
			return DataUtils.fromJson(json, clazz);
		} catch (RuntimeException e) {
			throw new IOException("Invalid content in " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Stores an object as JSON; with <code>encoded</code> the JSON is written
	 * Base64 encoded, so the file is not plain text.
	 */
	public static void saveObject(File file, Object data, String charset, boolean encoded) throws IOException {
		String json = DataUtils.toJson(data, !encoded);
		if (encoded) {
			json = Base64.getMimeEncoder().encodeToString(json.getBytes(charset));
		}
		writeText(file, json, charset);
	}

	private static void writeText(File file, String text, String charset) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file, false), charset)) {
			w.write(text);
		}
	}

	/* ------------------------------------------------------------------ */
	/* Java-Serialisierung                                                */
	/* ------------------------------------------------------------------ */

	/**
	 * Reads a serialized object.
	 *
	 * @return the object or null if the file is missing or unreadable
	 */
	public static Object readObject(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a serializable object into the file (overwriting it).
	 *
	 * @return true on success
	 */
	public static boolean writeObject(Object data, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file, false))) {
			out.writeObject(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* ------------------------------------------------------------------ */
	/* Kopieren                                                           */
	/* ------------------------------------------------------------------ */

	/**
	 * Copies one file; the target is replaced, missing parent folders are created.
	 */
	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Copies a folder with all its content (or a single file) to the target.
	 *
	 * @param copied receives the path of every copied file
	 */
	public static void copyFolder(File source, File target, LineBuffer copied) throws IOException {
		if (!source.exists()) {
			throw new FileNotFoundException(source.getAbsolutePath());
		}
		if (source.isDirectory()) {
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Couldn't create " + target.getAbsolutePath());
			}
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copyFolder(new File(source, name), new File(target, name), copied);
				}
			}
		} else {
			copyFile(source, target);
			if (copied != null) {
				copied.addLine(target.getAbsolutePath());
			}
		}
	}

	/**
	 * Writes the stream into the file (the stream is not closed).
	 *
	 * @param maxBytes upper limit of the file size, null for none; a larger
	 *                 stream is rejected and the partial file removed
	 * @return true if the whole stream was written
	 */
	public static boolean writeStream(File file, InputStream in, Long maxBytes) {
		if (file == null || in == null) {
			return false;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		long total = 0;
		boolean ok = true;
		try (OutputStream out = new FileOutputStream(file, false)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				total += n;
				if (maxBytes != null && total > maxBytes.longValue()) {
					ok = false;
					break;
				}
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}
		if (!ok) {
			file.delete();
		}
		return ok;
	}

	/* ------------------------------------------------------------------ */
	/* Loeschen                                                           */
	/* ------------------------------------------------------------------ */

	/**
	 * Deletes a folder with all its content (or a single file). A missing path
	 * is nothing to do.
	 *
	 * @throws FileNotFoundException if a file or folder could not be deleted
	 */
	public static void deleteFolder(File path) throws FileNotFoundException {
		if (path == null || !path.exists()) {
			return;
		}
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolder(child);
				}
			}
		}
		if (!path.delete()) {
			throw new FileNotFoundException("Couldn't delete " + path.getAbsolutePath());
		}
	}

	/**
	 * Removes the empty sub folders below the folder.
	 *
	 * @return true if the folder itself is empty afterwards
	 */
	public static boolean cleanupEmpty(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return false;
		}
		List<Path> dirs = new LinkedList<Path>();
		try (Stream<Path> walk = Files.walk(folder)) {
			walk.filter(p -> Files.isDirectory(p) && !p.equals(folder)).sorted(Comparator.reverseOrder()).forEach(dirs::add);
		}
		for (Path dir : dirs) {
			try (Stream<Path> content = Files.list(dir)) {
				if (!content.findAny().isPresent()) {
					Files.delete(dir);
				}
			}
		}
		try (Stream<Path> content = Files.list(folder)) {
			return !content.findAny().isPresent();
		}
	}

	/* ------------------------------------------------------------------ */
	/* Dateien                                                            */
	/* ------------------------------------------------------------------ */

	/**
	 * Creates an empty file (and its parent folders).
	 *
	 * @return true if the file exists afterwards
	 */
	public static boolean createFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			return file.createNewFile() || file.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists all files below the folder, sub folders included.
	 */
	public static List<File> listFiles(File folder) {
		List<File> files = new LinkedList<File>();
		File[] content = folder.listFiles();
		if (content != null) {
			for (File f : content) {
				if (f.isDirectory()) {
					files.addAll(listFiles(f));
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}

	/**
	 * Compares two files byte by byte.
	 *
	 * @return true if both exist and have the same content
	 */
	public static boolean contentEquals(File a, File b) {
		if (a == null || b == null || !a.isFile() || !b.isFile()) {
			return false;
		}
		if (a.length() != b.length()) {
			return false;
		}
		try (InputStream ia = new BufferedInputStream(new FileInputStream(a));
				InputStream ib = new BufferedInputStream(new FileInputStream(b))) {
			int ca;
			while ((ca = ia.read()) != -1) {
				if (ca != ib.read()) {
					return false;
				}
			}
			return ib.read() == -1;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Appends the lines (which carry their own line ends) to the UTF-8 file; an
	 * error is reported in <code>messages</code>.
	 */
	public static void appendLines(File file, List<String> lines, List<String> messages) {
		if (lines == null || lines.isEmpty()) {
			return;
		}
		try (BufferedWriter w = new BufferedWriter(openWriter(file, true))) {
			for (String line : lines) {
				w.write(line);
			}
		} catch (IOException e) {
			if (messages != null) {
				messages.add(String.format("Couldn't write %s: %s", file.getAbsolutePath(), e.getMessage()));
			}
		}
	}

	/**
	 * Rotates a log file once it has grown beyond <code>maxMegaBytes</code>:
	 * log -> log.1 -> log.2 ... ; at most <code>keep</code> old files are kept.
	 */
	public static void rotateLog(File file, int maxMegaBytes, int keep) {
		if (file == null || !file.isFile() || file.length() <= ((long) maxMegaBytes << 20)) {
			return;
		}
		String base = file.getAbsolutePath();
		File oldest = new File(base + "." + keep);
		if (oldest.exists()) {
			oldest.delete();
		}
		for (int i = keep - 1; i >= 1; i--) {
			File f = new File(base + "." + i);
			if (f.exists()) {
				f.renameTo(new File(base + "." + (i + 1)));
			}
		}
		if (keep > 0) {
			file.renameTo(new File(base + ".1"));
		} else {
			file.delete();
		}
	}

	/* ------------------------------------------------------------------ */
	/* Zip                                                                */
	/* ------------------------------------------------------------------ */

	/**
	 * Adds a file or a folder (recursively) to the zip.
	 *
	 * @param path      the folder inside the zip ("" = root)
	 * @param srcFile   the file or folder to add
	 * @param emptyDir  true: add only the folder entry of <code>srcFile</code>
	 * @param filter    selects the files of a folder, null = all
	 */
	public static void addToZip(String path, String srcFile, ZipOutputStream zip, boolean emptyDir, FilenameFilter filter)
			throws IOException {
		File src = new File(srcFile);
		String entryName = path == null || path.isEmpty() ? src.getName() : path + "/" + src.getName();
		if (emptyDir) {
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
		} else if (src.isDirectory()) {
			String[] names = filter != null ? src.list(filter) : src.list();
			if (names == null || names.length == 0) {
				addToZip(path, srcFile, zip, true, filter);
			} else {
				for (String name : names) {
					addToZip(entryName, new File(src, name).getAbsolutePath(), zip, false, filter);
				}
			}
		} else {
			zip.putNextEntry(new ZipEntry(entryName));
			try (InputStream in = new FileInputStream(src)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((n = in.read(buffer)) != -1) {
					zip.write(buffer, 0, n);
				}
			}
			zip.closeEntry();
		}
	}

	/* ------------------------------------------------------------------ */
	/* Mediennamen                                                        */
	/* ------------------------------------------------------------------ */

	/**
	 * Builds the stem of a captured media file, <code>&lt;case&gt;-&lt;project&gt;-&lt;question&gt;.</code>,
	 * to which {@link #toSafeName(String)} appends the extension. The file lies in
	 * the case folder of the media type's folder.
	 */
	public static String buildMediaPath(MEDIA_TYPE type, String project, String caseId, String question) {
		return String.format("%s-%s-%s.", safePart(caseId), safePart(project), safePart(question));
	}

	/**
	 * The extension of an uploaded file name, lower case and reduced to letters
	 * and digits ("" if none).
	 */
	public static String toSafeName(String fileName) {
		if (fileName == null) {
			return "";
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/** no '-' (part separator), '.' or path characters inside a name part */
	private static String safePart(String value) {
		return value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
