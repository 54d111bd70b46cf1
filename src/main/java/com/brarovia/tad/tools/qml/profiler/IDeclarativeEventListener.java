/*
 * A single callback, registered on DeclarativeProfilerServerSubscriber through
 * addDeclarativeEventListener as the test does, that receives one DeclarativeEvent per call.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;

/**
 * Told of each event that the profiler subscriber receives.
 */
public interface IDeclarativeEventListener {
	public void declarativeEventReceived(DeclarativeEvent event);
}
