package quabedex.base.datatransfer.adb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.ADB_PROTOCOL_COMMAND;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.StreamPrinter;

/**
 * A desktop client that controls the app on an android device via adb.<br>
 * Commands are sent through a socket on localhost that adb forwards to the
 * device.
 *
 */
public final class AdbClient {
	/** the local port that adb forwards to port 38300 of the device */
	private static int port = 38300;
	Socket socket;
	private Thread shutdownHook;

	/**
	 * Instances come only from create, so every client exists after a port forward that adb
	 * reported as successful.
	 */
	private AdbClient() {
	}

	/** Sets the local port that adb forwards to the device (default 38300). */
	public static void setPort(int localPort) {
		// Only affects forwards and connections made afterwards; a forward that was already set up
		// keeps its old local port.
		port = localPort;
	}

	/**
	 * Factory method for creating an instance of the adb client.<br>
	 * The method initiates port forwarding.
	 * 
	 * @param adbExecutable
	 *            The path of the adb executable.
	 * @return An instance of the adb client, or null if adb forwarding
	 *         failed.
	 */
	public static AdbClient create(File adbExecutable) {
		// Returns null instead of throwing when adb cannot be started or exits non-zero, so
		// callers must check the result.
		if (startForward(adbExecutable))
			return new AdbClient();
		return null;
	}

