/*
 * Runs ProfilerLaunchDelegate through PRE_LAUNCH and POST_LAUNCH, using the proxies and the QML
 * app thread of ProfilerExample. The tests check the rewritten program arguments, the refusal of
 * an SDK older than R10, the connector handed to the editor, the span tree built from a trace, and
 * the end of collecting without a Complete record. The registry, the registered targets and
 * Editor's queues are shared by all tests, while each test gets its own attributes map and
 * delegate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.profiler.DeclarativeProfilerServerSubscriber;
import com.brarovia.tad.tools.qml.profiler.IProfilerEditorExtension;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector.SubscriberStatus;
import com.brarovia.tad.tools.qml.profiler.ProfilerLaunchDelegate;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.internal.Messages;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchStage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the plug-in, joined as the example joins them: the stand-ins stand where the IDE and
 * the app on the device would.
 */
public class ProfilerLaunchTest {

	/**
	 * The profiler editor: keeps what createEditor was given.
	 */
	public static class Editor implements IProfilerEditorExtension {
		/**
		 * Static because the registry, not the test, creates the editor; a test must clear or poll
		 * whatever earlier tests left here.
		 */
		static final LinkedBlockingQueue<ProfilerDebugTraceConnector> connectors = new LinkedBlockingQueue<>();
		static final LinkedBlockingQueue<String> given = new LinkedBlockingQueue<>();

		@Override
		public void createEditor(String project_name, String target_name, String target_hostname,
				ProfilerDebugTraceConnector connector, int launch_no, boolean profile_from_start) {
			given.add(project_name + " " + target_name + " " + target_hostname + " " + connector.getSubscriberStatus() + " "
					+ profile_from_start);
			connectors.add(connector);
		}
	}

	private final Map<String, Object> attributes = new HashMap<>();
	private final ILaunchConfigurationWorkingCopy config = ProfilerExample.config(attributes);
	private final ProfilerLaunchDelegate delegate = new ProfilerLaunchDelegate();

	@BeforeClass
	public static void loadPlugin() throws Exception {
		ProfilerExample.loadPlugin(Editor.class.getName());
	}

	private void stage(QDELaunchStage stage, ILaunch launch, String sdkVersion) throws Exception {
		delegate.stageAction(stage, launch, config, new QDELaunchInformation(ProfilerExample.project("app", sdkVersion),
				new org.eclipse.core.runtime.Path("/ws/app/arm/o.le-v7-g/app")), new NullProgressMonitor());
	}

	/**
	 * Runs both stages against the stand-in app serving the trace, or against no app when the trace
	 * is null; returns what the launch printed on standard error.
	 */
	private String launch(String hostname, String trace) throws Exception {
		Path file = Files.createTempFile("trace", ".txt");
		// A null trace still writes an empty file but starts no app, so POST_LAUNCH finds nothing
		// listening.
		Files.writeString(file, trace == null ? "" : trace);
		attributes.put(ProfilerExample.PROGRAM_ARGUMENTS, file.toString());
		ILaunch launch = ProfilerExample.launch("target-" + hostname, hostname);
		stage(QDELaunchStage.PRE_LAUNCH, launch, "10.2.0");
		if (trace != null) {
			ProfilerExample.startApp(config.getAttribute(ProfilerExample.PROGRAM_ARGUMENTS, ""));
		}
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is captured from POST_LAUNCH until every job has finished, so whatever
		// the launch prints there ends up in the result. The finally block restores it even when a
		// stage throws.
		System.setErr(new PrintStream(printed, true));
		try {
			stage(QDELaunchStage.POST_LAUNCH, launch, "10.2.0");
			Job.getJobManager().join(null, null);
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}

	private static void awaitStatus(ProfilerDebugTraceConnector connector, SubscriberStatus status) throws Exception {
		// Polls up to 100 times every 100 ms, about 10 seconds, then asserts, so a failure reports
		// the last status.
		for (int i = 0; i < 100 && connector.getSubscriberStatus() != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(status, connector.getSubscriberStatus());
	}

	private static String tree(ProfilerTraceSpan span) {
		// One entry per span: detail, start+duration, detail data|line location|error, with
		// children in parentheses. The expected trees show empty text and 0 where a span has
		// nothing, never null.
		StringBuilder s = new StringBuilder(span.getDetailType() + " " + span.getStartTimeNs() + "+" + span.getDurationNs()
				+ " " + span.getDetailData() + "|" + span.getLocationLine() + span.getLocationData() + "|" + span.getErrorString());
		for (ProfilerTraceSpan child : span.getChildren()) {
			s.append(" (").append(tree(child)).append(")");
		}
		return s.toString();
	}

	@Test
	public void preLaunchReplacesTheDebuggerArgument() throws Exception {
		attributes.put(ProfilerExample.PROGRAM_ARGUMENTS, "-a -qmljsdebugger=port:1234 -b");
		attributes.put(ProfilerLaunchDelegate.PROFILE_FROM_START_ATTRIBUTE, false);
		stage(QDELaunchStage.PRE_LAUNCH, ProfilerExample.launch("device", "localhost"), "10.2.0");
		// The old debugger argument is cut out, leaving two spaces between -a and -b, and a new
		// one with the preference port 3768 is appended. With profiling from start false, there is
		// no ,block suffix.
		assertEquals("-a  -b -qmljsdebugger=port:3768", config.getAttribute(ProfilerExample.PROGRAM_ARGUMENTS, ""));

		attributes.remove(ProfilerLaunchDelegate.PROFILE_FROM_START_ATTRIBUTE);
		// With the attribute gone, profiling from start is assumed. The previous result loses its
		// debugger argument, keeping the space before it, and gets a new one ending in ,block.
		stage(QDELaunchStage.PRE_LAUNCH, ProfilerExample.launch("device", "localhost"), "10.2.0");
		assertEquals("-a  -b  -qmljsdebugger=port:3768,block", config.getAttribute(ProfilerExample.PROGRAM_ARGUMENTS, ""));
	}

	@Test
	public void olderSdkIsRefusedWithADialogAndNotAttached() throws Exception {
		attributes.put(ProfilerExample.PROGRAM_ARGUMENTS, "app.trace");
		Display display = Display.getDefault();
		StringBuilder dialogs = new StringBuilder();
		// Closes every shell after 500 ms and keeps their titles. The refusal must open its dialog
		// on this thread for the timer to find it.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				dialogs.append(shell.getText());
				shell.close();
			}
		});
		ILaunch launch = ProfilerExample.launch("device", "localhost");
		stage(QDELaunchStage.PRE_LAUNCH, launch, "2.1.0");
		assertEquals(Messages.LaunchValidator_CSProf_error, dialogs.toString());
		// A refused launch leaves the program arguments unchanged, and POST_LAUNCH then schedules
		// no job.
		assertEquals("app.trace", config.getAttribute(ProfilerExample.PROGRAM_ARGUMENTS, ""));

