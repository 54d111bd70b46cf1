package com.brarovia.tad.tools.qml.profiler;

/**
 * The plug-in's build switches.
 */
public class Activator {

	/**
	 * Whether this build supports the QML profiler; when false every profiling launch is refused.
	 */
	public static final boolean CSPROFILER_ENABLE = true;
}
