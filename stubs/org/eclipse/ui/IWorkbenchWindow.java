/*
 * Stand-in for the workbench of the IDE that hosts this plug-in: the real one needs a running
 * IDE. Only the members that the plug-in calls.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	public Shell getShell();

	public IWorkbenchPage[] getPages();
}
