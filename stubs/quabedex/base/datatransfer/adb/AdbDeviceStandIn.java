// Stand-in for the Android device with the Q. app, which can't be had here. Together with the script stubs/bin/adb
// (which only passes the adb commands AdbClient runs on to this device) it lets AdbClient run against this machine: a
// plain server on 127.0.0.1 that answers AdbClient's socket protocol (Java object streams, one ADB_PROTOCOL_COMMAND per
// connection) from in-memory state: device info, device owner, AppBlock/NetBlock and their autostart flags, installed
// survey zips, licensed apps and the cases waiting on the device. Point AdbClient at it with AdbClient.setPort(getPort()).
// A connection that starts with a text line instead is an adb command line from stubs/bin/adb (forward, shell dpm ...):
// it is answered with the exit code on the first line, then the command's output. The port is written to
// work/adb-device.port (under the working directory, the project's root), where stubs/bin/adb reads it.
package quabedex.base.datatransfer.adb;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import quabedex.base.Ressources.ADB_PROTOCOL_COMMAND;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.AndroidDevice;

public final class AdbDeviceStandIn implements Closeable {

	/** a case stored on the device, sent by IMPORT_COMPLETED / IMPORT_CANCELLED */
	public static final class DeviceCase {
		public final String survey;
		public final String respid;
		public final boolean completed;
		public final byte[] zip;

		public DeviceCase(String survey, String respid, boolean completed, byte[] zip) {
			this.survey = survey;
			this.respid = respid;
			this.completed = completed;
			this.zip = zip;
		}
	}

	/** where stubs/bin/adb finds the port (relative to the working directory) */
	public static final Path PORT_FILE = Path.of("work", "adb-device.port");
	/** the device owner component of the Q. app, as dpm names it */
	private static final String OWNER = "de.jalvivan.q.android/.AdminReceiver";

	/** size of the byte[] chunks of a file transfer (as AdbClient) */
	private static final int CHUNK = 1024 * 1024;

	/** sent for DEVICE_INFO */
	public volatile AndroidDevice device = new AndroidDevice();
	/** the app is device owner (cleared by UNSET_DEVICE_OWNER and FACTORY_RESET) */
	public volatile boolean deviceOwner = true;
	public volatile boolean appBlock, netBlock, autostartAppBlock, autostartNetBlock;
	/** the survey with a running interview: SURVEY_UPLOAD_REQUEST answers SURVEY_ACTIVE for it */
	public volatile String activeSurvey;
	/** installed survey zips by flavour folder (SURVEY_UPLOAD) */
	public final Map<String, byte[]> surveys = new ConcurrentHashMap<>();
	/** apps licensed by LICENSE_APP */
	public final Set<String> licensedApps = ConcurrentHashMap.newKeySet();
	/** cases on the device; a case the client acknowledges (ACK) is removed */
	public final List<DeviceCase> cases = new CopyOnWriteArrayList<>();
	/** the commands received, in order */
	public final List<ADB_PROTOCOL_COMMAND> received = new CopyOnWriteArrayList<>();

	private final ServerSocket server;
	private final Thread acceptor;

	/**
	 * Starts listening on 127.0.0.1
	 * 
	 * @param port
	 *            the port, 0 for a free one (see {@link #getPort()})
	 */
	public AdbDeviceStandIn(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Files.createDirectories(PORT_FILE.getParent());
		Files.writeString(PORT_FILE, String.valueOf(getPort()));
		acceptor = new Thread(this::acceptLoop, "adb-device-standin");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		Files.deleteIfExists(PORT_FILE);
	}