	/**
	 * Starts port forwarding.<br>
	 * Runs "adb forward tcp:&lt;port&gt; tcp:38300".
	 * 
	 * @param adbExecutable
	 *            The path of the adb executable.
	 * @return True if successful.
	 */
	private static boolean startForward(File adbExecutable) {
		try {
			ProcessBuilder pb = new ProcessBuilder(adbExecutable.getAbsolutePath(), "forward", "tcp:" + port,
					"tcp:38300");
			Process serverProcess = pb.start();
			// Both output streams are drained on their own threads so adb cannot block on a full
			// pipe while waitFor is pending.
			new StreamPrinter(serverProcess.getErrorStream(), "ERROR").start();
			new StreamPrinter(serverProcess.getInputStream(), "ADB").start();
			final int retval = serverProcess.waitFor();
			return retval == 0 ? true : false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The reply is read as a primitive boolean, so the device must write it with writeBoolean and
	 * not as a Boolean object. Any exception yields false.
	 */
	public final boolean unsetDeviceOwner() {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			// The command is written and flushed before the ObjectInputStream is created, because
			// that constructor blocks until the device's stream header arrives.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.UNSET_DEVICE_OWNER);
			out.flush();

			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		// The hook is removed on every path, including failures, so hooks do not pile up across
		// requests.
		removeShutdownHook();
		return result;
	}

	/**
	 * Makes the android app the device owner via "adb shell dpm set-device-owner"
	 * 
	 * @param adbExecutable
	 *            The path to the adb executable
	 * @return True if the command was successful
	 */
	public static boolean setDeviceOwner(File adbExecutable) {
		try {
			ProcessBuilder pb = new ProcessBuilder(adbExecutable.getAbsolutePath(), "shell", "dpm", "set-device-owner",
					"de.jalvivan.q.android/.AdminReceiver");
			Process p = pb.start();
			new StreamPrinter(p.getErrorStream(), "ERROR").start();
			new StreamPrinter(p.getInputStream(), "ADB").start();
			final int retval = p.waitFor();
			return retval == 0 ? true : false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks via "adb shell dpm list-owners" whether the android app is the device owner
	 * 
	 * @param adbExecutable
	 *            The path to the adb executable
	 * @return True if the app is listed as device owner
	 */
	public static boolean isDeviceOwner(File adbExecutable) {
		try {
			ProcessBuilder pb = new ProcessBuilder(adbExecutable.getAbsolutePath(), "shell", "dpm", "list-owners");
			// Errors are merged into the normal output so the owner check sees a single stream and
			// the error pipe never fills unread.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// All output is read before waitFor, because waiting first could stall if the pipe
			// buffer fills.
			String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
			final int retval = p.waitFor();
			// Both exit code 0 and the receiver name in the listing are required.
			return retval == 0 && output.contains("de.jalvivan.q.android/.AdminReceiver");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds a shutdown hook to close the socket
	 */
	private void addShutdownHook() {
		// A fresh hook is created for each request, because Runtime rejects registering the same
		// Thread instance twice.
		shutdownHook = new ShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	/**
	 * Builds a socket connection to the android device via localhost
	 * 
	 * @return A socket instance
	 * @throws IOException
	 */
	private static Socket connect() throws IOException {
		Socket sock = new Socket("localhost", port);
		// A device that never answers makes reads fail with SocketTimeoutException, which the
		// callers' catch blocks turn into their failure value.
		sock.setSoTimeout(120000);// 120 seconds read timeout
		return sock;
	}

	/**
	 * Removes shutdown hook to close socket
	 */
	private void removeShutdownHook() {
		if (shutdownHook != null)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
	}

	/**
	 * Transfers one case from the tablet
	 * 
	 * @param surveys
	 *            The surveys that is transferred
	 * @param out
	 *            The object output stream
	 * @param in
	 *            The object input stream
	 * @param access
	 *            The resource access
	 * 
	 * @return The respid of the imported case, or null on failure
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private static String importSurvey(String surveys, ObjectOutputStream out, ObjectInputStream in,
			RessourceAccess access) throws IOException, ClassNotFoundException {
		// For each case the device first sends the respid, then the zip as byte[] chunks, and ends
		// with a return code.
		String respid = (String) in.readObject();
		// Every case is received into the same imported_data.zip, which replaces the file of the
		// previous case.
		File file = RessourceAccessImpl.joinPath(new String[] { access.getServerVersion(), surveys, "imported_data.zip" });
		// A partially received file is deleted. After an import attempt the file is left in place.
		if (!receiveFile(in, file, false)) {
			if (file.exists())
				file.delete();
			return null;
		} else if (access.importFile(surveys, null, respid, file))
			return respid;
		return null;
	}

	/**
	 * Receives a file from an object input stream
	 * 
	 * @param in
	 *            The object input stream (receiving)
	 * @param file
	 *            The file to write
	 * @param overwrite
	 *            Not used
	 * @return True if the operation was successful
	 */
	private static boolean receiveFile(ObjectInputStream in, File file, boolean overwrite) {
		if (file.exists())
			file.delete();

		// Fails without writing if the parent folder is missing and cannot be created.
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
			return false;

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			Object obj;
			// Reading stops at the first object that is not a byte[]; this object is expected to
			// be the terminating return code.
			while ((obj = in.readObject()) instanceof byte[]) {
				out.write((byte[]) obj);
			}
			out.close();
			// Anything other than an explicit ACK counts as failure, whether NACK or another
			// object type. A read or write exception also returns false.
			SU_RETURN_CODE code = SU_RETURN_CODE.NACK;
			if (obj instanceof SU_RETURN_CODE)
				code = (SU_RETURN_CODE) obj;
			return code == SU_RETURN_CODE.ACK ? true : false;
		} catch (Exception e) {
			if (out != null)
				try {
					out.close();
				} catch (IOException e2) {
				}
		}
		return false;
	}

	/**
	 * Sends a file to an object output stream
	 * 
	 * @param file
	 *            The file to send
	 * @param out
	 *            The object output stream (sending)
	 */
	private static boolean sendFile(File file, ObjectOutputStream out) {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// Chunks are at most 1 MiB (1048576 bytes). Each one is copied to an array of exact
			// length so the receiver writes no padding bytes.
			byte[] myBuffer = new byte[1024 * 1024];
			int result;
			while ((result = in.read(myBuffer)) >= 0) {
				byte[] buf = new byte[result];
				System.arraycopy(myBuffer, 0, buf, 0, result);
				out.writeObject(buf);
				// reset clears the stream's handle table, so arrays already sent are not kept
				// referenced and memory does not grow with file size.
				out.reset();
			}
			in.close();
			// ACK terminates the chunk sequence, matching what receiveFile expects after the last
			// byte[].
			out.writeObject(SU_RETURN_CODE.ACK);
			out.flush();
			return true;
		} catch (Exception e) {
			try {
				// On failure NACK is still sent, so the receiver sees a terminator after any
				// chunks already written.
				out.writeObject(SU_RETURN_CODE.NACK);
				out.flush();
				if (in != null)
					in.close();

			} catch (IOException e2) {
			}
			return false;
		}
	}

	/**
	 * Deletes the specified survey on the android device.
	 * 
	 * @param survey
	 *            The name of the survey
	 * @return True if the survey was deleted.
	 */
	public final boolean deleteSurvey(String survey) {
		addShutdownHook();
		Boolean returnValue = false;
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.DELETE_SURVEY);
			out.writeObject(survey);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The reply must be a serialized Boolean. Any other type throws ClassCastException,
			// which is caught and leaves the value false.
			returnValue = (Boolean) in.readObject();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return returnValue;
	}

	/**
	 * Requests a factory reset of the android device.
	 * 
	 * @return True if the device is reset.
	 */
	public final boolean factoryReset() {
		addShutdownHook();
		Boolean returnValue = false;
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.FACTORY_RESET);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			returnValue = (Boolean) in.readObject();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return returnValue;
	}

	/**
	 * Gets basic information concerning the device
	 * 
	 * @return A device object; noDevice is set if no device could be reached
	 */
	public final AndroidDevice getDeviceInfo() {
		addShutdownHook();
		// This default object is returned with noDevice set when anything fails. On success it is
		// replaced by the object the device sends.
		AndroidDevice returnValue = new AndroidDevice();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.DEVICE_INFO);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			returnValue = (AndroidDevice) in.readObject();
			socket.close();
		} catch (Exception e) {
			// If only socket.close fails, the flag is set on the object already received from the
			// device.
			returnValue.noDevice = true;
		}
		removeShutdownHook();
		return returnValue;
	}

	/**
	 * Imports completed or cancelled cases of the specified survey.
	 * 
	 * @param surveys
	 *            The survey name
	 * @param completed
	 *            True to import completed cases, false for cancelled ones
	 * @param access
	 *            The resource access
	 * @return An array of two elements: 0 = number of cases imported, 1 = number of cases not imported
	 */
	public final int[] completeImport(String surveys, boolean completed, RessourceAccess access) {
		// The counts stay zero if the connection fails; a failure inside the loop returns the
		// counts reached so far.
		final int[] result = new int[2];
		SU_RETURN_CODE code = SU_RETURN_CODE.NEXT_CASE;
		final ADB_PROTOCOL_COMMAND command = completed ? ADB_PROTOCOL_COMMAND.IMPORT_COMPLETED
				: ADB_PROTOCOL_COMMAND.IMPORT_CANCELLED;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(command);
			out.writeObject(surveys);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The device sends NEXT_CASE after each case while more follow; any other code ends
			// the loop. Each case is still answered with ACK or NACK.
			while (code == SU_RETURN_CODE.NEXT_CASE) {
				// A null respid means either a failed transfer or a failed import; both count as
				// not imported.
				boolean success = importSurvey(surveys, out, in, access) != null;
				// The continuation code is read before the acknowledgement is written, so the
				// device must send it without waiting for ACK or NACK.
				code = (SU_RETURN_CODE) in.readObject();
				if (success) {
					result[0]++;
					out.writeObject(SU_RETURN_CODE.ACK);
				} else {
					result[1]++;
					out.writeObject(SU_RETURN_CODE.NACK);
				}
				out.flush();
			}
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Licenses the specified app
	 * 
	 * @param app
	 *            The name of the App
	 * @return True if the operation was performed
	 */
	public final boolean licenseApp(String app) {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.LICENSE_APP);
			out.writeObject(app);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// A null or non-Boolean reply throws inside the try, and the result stays false.
			result = (Boolean) in.readObject();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Requests an upload of the specified survey.
	 * 
	 * @param survey
	 *            The name of the survey
	 * @return The return code sent by the device, NACK on failure.
	 */
	public final SU_RETURN_CODE requestUpload(String survey) {
		addShutdownHook();
		SU_RETURN_CODE result = SU_RETURN_CODE.NACK;
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD_REQUEST);
			out.writeObject(survey);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = (SU_RETURN_CODE) in.readObject();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Sets the autostart feature of AppBlock.
	 * 
	 * @param enabled
	 *            The state of the feature
	 * @return The answer of the device
	 */
	public final boolean setAutostartAppBlock(boolean enabled) {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_APPBLOCK);
			// The flag follows the command as a primitive boolean; the device must read it with
			// readBoolean.
			out.writeBoolean(enabled);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Set the autostart feature for the network block.
	 *
	 * @param enabled
	 *            True if start of network blocking should be automatic.
	 * @return True if the settings have been changed correctly
	 */
	public final boolean setAutostartNetBlock(boolean enabled) {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_NETBLOCK);
			out.writeBoolean(enabled);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Starts AppBlock
	 * 
	 * @return True if the operation could be peformed.
	 */
	public final boolean startAppBlock() {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.START_APPBLOCK);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Starts NetBlock.
	 *
	 * @return True if network setting could be blocked.
	 */
	public final boolean startNetBlock() {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.START_NETBLOCK);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Stops AppBlock
	 * 
	 * @return True if the operation could be peformed.
	 */
	public final boolean stopAppBlock() {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.STOP_APPBLOCK);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = in.readBoolean();
			socket.close();
		} catch (Exception e) {
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Stops NetBlock
	 *
	 * @return True if the network was unblocked.
	 */
	public final boolean stopNetBlock() {
		boolean result = false;
		addShutdownHook();
		try {
			socket = connect();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(ADB_PROTOCOL_COMMAND.STOP_NETBLOCK);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The socket is closed in finally here, so it is also closed after a failed read.
			result = in.readBoolean();
		} catch (Exception e) {
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		removeShutdownHook();
		return result;
	}

	/**
	 * Uploads a file to the tablet.
	 * 
	 * @param window
	 *            The progress controller of the dialog
	 * @param flavour
	 *            The flavour folder of the survey
	 * @param adbExecutable
	 *            The file that is uploaded
	 * @return The return code sent by the device, NACK if the upload failed.
	 */
	public final SU_RETURN_CODE uploadSurvey(Progress window, String flavour, File adbExecutable) {
		SU_RETURN_CODE result = SU_RETURN_CODE.NACK;
		addShutdownHook();
		try {
			socket = connect();
			// Buffered so that the many chunk writes go out in larger blocks; sendFile flushes
			// after the terminator.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD);
			out.writeObject(flavour);
			window.setMessage(Ressources.resourceMap.getText("MSG_UPLOADING_FILE"));
			// The result is decided by the device's reply; sendFile has already sent ACK or NACK
			// as the terminator.
			sendFile(adbExecutable, out);
			window.setMessage(Ressources.resourceMap.getText("SERVER_WAIT"));
			// Created only after the whole file is sent, so the device's stream header is read at
			// that point.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			result = (SU_RETURN_CODE) in.readObject();
		} catch (Exception e) {
			result = SU_RETURN_CODE.NACK;
			e.printStackTrace();
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		removeShutdownHook();
		return result;
	}

}
