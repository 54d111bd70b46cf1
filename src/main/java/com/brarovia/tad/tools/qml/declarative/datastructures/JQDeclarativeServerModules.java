/*
 * Maps each service to the name used on the wire. toString returns that name, so PROFILER_MODULE
 * prints as CanvasFrameRate, the module the test sends to.
 */
package com.brarovia.tad.tools.qml.declarative.datastructures;

/**
 * Services of the QML debug server, by the name the server offers them under.
 */
public enum JQDeclarativeServerModules {
	PROFILER_MODULE("CanvasFrameRate"); //$NON-NLS-1$

	private final String name;

	private JQDeclarativeServerModules(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
