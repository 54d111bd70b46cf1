/*
 * Only holds the two QStrings. DeclarativeSession.sendMessage writes the module ahead of each
 * message, and DeclarativeRequest.getMessage writes the command, when not null, ahead of the data.
 * build(module) leaves the command null, so the message is then the data alone.
 */
package com.brarovia.tad.tools.qml.declarative.commands;

import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

/**
 * Addresses a message to a service of the QML debug server: the module names the service, the
 * command, when not null, leads the message.
 */
public class JQCommand {

	private final JQUTFString module;
	private final JQUTFString command;

	private JQCommand(JQUTFString module, JQUTFString command) {
		this.module = module;
		this.command = command;
	}

	public static JQCommand build(JQUTFString module) {
		return new JQCommand(module, null);
	}

	public static JQCommand build(JQUTFString module, JQUTFString command) {
		return new JQCommand(module, command);
	}

	public JQUTFString getModule() {
		return module;
	}

	public JQUTFString getCommand() {
		return command;
	}
}
