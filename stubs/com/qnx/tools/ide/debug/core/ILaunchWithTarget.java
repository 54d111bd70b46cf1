/*
 * Stand-in for the QNX-based IDE that hosts this plug-in: the IDE is not rebuilt here. Only the
 * members that the plug-in and its example call.
 */
package com.qnx.tools.ide.debug.core;

import com.qnx.tools.ide.target.core.ITargetConnection;

/**
 * A launch that runs on a target.
 */
public interface ILaunchWithTarget {
	public ITargetConnection getTargetConnection();
}
