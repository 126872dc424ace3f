package quabedex.base.datatransfer.adb;

import java.io.IOException;

/**
 * A {@link Thread} instance implementing a shutdown hook for the adb desktop
 * client.
 *
 */
final class ShutdownHook extends Thread {

	/**
	 * Only the client is kept, not its socket, so the hook closes whichever socket the client
	 * holds at exit.
	 */
	private AdbClient owner;

	/**
	 * Creates an instance of the shutdown hook (specific to one client).
	 * 
	 * @param owner
	 *            The client whose socket is closed on shutdown of the java
	 *            virtual machine.
	 */
	ShutdownHook(AdbClient owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			// Closing the socket at JVM exit makes a blocked read in the request thread fail.
			owner.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
