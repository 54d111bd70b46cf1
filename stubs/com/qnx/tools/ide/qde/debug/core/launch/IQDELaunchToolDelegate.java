/*
 * Stand-in for the QNX-based IDE that hosts this plug-in: the IDE is not rebuilt here. Only the
 * members that the plug-in and its example call.
 */
package com.qnx.tools.ide.qde.debug.core.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A tool that the IDE calls at each stage of a launch.
 */
public interface IQDELaunchToolDelegate {
	public boolean needsRuntime();

	public void stageAction(QDELaunchStage stage, ILaunch launch, ILaunchConfigurationWorkingCopy config,
			QDELaunchInformation info, IProgressMonitor progress) throws CoreException;
}