		stage(QDELaunchStage.POST_LAUNCH, launch, "2.1.0");
		assertEquals(0, Job.getJobManager().find(null).length);
	}

	@Test
	public void postLaunchHandsTheEditorAConnectedConnector() throws Exception {
		launch("localhost", "");
		// The connector is already Connected when the editor receives it. Profiling from start is
		// true because the attribute is unset.
		assertEquals("app target-localhost localhost Connected true", Editor.given.poll());

		// nosuchhost.invalid cannot resolve, so the attach error with port 3768 and its reasons
		// are printed, not the timeout message, and no editor is created.
		String printed = launch("nosuchhost.invalid", null);
		assertTrue(printed, printed.contains(String.format(Messages.ProfilerLaunchDelegate_Attach_to_target_error,
				"target-nosuchhost.invalid", 3768)));
		assertTrue(printed, printed.contains(Messages.ProfilerLaunchDelegate_Possible_reasons));
		assertFalse(printed, printed.contains(String.format(Messages.ProfilerLaunchDelegate_timeout, "target-nosuchhost.invalid", 3768)));
		assertNull(Editor.given.poll());
	}

	@Test
	public void profilingCollectsTheSpanTree() throws Exception {
		Editor.connectors.clear();
		// Each line starts with the time, the message code and the detail code as
		// JQDeclarativeTraceData numbers them. For example, 150 1 3 is RangeStart Binding and 500
		// 6 3 is PixmapLoadingStarted, while 310 9 0 has no message type and leaves no span.
		launch("localhost", String.join("\n", "100 1 1", "100 2 1 a.qml", "100 3 1 7 a.qml", "150 1 3", "180 4 3",
				"300 4 1", "# an unknown message type is skipped", "310 9 0", "400 1 0", "450 4 0", "500 6 3 p.png",
				"600 6 4 p.png", "700 6 3 q.png", "750 6 5 no q.png", "800 7 0 10 20", "900 0 0"));
		ProfilerDebugTraceConnector connector = Editor.connectors.poll();
		assertTrue(connector.startProfiling());
		assertEquals(SubscriberStatus.Profiling, connector.getSubscriberStatus());
		assertTrue(connector.stopProfiling());
		awaitStatus(connector, SubscriberStatus.CollectingComplete);
		// Binding, from 150 to 180, nests inside Compiling, from 100 to 300. Each pixmap start and
		// the pixmap line after it form one span, and the frame line at 800 becomes an Invalid
		// span of 30.
		assertEquals("Invalid 0+0 |0| (Compiling 100+200 a.qml|7a.qml| (Binding 150+30 |0|)) (Painting 400+50 |0|)"
				+ " (PixmapLoadingStarted 500+100 |0p.png|) (PixmapLoadingStarted 700+50 |0q.png|no q.png)"
				+ " (Invalid 800+30 |0|)", tree(connector.getSpans()));
	}

	@Test
	public void watchdogEndsCollectingWithoutComplete() throws Exception {
		Map<String, String> args = Map.of("host", "localhost", "port", "3768");
		// The session is never connected, so no socket is opened, and the subscriber's server
		// drops every request.
		ProfilerDebugTraceConnector connector = new ProfilerDebugTraceConnector(
				DeclarativeSessionManager.createDeclarativeSession(args, false));
		DeclarativeProfilerServerSubscriber subscriber = new DeclarativeProfilerServerSubscriber();
		subscriber.serviceActivated(request -> {
		});
		connector.setSubscriberService(subscriber);
		// No Complete record ever arrives, yet within the polling time the status must move from
		// Collecting to CollectingComplete and leave an empty tree.
		assertTrue(connector.stopProfiling());
		assertEquals(SubscriberStatus.Collecting, connector.getSubscriberStatus());
		awaitStatus(connector, SubscriberStatus.CollectingComplete);
		assertTrue(connector.getSpans().getChildren().isEmpty());

		// A listener added on another thread while a message is dispatched.
		subscriber.addDeclarativeEventListener(event -> CompletableFuture
				.runAsync(() -> subscriber.addDeclarativeEventListener(added -> {
				})).join());
		// The 16 zero bytes are one Event record as JQDeclarativeTraceData.build reads it: time 0,
		// message 0, detail 0 and nothing after. The listener waits for an add on another thread,
		// so this call returns only if adding a listener does not wait for the dispatch in
		// progress.
		subscriber.messageReceived(JQUTFString.build("CanvasFrameRate"), ByteBuffer.allocate(16));
	}
}
