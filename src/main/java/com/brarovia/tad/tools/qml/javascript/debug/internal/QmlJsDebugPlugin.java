/*
 * Keeps one in-memory preference store, created lazily under the class lock, in which the debug
 * port defaults to 3768. The test expects that port in the rewritten program arguments and in
 * attach errors.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The QML debugger's core preferences, among them the port of the app's QML debug server.
 */
public class QmlJsDebugPlugin {

	public static final String DEBUG_PORT = "com.brarovia.tad.tools.qml.javascript.debug.debug_port"; //$NON-NLS-1$
	public static final int DEBUG_PORT_DEFAULT = 3768;

	private static PreferenceStore corePreferenceStore;

	public static synchronized IPreferenceStore getCorePreferenceStore() {
		if (corePreferenceStore == null) {
			corePreferenceStore = new PreferenceStore();
			corePreferenceStore.setDefault(DEBUG_PORT, DEBUG_PORT_DEFAULT);
		}
		return corePreferenceStore;
	}
}
