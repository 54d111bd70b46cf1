/*
 * Stand-in for the workbench of the IDE that hosts this plug-in: the real one needs a running
 * IDE. Only the members that the plug-in calls.
 */
package org.eclipse.ui;

/**
 * Gives the workbench. No IDE runs here, so it has no windows, pages or editors.
 */
public final class PlatformUI {
	private static final IWorkbench WORKBENCH = new IWorkbench() {
		@Override
		public IWorkbenchWindow getActiveWorkbenchWindow() {
			return null;
		}

		@Override
		public IWorkbenchWindow[] getWorkbenchWindows() {
			return new IWorkbenchWindow[0];
		}
	};

	private PlatformUI() {
	}

	/**
	 * Eclipse throws IllegalStateException when no workbench runs; this stub returns an empty one.
	 */
	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
