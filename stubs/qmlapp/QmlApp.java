/*
 * Stand-in for the profiled QML app on the device and its QML debug server: no device runs here.
 * It takes the program arguments that the launch gives the app: the QML debug port from
 * -qmljsdebugger=port:N[,block], and a trace file. It serves one debugger on 127.0.0.1:N, offers
 * the CanvasFrameRate service, and on the trace command false sends one trace record a line of
 * the trace file, then Complete. Every byte is computed from the file.
 *
 * Trace file: one record a line, "time message detail" as numbers, then for RangeData (2) the text,
 * for RangeLocation (3) the line number then the file, for PixmapCacheEvent (6) the text, for
 * SceneGraphFrame (7) the subtimes. Lines starting with # are skipped.
 */
package qmlapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class QmlApp {
	private static final String DEBUGGER_ARG = "-qmljsdebugger=port:";
	private static final String PROFILER_SERVICE = "CanvasFrameRate";
	private static final int COMPLETE = 5;

	public static void main(String[] args) throws IOException {
		int port = -1;
		String traceFile = null;
		for (String arg : args) {
			if (arg.startsWith(DEBUGGER_ARG)) {
				// Anything after the comma, such as block, is dropped: this stub always waits in
				// accept for a debugger, while a Qt app waits only when block is given.
				port = Integer.parseInt(arg.substring(DEBUGGER_ARG.length()).split(",")[0]);
			} else if (!arg.isEmpty()) {
				traceFile = arg;
			}
		}
		if (port < 0 || traceFile == null) {
			System.out.println("[app] no QML debug port or no trace file given: no debug server started");
			return;
		}
		Socket debugger;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("[app] QML debug server listening on 127.0.0.1:" + port);
			debugger = server.accept();
		}
		try (Socket socket = debugger) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			readPacket(in); // the debugger's hello
			ByteArrayOutputStream hello = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(hello);
			writeString(data, "QDeclarativeDebugClient");
			data.writeInt(0);
			data.writeInt(1);
			data.writeInt(1);
			writeString(data, PROFILER_SERVICE);
			writePacket(out, hello.toByteArray());
			while (true) {
				DataInputStream packet = new DataInputStream(new ByteArrayInputStream(readPacket(in)));
				String service = readString(packet);
				packet.readInt();
				// Only a false enable flag gets an answer, replaying the trace file read afresh
				// each time; true does nothing here, whereas Qt starts recording the app's events.
				if (PROFILER_SERVICE.equals(service) && !packet.readBoolean()) {
					sendTrace(out, Files.readAllLines(Paths.get(traceFile)));
				}
			}
		} catch (EOFException e) {
			System.out.println("[app] debugger disconnected");
		}
	}

	private static void sendTrace(DataOutputStream out, List<String> lines) throws IOException {
		long time = 0;
		int records = 0;
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.trim().split("\\s+", 4);
			time = Long.parseLong(fields[0]);
			int message = Integer.parseInt(fields[1]);
			String rest = fields.length > 3 ? fields[3] : "";
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(record);
			data.writeLong(time);
			data.writeInt(message);
			data.writeInt(Integer.parseInt(fields[2]));
			if (message == 2 || message == 6) {
				writeString(data, rest);
			} else if (message == 3) {
				String[] location = rest.split("\\s+", 2);
				writeString(data, location[1]);
				data.writeInt(Integer.parseInt(location[0]));
			} else if (message == 7) {
				String[] subtimes = rest.isEmpty() ? new String[0] : rest.split("\\s+");
				data.writeInt(subtimes.length);
				for (String subtime : subtimes) {
					data.writeLong(Long.parseLong(subtime));
				}
			}
			sendRecord(out, record.toByteArray());
			records++;
		}
		ByteArrayOutputStream complete = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(complete);
		data.writeLong(time);
		data.writeInt(COMPLETE);
		data.writeInt(0);
		sendRecord(out, complete.toByteArray());
		System.out.println("[app] sent " + records + " trace records and Complete");
	}

	private static void sendRecord(DataOutputStream out, byte[] record) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(message);
		writeString(data, PROFILER_SERVICE);
		data.writeInt(record.length);
		data.write(record);
		writePacket(out, message.toByteArray());
	}

	private static void writePacket(DataOutputStream out, byte[] payload) throws IOException {
		out.writeInt(payload.length + 4);
		out.write(payload);
		out.flush();
	}

	private static byte[] readPacket(DataInputStream in) throws IOException {
		byte[] payload = new byte[in.readInt() - 4];
		in.readFully(payload);
		return payload;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeInt(s.length() * 2);
		out.writeChars(s);
	}

	private static String readString(DataInputStream in) throws IOException {
		char[] chars = new char[in.readInt() / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = in.readChar();
		}
		return new String(chars);
	}
}
