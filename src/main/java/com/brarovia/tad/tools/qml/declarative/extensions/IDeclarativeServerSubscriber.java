/*
 * DeclarativeSession calls an implementation on its own thread: serviceActivated once the server
 * offers the module, messageReceived for each packet with that module's message bytes, and
 * serviceDeactivated when the connection ends.
 */
package com.brarovia.tad.tools.qml.declarative.extensions;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client of one service of the QML debug server, contributed for its module through the extension
 * point com.brarovia.tad.tools.qml.declarative.subscribers.
 */
public interface IDeclarativeServerSubscriber {

	/**
	 * The session through which a subscriber sends to its service.
	 */
	public interface IDeclarativeServer {
		public void sendMessage(DeclarativeRequest request) throws IOException;
	}

	public void serviceActivated(IDeclarativeServer server);

	public void serviceDeactivated();

	/**
	 * The session ignores the returned packet; an IOException or runtime exception only skips that
	 * message.
	 */
	public DeclarativePacket messageReceived(JQUTFString assignedModule, ByteBuffer buffer) throws IOException;
}
