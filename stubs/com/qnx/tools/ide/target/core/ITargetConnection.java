/*
 * Stand-in for the QNX-based IDE that hosts this plug-in: the IDE is not rebuilt here. Only the
 * members that the plug-in and its example call.
 */
package com.qnx.tools.ide.target.core;

public interface ITargetConnection {
	public String getName();

	public ITargetConfiguration getTargetConfiguration();
}
