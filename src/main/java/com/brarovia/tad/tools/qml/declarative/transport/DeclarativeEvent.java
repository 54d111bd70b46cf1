/*
 * Wraps one decoded JQDeclarativeTraceData with its command; an IDeclarativeEventListener gets the
 * record back from getData as Object and casts it.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;

/**
 * A trace record received from the app's profiler service.
 */
public class DeclarativeEvent extends DeclarativePacket {

	public DeclarativeEvent(JQCommand command, JQDeclarativeTraceData data) {
		super(command, data);
	}
}
