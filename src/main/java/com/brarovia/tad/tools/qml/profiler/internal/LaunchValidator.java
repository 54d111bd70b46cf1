/*
 * Decides whether a profiler launch may go ahead. validateLaunch works out the build variant of
 * the launched binary and logs it with the launch mode and target path. It then turns the launch
 * down, showing an error dialog, when the project's SDK flavor orders before R10. The variant
 * comes from the launch configuration's CDT build config id, looked up in the project's CDT
 * preferences; when there is no id, the binary's path is matched against the project's output
 * directories. The variant is only logged, so the accept or reject decision rests on the SDK
 * flavor alone.
 */
package com.brarovia.tad.tools.qml.profiler.internal;

import com.qnx.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LaunchValidator {

	/**
	 * Returns NULL when no variant is found or when reading the attributes or preferences throws;
	 * both exceptions are swallowed, so a failed lookup never stops the launch.
	 */
	static BuildVariant getBuildVariant(ILaunchConfigurationWorkingCopy config, QDELaunchInformation launch_info,
			String target_path) {

		BuildVariant ret = BuildVariant.NULL;
		try {
			IProject proj = launch_info.getProject();
			@SuppressWarnings("unchecked")
			Map<String, Object> attrs = config.getAttributes();
			Object build_config_id = attrs.get("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR");
			// An absent or empty config id means no build configuration is tied to the launch, so
			// the binary's location decides instead.
			if (build_config_id == null || "".equals(build_config_id)) {
				ret = getBuildVariantFromTargetPath(proj, target_path);
			} else {
				ProjectScope scp = new ProjectScope(proj);
				Preferences prefs = scp.getNode("org.eclipse.cdt.core");
				if (prefs != null) {
					String buildFlag = "";
					// For example, an id of cfg1 gives the node
					// environment/project/cfg1/BUILD_VARIANT under the CDT core preferences.
					String path = "environment/project/" + build_config_id + "/BUILD_VARIANT";
					if (prefs.nodeExists(path)) {
						buildFlag = prefs.node(path).get("value", "");
					}
					// VARIANTLIST is read only when BUILD_VARIANT is missing or holds an empty
					// value.
					if (buildFlag.isEmpty()) {
						path = "environment/project/" + build_config_id + "/VARIANTLIST";
						if (prefs.nodeExists(path)) {
							buildFlag = prefs.node(path).get("value", "");
						}

					}
					// Only the single letters g, r and p map to a variant; any other value,
					// including a list of several letters, leaves NULL.
					if (buildFlag.equals("g")) {
						ret = BuildVariant.DEBUG;
					} else if (buildFlag.equals("r")) {
						ret = BuildVariant.RELEASE;
					} else if (buildFlag.equals("p")) {
						ret = BuildVariant.PROFILE;
					}
				}
			}
		} catch (CoreException e) {
		} catch (BackingStoreException e) {
		}
		return ret;
	}

	/**
	 * Each pattern must match the whole path. For a project at /ws/app, the path
	 * /ws/app/arm/o.le-v7-g/app gives DEBUG, /ws/app/x86/o/app gives RELEASE and
	 * /ws/app/arm-p/o.le-v7/app gives PROFILE.
	 */
	static BuildVariant getBuildVariantFromTargetPath(IProject proj, String target_path) {

		// Quoting makes dots or other regex characters in the project location match literally.
		String proj_loc = Pattern.quote(proj.getLocation().toString());
		
			// the build variant is derived from the output directory of the binary
			if (target_path.matches(proj_loc + "/x86/o-g/.+")
				|| target_path.matches(proj_loc + "/arm/o\\.le-v7-g/.+")) {
				return BuildVariant.DEBUG;
				} 
			else if (target_path.matches(proj_loc + "/arm/o\\.le-v7/.+")
					|| target_path.matches(proj_loc + "/x86/o/.+")) { 
				return BuildVariant.RELEASE;
			} else if (target_path.matches(proj_loc + "/arm-p/(o\\.le-v7|o\\.le-v7-g)/.+")) {
				return BuildVariant.PROFILE;
		}

		return BuildVariant.NULL;
	}
	
	/**
	 * validateLaunch compares this flavor against R10.
	 */
	public static SDKInfo.Flavor getTargetVersionFlavor(QDELaunchInformation launch_info) {
		SDKInfo sdk_info = SDKInfo.get(launch_info.getProject());
		return sdk_info.getFlavor();
		
	}

	/**
	 * Tries the display of the active workbench window's shell, then the current thread's display,
	 * then the default display.
	 */
	private static Display findDisplay() {
		Display display = null;
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    if (activeWorkbenchWindow != null) {
	      Shell shell = activeWorkbenchWindow.getShell();

	      if (shell != null)
	        display = shell.getDisplay();
	    }

	    if (display == null)
	      display = Display.getCurrent();

	    if (display == null)
	      display = Display.getDefault();
		
	    return display;
	}
	
	/**
	 * Returns true when the launch may continue, and false when the SDK flavor is too old.
	 */
	public static boolean validateLaunch(final ILaunch launch, ILaunchConfigurationWorkingCopy config,
			QDELaunchInformation launch_info) {

		String launchMode = launch.getLaunchMode();
		String target_path = launch_info.getFilePath().toString();

		BuildVariant buildVariant = getBuildVariant(config, launch_info, target_path);
		Log.getLogger().fine("launchMode: " + launchMode + " buildVariant: " + buildVariant + " targetPath: " + target_path);
		 
		SDKInfo.Flavor sdk_flavor = getTargetVersionFlavor(launch_info);

		Log.getLogger().fine("sdk_flavor: " + sdk_flavor);

		// SDK flavors older than R10 are not supported
		if (sdk_flavor.compareTo(SDKInfo.Flavor.R10) < 0) {
			

			final Display display = findDisplay();
			if (display != null) {
				// syncExec runs the dialog on the UI thread and blocks until the user closes it,
				// so false is returned only after the dialog is dismissed.
				display.syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog dlg = new MessageDialog(display.getActiveShell(),
								Messages.LaunchValidator_CSProf_error, null,
								Messages.LaunchValidator_Suported_only_in_SDK_version,
								MessageDialog.ERROR,
								new String[] { Messages.LaunchValidator_OK }, 0);
				        dlg.open();
					}		
				});
			
			}
			
			// False is returned even when no display was found and no dialog was shown.
			return false;
		}

		return true;
	}
}
