/*
 * Reads the project's sdk_version property once, in get, and classifies it by its major number; a
 * failing read counts as no version. Examples: "10.2.0" gives major "10" and R10, while "2.1.0",
 * "abc" and null give PRE_R10. The regex allows at most nine digits, so parseInt cannot overflow.
 */
package com.brarovia.tad.tools.qml.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The SDK a project is built with, from the project's persistent property
 * com.brarovia.tad.tools.qml.core/sdk_version.
 */
public class SDKInfo {

	/**
	 * SDK flavors, oldest first: a version whose major number is 10 or more is R10, any other
	 * version, or none, is older.
	 */
	public enum Flavor { PRE_R10, R10 }

	private static final QualifiedName SDK_VERSION = new QualifiedName("com.brarovia.tad.tools.qml.core", "sdk_version"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String version;

	private SDKInfo(String version) {
		this.version = version;
	}

	public static SDKInfo get(IProject project) {
		try {
			return new SDKInfo(project.getPersistentProperty(SDK_VERSION));
		} catch (CoreException e) {
			return new SDKInfo(null);
		}
	}

	public Flavor getFlavor() {
		String major = version == null ? "" : version.trim().split("\\.")[0]; //$NON-NLS-1$ //$NON-NLS-2$
		return major.matches("\\d{1,9}") && Integer.parseInt(major) >= 10 ? Flavor.R10 : Flavor.PRE_R10; //$NON-NLS-1$
	}
}
