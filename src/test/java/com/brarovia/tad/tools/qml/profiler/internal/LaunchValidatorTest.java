/*
 * Checks how LaunchValidator derives a build variant from a binary path under the project
 * location, and how SDKInfo maps a project's SDK version to a flavor, with a proxy standing in for
 * IProject.
 */
package com.brarovia.tad.tools.qml.profiler.internal;

import static org.junit.Assert.assertEquals;

import com.brarovia.tad.tools.qml.core.util.SDKInfo;
import com.qnx.tools.ide.bbt.internal.core.mbs.BuildVariant;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class LaunchValidatorTest {

	private static IProject project(String sdkVersion) {
		// getLocation answers /ws/app and every other call answers sdkVersion, so a call with
		// another return type fails: ClassCastException, or NullPointerException for a primitive
		// when sdkVersion is null.
		return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? new Path("/ws/app") : sdkVersion);
	}

	private static BuildVariant variant(String path) {
		return LaunchValidator.getBuildVariantFromTargetPath(project(null), path);
	}

	@Test
	public void buildVariantFollowsTheOutputDirectory() {
		assertEquals(BuildVariant.DEBUG, variant("/ws/app/x86/o-g/app"));
		assertEquals(BuildVariant.DEBUG, variant("/ws/app/arm/o.le-v7-g/app"));
		assertEquals(BuildVariant.RELEASE, variant("/ws/app/arm/o.le-v7/app"));
		assertEquals(BuildVariant.RELEASE, variant("/ws/app/x86/o/app"));
		// A -p suffix on the CPU directory gives PROFILE even when the output directory ends in
		// -g.
		assertEquals(BuildVariant.PROFILE, variant("/ws/app/arm-p/o.le-v7/app"));
		assertEquals(BuildVariant.PROFILE, variant("/ws/app/arm-p/o.le-v7-g/app"));
		// NULL for an unrecognised output directory such as oxle-v7, a path ending at the
		// directory, and a path outside /ws/app.
		assertEquals(BuildVariant.NULL, variant("/ws/app/arm/oxle-v7/app"));
		assertEquals(BuildVariant.NULL, variant("/ws/app/arm/o.le-v7/"));
		assertEquals(BuildVariant.NULL, variant("/other/arm/o.le-v7/app"));
	}

	@Test
	public void sdkFlavorComesFromTheMajorVersion() {
		assertEquals(SDKInfo.Flavor.R10, SDKInfo.get(project("10.2.0")).getFlavor());
		assertEquals(SDKInfo.Flavor.PRE_R10, SDKInfo.get(project("2.1.0")).getFlavor());
		// 1.10 shows the minor number is not read as 10; empty and null versions also fall back to
		// PRE_R10.
		assertEquals(SDKInfo.Flavor.PRE_R10, SDKInfo.get(project("1.10")).getFlavor());
		assertEquals(SDKInfo.Flavor.PRE_R10, SDKInfo.get(project("")).getFlavor());
		assertEquals(SDKInfo.Flavor.PRE_R10, SDKInfo.get(project(null)).getFlavor());
	}
}
