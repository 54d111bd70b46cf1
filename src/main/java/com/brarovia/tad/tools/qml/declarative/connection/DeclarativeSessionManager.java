/*
 * Builds a DeclarativeSession from host and port arguments, with one new subscriber per registered
 * module, and runs the connection on the session's own daemon thread. That thread opens the socket
 * with retries, exchanges the hello, activates each module both sides offer, and routes every
 * later packet to the subscriber of its module. Subscribers send back through sendMessage, which
 * shares the output stream with the thread under the session's lock. Listeners get property change
 * events, fired on the session thread.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Opens sessions to the QML debug server of an app. Packets are an int32 length that counts
 * itself, then the payload, in QDataStream encoding.
 */
public class DeclarativeSessionManager {

	/**
	 * Where subscribers are contributed, one "subscriber" element a module with its "class".
	 */
	public static final String SUBSCRIBERS_EXTENSION_POINT = "com.brarovia.tad.tools.qml.declarative.subscribers"; //$NON-NLS-1$

	private static final String CLIENT_HELLO = "QDeclarativeDebugServer"; //$NON-NLS-1$
	private static final String SERVER_HELLO = "QDeclarativeDebugClient"; //$NON-NLS-1$
	private static final int PROTOCOL_VERSION = 1;
	/**
	 * Length that marks a null byte array in a message; such a message is read as empty.
	 */
	private static final int NULL_LENGTH = 0xFFFFFFFF;

	/**
	 * A port that refuses is tried again every RETRY_MS for as long as the launch waits for the
	 * profiler service.
	 */
	private static final long CONNECT_TIMEOUT_MS = 60000;
	private static final long RETRY_MS = 100;

	private static final Logger LOG = Logger.getLogger(DeclarativeSessionManager.class.getName());

