/*
 * Stand-in for the status manager of the IDE that hosts this plug-in: the real one needs a running
 * workbench. It prints each status, with its children, to standard error.
 */
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;

public class StatusManager {
	public static final int LOG = 0x01;
	public static final int SHOW = 0x02;

	private static final StatusManager MANAGER = new StatusManager();

	public static StatusManager getManager() {
		return MANAGER;
	}

	/**
	 * style is ignored: Eclipse logs on LOG and shows on SHOW, while here every status prints.
	 */
	public void handle(IStatus status, int style) {
		print(status, "STATUS ");
	}

	private static void print(IStatus status, String indent) {
		String severity = status.matches(IStatus.ERROR) ? "ERROR" : status.matches(IStatus.WARNING) ? "WARNING" : "INFO";
		System.err.println(indent + severity + ": " + status.getMessage()
				+ (status.getException() != null ? " (" + status.getException() + ")" : ""));
		for (IStatus child : status.getChildren()) {
			print(child, "    ");
		}
	}
}
