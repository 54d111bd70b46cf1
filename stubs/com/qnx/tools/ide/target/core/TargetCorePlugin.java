/*
 * Stand-in for the QNX-based IDE that hosts this plug-in: the IDE is not rebuilt here. Only the
 * members that the plug-in and its example call.
 */
package com.qnx.tools.ide.target.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the target registry: the target connections by name.
 */
public class TargetCorePlugin {
	private static final TargetCorePlugin DEFAULT = new TargetCorePlugin();

	private final TargetRegistry targetRegistry = new TargetRegistry();

	public static TargetCorePlugin getDefault() {
		return DEFAULT;
	}

	public TargetRegistry getTargetRegistry() {
		return targetRegistry;
	}

	public static class TargetRegistry {
		private final Map<String, ITargetConnection> connections = new ConcurrentHashMap<String, ITargetConnection>();

		public void addConnection(ITargetConnection connection) {
			connections.put(connection.getName(), connection);
		}

		public ITargetConnection getConnectionByName(String name) {
			return connections.get(name);
		}
	}
}
