/*
 * Holds the localized strings for the profiler launch code. When the class loads,
 * NLS.initializeMessages reads the bundle and sets each public static String field from the entry
 * whose key equals the field's name. Callers such as LaunchValidator read the fields directly, for
 * example as dialog titles and button labels. Renaming a field therefore requires renaming its key
 * in the properties file as well.
 */
package com.brarovia.tad.tools.qml.profiler.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle, resolved to messages.properties in this package plus any locale
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.internal.messages"; //$NON-NLS-1$
	public static String ProfilerLaunchDelegate__reason_no_csprof_suport_compiled;
	public static String ProfilerLaunchDelegate_Attach_to_target_error;
	public static String ProfilerLaunchDelegate_connecting_to;
	public static String ProfilerLaunchDelegate_Connectio_succesfull_durin_validation;
	public static String ProfilerLaunchDelegate_Connection_to_socket_failed;
	public static String ProfilerLaunchDelegate_For_more_info_see;
	public static String ProfilerLaunchDelegate_Possible_reasons;
	public static String ProfilerLaunchDelegate_Thread_error;
	public static String ProfilerLaunchDelegate_timeout;
	public static String ProfilerLaunchDelegate__reason_port_already_in_use;
	public static String LaunchValidator_CSProf_warning;
	public static String LaunchValidator_CSProf_error;
	public static String LaunchValidator_CSProf_not_supported_for_debug_launch;
	public static String LaunchValidator_Please_fix_configuration;
	public static String LaunchValidator_OK;
	public static String LaunchValidator_Yes;
	public static String LaunchValidator_No;
	public static String LaunchValidator_Suported_only_in_SDK_version;
	public static String ProfilerLaunchDelegate_Socket_already_in_use;
	public static String ProfilerLaunchDelegate_Could_not_attach;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are used, so the class is never instantiated.
	 */
	private Messages() {
	}
}
