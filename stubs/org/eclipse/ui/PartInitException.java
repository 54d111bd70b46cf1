/*
 * Stand-in for the workbench of the IDE that hosts this plug-in: the real one needs a running
 * IDE. Only the members that the plug-in calls.
 */
package org.eclipse.ui;

/**
 * Extends Exception here; Eclipse's extends WorkbenchException, a CoreException.
 */
public class PartInitException extends Exception {
	private static final long serialVersionUID = 1L;
}