	/**
	 * Resolves args "host" and "port" and creates a new subscriber for each contributed module.
	 * Connects at once only when connect is true; otherwise the caller calls connect() when it
	 * listens to the session.
	 */
	public static DeclarativeSession createDeclarativeSession(Map<String, String> args, boolean connect) throws IOException {
		// A null host resolves to the loopback address, as InetAddress.getByName does. A host that
		// cannot be resolved fails here with UnknownHostException, before any thread starts.
		InetAddress host = InetAddress.getByName(args.get("host")); //$NON-NLS-1$
		int port = Integer.parseInt(args.get("port")); //$NON-NLS-1$
		// Insertion order is kept, so the hello lists the modules, and activation runs, in
		// registry order. A module contributed twice keeps the later subscriber.
		Map<String, IDeclarativeServerSubscriber> subscribers = new LinkedHashMap<String, IDeclarativeServerSubscriber>();
		for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(SUBSCRIBERS_EXTENSION_POINT)) {
			try {
				subscribers.put(element.getAttribute("module"), (IDeclarativeServerSubscriber) element.createExecutableExtension("class")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				throw new IOException("Cannot create the subscriber of " + element.getAttribute("module"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		DeclarativeSession session = new DeclarativeSession(host, port, subscribers);
		if (connect) {
			session.connect();
		}
		return session;
	}

	/**
	 * One connection to the app's debug server. Fires "connected", "subscriber_activated" (new
	 * value: the module), "subscriber_deactivated" (old value: the module) and "disconnected".
	 */
	public static class DeclarativeSession implements IDeclarativeServerSubscriber.IDeclarativeServer {

		private final InetAddress host;
		private final int port;
		private final Map<String, IDeclarativeServerSubscriber> subscribers;
		private final List<String> activeModules = new ArrayList<String>();
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
		private DataOutputStream out;

		private DeclarativeSession(InetAddress host, int port, Map<String, IDeclarativeServerSubscriber> subscribers) {
			this.host = host;
			this.port = port;
			this.subscribers = subscribers;
		}

		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			pcs.removePropertyChangeListener(listener);
		}

		public IDeclarativeServerSubscriber getSubscriberService(String module) {
			return subscribers.get(module);
		}

		/**
		 * Returns at once; the session's own thread connects, activates the services that both
		 * sides offer and hands each message to its subscriber until the connection ends.
		 */
		public void connect() {
			Thread thread = new Thread(this::run, "QML debug session " + host.getHostAddress() + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
			// A daemon thread, so a session blocked on a read never keeps the JVM from exiting.
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public synchronized void sendMessage(DeclarativeRequest request) throws IOException {
			if (out == null) {
				throw new IOException("Not connected to " + host.getHostAddress() + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The whole packet is built in memory first so that one writePacket call writes it
			// without interleaving. Example: the module CanvasFrameRate takes 4+30 bytes and a
			// one-byte message adds 4+1, so the payload is 39 bytes and the length field says 43.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream packet = new DataOutputStream(bytes);
			request.getCommand().getModule().write(packet);
			byte[] message = request.getMessage();
			packet.writeInt(message.length);
			packet.write(message);
			writePacket(bytes.toByteArray());
		}

		private synchronized void writePacket(byte[] payload) throws IOException {
			// The length counts its own four bytes, so the reader takes length minus 4.
			out.writeInt(payload.length + 4);
			out.write(payload);
			out.flush();
		}

		private void run() {
			try (Socket socket = open()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				// Assigned under the session lock so that sendMessage on another thread sees the
				// stream once it exists.
				synchronized (this) {
					out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream hello = new DataOutputStream(bytes);
				JQUTFString.build(CLIENT_HELLO).write(hello);
				// After the hello string the client sends 0, then the protocol version and the
				// module list. The server must answer with its own hello string and 0, or the
				// session ends.
				hello.writeInt(0);
				hello.writeInt(PROTOCOL_VERSION);
				hello.writeInt(subscribers.size());
				for (String module : subscribers.keySet()) {
					JQUTFString.build(module).write(hello);
				}
				writePacket(bytes.toByteArray());

				ByteBuffer reply = readPacket(in);
				if (!SERVER_HELLO.equals(JQUTFString.read(reply).toString()) || reply.getInt() != 0) {
					throw new IOException("Unexpected hello from the QML debug server"); //$NON-NLS-1$
				}
				reply.getInt(); // the server's protocol version
				List<String> offered = new ArrayList<String>();
				for (int n = reply.getInt(); n > 0; n--) {
					offered.add(JQUTFString.read(reply).toString());
				}
				// Fired once the hello checks out, before any subscriber is activated.
				pcs.firePropertyChange("connected", false, true); //$NON-NLS-1$
				for (String module : subscribers.keySet()) {
					// A module that the server does not offer stays inactive: its subscriber is
					// never activated and its messages are dropped.
					if (offered.contains(module)) {
						activeModules.add(module);
						subscribers.get(module).serviceActivated(this);
						pcs.firePropertyChange("subscriber_activated", null, module); //$NON-NLS-1$
					}
				}

				while (true) {
					ByteBuffer packet = readPacket(in);
					String module = JQUTFString.read(packet).toString();
					int length = packet.getInt();
					// A negative length other than the null marker, or one longer than the packet,
					// throws a runtime exception, which ends the session through the outer catch.
					byte[] message = new byte[length == NULL_LENGTH ? 0 : length];
					packet.get(message);
					if (activeModules.contains(module)) {
						// A failure inside one subscriber skips only that message, and reading
						// goes on.
						try {
							subscribers.get(module).messageReceived(JQUTFString.build(module), ByteBuffer.wrap(message));
						} catch (IOException | RuntimeException e) {
							LOG.log(Level.WARNING, "Message of " + module + " skipped", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			} catch (IOException | RuntimeException e) {
				// End of stream, a bad packet and a failed hello all end here; they are logged and
				// not rethrown.
				LOG.log(Level.INFO, "QML debug session to " + host.getHostAddress() + ":" + port + " ended: " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} finally {
				// Runs even when the socket never opened. In that case no module is active, and
				// only disconnected fires, with no connected before it.
				for (String module : activeModules) {
					subscribers.get(module).serviceDeactivated();
					pcs.firePropertyChange("subscriber_deactivated", module, null); //$NON-NLS-1$
				}
				activeModules.clear();
				pcs.firePropertyChange("disconnected", false, true); //$NON-NLS-1$
			}
		}

		private Socket open() throws IOException {
			// Only ConnectException, a refused connection, is retried, every RETRY_MS until the
			// minute is up, which is about 600 attempts. Any other socket error fails at once.
			long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
			while (true) {
				try {
					return new Socket(host, port);
				} catch (ConnectException e) {
					if (System.currentTimeMillis() >= deadline) {
						throw e;
					}
				}
				try {
					Thread.sleep(RETRY_MS);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Connecting interrupted"); //$NON-NLS-1$
				}
			}
		}

		private static ByteBuffer readPacket(DataInputStream in) throws IOException {
			int length = in.readInt();
			// A length below 4 cannot even cover its own field, so it is rejected before any
			// allocation.
			if (length < 4) {
				throw new IOException("Bad packet length: " + length); //$NON-NLS-1$
			}
			byte[] payload = new byte[length - 4];
			in.readFully(payload);
			return ByteBuffer.wrap(payload);
		}
	}
}
