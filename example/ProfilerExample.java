/*
 * The start: does the part of the IDE in a profiling launch of a QML app, and no more. It loads
 * plugin.xml into the extension registry, contributes an editor extension as the UI plug-in would,
 * registers the target, makes the project and the launch configuration, runs the launch stages,
 * and starts the stand-in QML app (stubs/qmlapp) with the program arguments that PRE_LAUNCH made.
 *
 * Arguments: sdk_version trace_file [target_hostname (default localhost)]
 */

import com.brarovia.tad.tools.qml.profiler.IProfilerEditorExtension;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector.SubscriberStatus;
import com.brarovia.tad.tools.qml.profiler.ProfilerLaunchDelegate;
import com.qnx.tools.ide.debug.core.ILaunchWithTarget;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.qnx.tools.ide.target.core.ITargetConfiguration;
import com.qnx.tools.ide.target.core.ITargetConnection;
import com.qnx.tools.ide.target.core.TargetCorePlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import qmlapp.QmlApp;

public class ProfilerExample {
	static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.profiler";
	/**
	 * Key of the program-arguments attribute. main stores the trace file path under it, and
	 * PRE_LAUNCH rewrites it, appending a -qmljsdebugger argument as ProfilerLaunchTest expects.
	 */
	static final String PROGRAM_ARGUMENTS = "org.eclipse.cdt.launch.PROGRAM_ARGUMENTS";
	static final String PROJECT_LOCATION = "/workspace/qmlapp";

	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the run ends with status 2, before any registry or target
		// is touched.
		if (args.length < 2) {
			System.err.println("usage: ProfilerExample sdk_version trace_file [target_hostname]");
			System.exit(2);
		}
		// Must come first, because later steps find the editor and subscribers in the default
		// registry that loadPlugin installs.
		loadPlugin(Editor.class.getName());
		ILaunch launch = launch("device", args.length > 2 ? args[2] : "localhost");
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Only the trace file is set. The profile-from-start attribute stays unset, and
		// ProfilerLaunchTest shows that this gives a debugger argument ending in ,block and an
		// editor told to profile from start.
		attributes.put(PROGRAM_ARGUMENTS, args[1]);
		ILaunchConfigurationWorkingCopy config = config(attributes);
		QDELaunchInformation info = new QDELaunchInformation(project("qmlapp", args[0]),
				new Path(PROJECT_LOCATION + "/arm/o.le-v7-g/qmlapp"));
		ProfilerLaunchDelegate delegate = new ProfilerLaunchDelegate();

