/*
 * Turns a command and a JQCoverage flag into the bytes a service reads;
 * DeclarativeSession.sendMessage puts the module and length around them.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQCoverage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message sent to a service of the app: the command, when set, then the data.
 */
public class DeclarativeRequest extends DeclarativePacket {

	public DeclarativeRequest(JQCommand command, JQCoverage data) {
		super(command, data);
	}

	/**
	 * The message as the service reads it.
	 */
	public byte[] getMessage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// With a null command, the message is the flag alone: one byte. With a command, its
		// QString comes first; for example, a two-letter command adds 4+4 bytes.
		if (getCommand().getCommand() != null) {
			getCommand().getCommand().write(out);
		}
		((JQCoverage) getData()).write(out);
		return bytes.toByteArray();
	}
}
