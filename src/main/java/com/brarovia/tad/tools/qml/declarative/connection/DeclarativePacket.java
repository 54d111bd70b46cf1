/*
 * An immutable pair of a command and an untyped payload. The subclasses fix the payload's type,
 * JQCoverage for DeclarativeRequest and JQDeclarativeTraceData for DeclarativeEvent, and getData
 * returns it as Object.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;

/**
 * A message of a declarative session: the command that addresses it and its data.
 */
public abstract class DeclarativePacket {

	private final JQCommand command;
	private final Object data;

	protected DeclarativePacket(JQCommand command, Object data) {
		this.command = command;
		this.data = data;
	}

	public JQCommand getCommand() {
		return command;
	}

	public Object getData() {
		return data;
	}
}