	/** java quabedex.base.datatransfer.adb.AdbDeviceStandIn PORT: runs until stopped */
	public static void main(String[] args) throws Exception {
		AdbDeviceStandIn device = new AdbDeviceStandIn(Integer.parseInt(args[0]));
		System.out.println("Android device stand-in on 127.0.0.1:" + device.getPort());
		device.acceptor.join();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(30000);
				handle(socket);
			} catch (IOException | ClassNotFoundException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** answers one command; the client's stream header comes first */
	private synchronized void handle(Socket socket) throws IOException, ClassNotFoundException {
		BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
		input.mark(1);
		if (input.read() != 0xAC) { // no object stream header: a command line of stubs/bin/adb
			input.reset();
			adb(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)).readLine(),
					new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8));
			return;
		}
		input.reset();
		ObjectInputStream in = new ObjectInputStream(input);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		ADB_PROTOCOL_COMMAND command = (ADB_PROTOCOL_COMMAND) in.readObject();
		received.add(command);
		switch (command) {
		case DEVICE_INFO:
			out.writeObject(device);
			break;
		case UNSET_DEVICE_OWNER: {
			boolean wasOwner = deviceOwner;
			deviceOwner = false;
			out.writeBoolean(wasOwner);
			break;
		}
		case DELETE_SURVEY: {
			String survey = (String) in.readObject();
			boolean deleted = surveys.remove(survey) != null;
			cases.removeIf(c -> c.survey.equals(survey));
			out.writeObject(Boolean.valueOf(deleted));
			break;
		}
		case FACTORY_RESET:
			surveys.clear();
			cases.clear();
			licensedApps.clear();
			deviceOwner = false;
			appBlock = netBlock = autostartAppBlock = autostartNetBlock = false;
			activeSurvey = null;
			out.writeObject(Boolean.TRUE);
			break;
		case LICENSE_APP:
			licensedApps.add((String) in.readObject());
			out.writeObject(Boolean.TRUE);
			break;
		case SET_AUTOSTART_APPBLOCK:
			autostartAppBlock = in.readBoolean();
			out.writeBoolean(true);
			break;
		case SET_AUTOSTART_NETBLOCK:
			autostartNetBlock = in.readBoolean();
			out.writeBoolean(true);
			break;
		case START_APPBLOCK:
			appBlock = true;
			out.writeBoolean(true);
			break;
		case START_NETBLOCK:
			netBlock = true;
			out.writeBoolean(true);
			break;
		case STOP_APPBLOCK:
			appBlock = false;
			out.writeBoolean(true);
			break;
		case STOP_NETBLOCK:
			netBlock = false;
			out.writeBoolean(true);
			break;
		case SURVEY_UPLOAD_REQUEST: {
			String survey = (String) in.readObject();
			SU_RETURN_CODE code = survey.equals(activeSurvey) ? SU_RETURN_CODE.SURVEY_ACTIVE
					: surveys.containsKey(survey) ? SU_RETURN_CODE.SURVEY_EXISTS : SU_RETURN_CODE.ACK;
			out.writeObject(code);
			break;
		}
		case SURVEY_UPLOAD: {
			String flavour = (String) in.readObject();
			byte[] zip = receiveFile(in);
			if (zip != null)
				surveys.put(flavour, zip);
			out.writeObject(zip != null ? SU_RETURN_CODE.ACK : SU_RETURN_CODE.NACK);
			break;
		}
		case IMPORT_COMPLETED:
		case IMPORT_CANCELLED:
			sendCases(in, out, (String) in.readObject(), command == ADB_PROTOCOL_COMMAND.IMPORT_COMPLETED);
			return;
		}
		out.flush();
	}

	/** answers an adb command line as adb does for this device: exit code, then output */
	private void adb(String command, PrintStream out) {
		// Real adb forwards any free local port and runs any shell command. Here only forwarding
		// this port to tcp:38300 and the two dpm commands exit with 0; every other line gets exit
		// code 1.
		String setOwner = "shell dpm set-device-owner " + OWNER;
		if (("forward tcp:" + getPort() + " tcp:38300").equals(command))
			out.print("0\n");
		else if (command.startsWith("forward "))
			out.print("1\nerror: the device stand-in listens on tcp:" + getPort() + " (setting adbport)\n");
		else if (setOwner.equals(command) && deviceOwner)
			out.print("255\njava.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.\n");
		else if (setOwner.equals(command)) {
			deviceOwner = true;
			out.print("0\nSuccess: Device owner set to package ComponentInfo{de.jalvivan.q.android/de.jalvivan.q.android.AdminReceiver}\n"
					+ "Active admin set to component {de.jalvivan.q.android/de.jalvivan.q.android.AdminReceiver}\n");
		} else if ("shell dpm list-owners".equals(command))
			out.print(deviceOwner ? "0\n1 owner:\nUser  0: admin=" + OWNER + ",DeviceOwner\n" : "0\nno owners\n");
		else
			out.print("1\nadb stand-in: unsupported command: " + command + "\n");
	}

	/** byte[] chunks ended by ACK (complete) or NACK; null unless ACK */
	private static byte[] receiveFile(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Object obj;
		while ((obj = in.readObject()) instanceof byte[])
			buffer.write((byte[]) obj);
		return obj == SU_RETURN_CODE.ACK ? buffer.toByteArray() : null;
	}

	/**
	 * Per case: respid, the zip as byte[] chunks, ACK, then NEXT_CASE or TRANSFER_FINISHED; then the client's ACK/NACK.
	 * Without cases only TRANSFER_FINISHED is sent.
	 */
	private void sendCases(ObjectInputStream in, ObjectOutputStream out, String survey, boolean completed)
			throws IOException, ClassNotFoundException {
		List<DeviceCase> pending = cases.stream().filter(c -> c.survey.equals(survey) && c.completed == completed)
				.collect(Collectors.toList());
		if (pending.isEmpty()) {
			out.writeObject(SU_RETURN_CODE.TRANSFER_FINISHED);
			out.flush();
			return;
		}
		for (int i = 0; i < pending.size(); i++) {
			DeviceCase c = pending.get(i);
			out.writeObject(c.respid);
			for (int pos = 0; pos < c.zip.length; pos += CHUNK) {
				byte[] chunk = new byte[Math.min(CHUNK, c.zip.length - pos)];
				System.arraycopy(c.zip, pos, chunk, 0, chunk.length);
				out.writeObject(chunk);
				out.reset();
			}
			out.writeObject(SU_RETURN_CODE.ACK);
			out.writeObject(i < pending.size() - 1 ? SU_RETURN_CODE.NEXT_CASE : SU_RETURN_CODE.TRANSFER_FINISHED);
			out.flush();
			if (in.readObject() == SU_RETURN_CODE.ACK)
				cases.remove(c);
		}
	}
}
