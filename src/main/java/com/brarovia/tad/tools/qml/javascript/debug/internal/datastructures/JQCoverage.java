/*
 * Writes the flag as a single byte, 1 for true and 0 for false; DeclarativeRequest.getMessage puts
 * it after any command.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The flag of the profiler's trace command: true starts recording, false stops it.
 */
public class JQCoverage {

	private final boolean enabled;

	private JQCoverage(boolean enabled) {
		this.enabled = enabled;
	}

	public static JQCoverage build(boolean enabled) {
		return new JQCoverage(enabled);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeBoolean(enabled);
	}
}