		// PRE_LAUNCH reads and writes PROGRAM_ARGUMENTS through the proxy, so the map now holds
		// the rewritten arguments that the next line reads back.
		delegate.stageAction(QDELaunchStage.PRE_LAUNCH, launch, config, info, new NullProgressMonitor());
		String programArguments = config.getAttribute(PROGRAM_ARGUMENTS, "");
		System.out.println("program arguments: " + programArguments);
		// The app starts after PRE_LAUNCH so that it receives the rewritten arguments, debugger
		// argument included.
		startApp(programArguments);
		delegate.stageAction(QDELaunchStage.POST_LAUNCH, launch, config, info, new NullProgressMonitor());
		// A null family joins every job, including any that POST_LAUNCH scheduled, before the
		// exit.
		Job.getJobManager().join(null, null);
		// The exit is explicit because the app thread started by startApp is not a daemon and
		// would otherwise keep the JVM alive while it runs.
		System.exit(0);
	}

	/**
	 * The profiler editor of the UI plug-in: profiles, collects and prints the span tree.
	 */
	public static class Editor implements IProfilerEditorExtension {
		@Override
		public void createEditor(String project_name, String target_name, String target_hostname,
				ProfilerDebugTraceConnector connector, int launch_no, boolean profile_from_start) {
			System.out.println("createEditor: project " + project_name + ", target " + target_name + " (" + target_hostname
					+ "), connector " + connector.getSubscriberStatus() + ", launch " + launch_no
					+ ", profile from start " + profile_from_start);
			// Counted down on a change to CollectingComplete. The listener is registered before
			// profiling starts so that this change cannot be missed.
			CountDownLatch complete = new CountDownLatch(1);
			connector.addPropertyChangeListener(event -> {
				System.out.println("status: " + event.getOldValue() + " -> " + event.getNewValue());
				if (event.getNewValue() == SubscriberStatus.CollectingComplete) {
					complete.countDown();
				}
			});
			try {
				// Either branch leaves the connector in Profiling, and stopProfiling follows right
				// away. If collecting does not complete within 30 seconds, the method returns
				// without dumping.
				if (profile_from_start) {
					connector.setSubscriberStatus(SubscriberStatus.Profiling);
				} else {
					connector.startProfiling();
				}
				connector.stopProfiling();
				if (!complete.await(30, TimeUnit.SECONDS)) {
					System.out.println("collecting did not complete");
					return;
				}
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				return;
			}
			System.out.println("profiling duration: " + connector.getProfilingDurationMs() + " ms");
			System.out.flush();
			connector.getSpans().dump("");
		}
	}

	/**
	 * Loads plugin.xml into a new extension registry made the default one, and contributes the
	 * given class as the profiler editor, as the UI plug-in does.
	 */
	static void loadPlugin(String editorClass) throws IOException {
		// The same token creates the registry and authorizes both addContribution calls; the
		// registry rejects a call made with any other object.
		Object masterToken = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, masterToken, new Object());
		try {
			// The registry accepts a default provider only once, so a second call in the same JVM
			// fails here with an IOException.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		} catch (org.eclipse.core.runtime.CoreException e) {
			throw new IOException(e);
		}
		// plugin.xml is read from the root of the class path and contributed under the plug-in's
		// own id, without persistence.
		try (InputStream in = ProfilerExample.class.getResourceAsStream("/plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(PLUGIN_ID), false, "plugin.xml", null,
					masterToken);
		}
		// Example: for Editor the class attribute is ProfilerExample$Editor, the binary name that
		// getName returns for a nested class.
		String editor = "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension point=\"" + PLUGIN_ID
				+ ".editor\"><editor class=\"" + editorClass + "\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(editor.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor(PLUGIN_ID + ".ui"), false, "editor", null, masterToken);
	}

	/**
	 * A launch on the target of that name, registered with the hostname that the IDE's target
	 * configuration holds.
	 */
	static ILaunch launch(String targetName, String hostname) {
		ITargetConfiguration configuration = (name, defaultValue) -> name
				.equals("com.qnx.tools.ide.target.qconnhostname") ? hostname : defaultValue;
		ITargetConnection target = new ITargetConnection() {
			@Override
			public String getName() {
				return targetName;
			}

			@Override
			public ITargetConfiguration getTargetConfiguration() {
				return configuration;
			}
		};
		// Every call adds another connection to the target registry; the test registers a
		// differently named target per hostname.
		TargetCorePlugin.getDefault().getTargetRegistry().addConnection(target);
		// The proxy also implements ILaunchWithTarget so that the target connection can be
		// reached. Every other method throws UnsupportedOperationException, including equals,
		// hashCode and toString, which a proxy also routes to its handler.
		return proxy(ILaunch.class, new Class<?>[] { ILaunchWithTarget.class }, (method, args) -> {
			switch (method) {
			case "getLaunchMode":
				return "profile";
			case "getTargetConnection":
				return target;
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	static IProject project(String name, String sdkVersion) {
		return proxy(IProject.class, new Class<?>[0], (method, args) -> {
			switch (method) {
			case "getName":
				return name;
			case "getLocation":
				return new Path(PROJECT_LOCATION);
			case "getPersistentProperty":
				// Only the core plug-in's sdk_version key answers, the key that SDKInfo reads; any
				// other property is null.
				return new QualifiedName("com.brarovia.tad.tools.qml.core", "sdk_version").equals(args[0]) ? sdkVersion : null;
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	/**
	 * A launch configuration working copy backed by the map.
	 */
	static ILaunchConfigurationWorkingCopy config(Map<String, Object> attributes) {
		return proxy(ILaunchConfigurationWorkingCopy.class, new Class<?>[0], (method, args) -> {
			switch (method) {
			case "getAttribute":
				// Every getAttribute overload lands here by name. A stored value wins over the
				// default, and if its type does not match the overload's return type, the proxy
				// throws ClassCastException.
				return attributes.getOrDefault(args[0], args[1]);
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				return null;
			case "getAttributes":
				return attributes;
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	static void startApp(String programArguments) {
		new Thread(() -> {
			try {
				// The trimmed arguments are split on runs of whitespace. An empty string still
				// yields one empty argument, not none.
				QmlApp.main(programArguments.trim().split("\\s+"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "QML app").start();
	}

	interface Answer {
		/**
		 * Receives the method name and its arguments; Proxy passes args as null for a method
		 * without parameters.
		 */
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Class<?>[] more, Answer answer) {
		// The requested interface goes first, so the unchecked cast to T holds, and the extra
		// interfaces follow it. Because each call is answered by method name alone, all overloads
		// of a name share one answer.
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		return (T) Proxy.newProxyInstance(ProfilerExample.class.getClassLoader(), types,
				(proxy, method, args) -> answer.answer(method.getName(), args));
	}
}
