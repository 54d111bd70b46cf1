/*
 * Stand-in for the QNX-based IDE that hosts this plug-in: the IDE is not rebuilt here. Only the
 * members that the plug-in and its example call.
 */
package com.qnx.tools.ide.qde.debug.core.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The project being launched and the path of its binary.
 */
public class QDELaunchInformation {
	private final IProject project;
	private final IPath filePath;

	public QDELaunchInformation(IProject project, IPath filePath) {
		this.project = project;
		this.filePath = filePath;
	}

	public IProject getProject() {
		return project;
	}

	public IPath getFilePath() {
		return filePath;
	}
}
