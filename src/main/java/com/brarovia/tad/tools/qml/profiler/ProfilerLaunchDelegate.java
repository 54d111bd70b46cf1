/*
 * Hooks profiling into a launch in two stages. Before launch it validates the launch and rewrites
 * the program arguments to carry a -qmljsdebugger=port: argument with the configured debug port,
 * optionally with a blocking postfix. After launch it starts a background job that opens a
 * declarative session to that port on the target and waits about a minute for the trace subscriber
 * to connect. It then opens a profiler editor through the first declared editor extension. The
 * invalidLaunch flag set at PRE_LAUNCH gates the later stages, and a static counter numbers the
 * editors opened.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.qnx.tools.ide.debug.core.ILaunchWithTarget;
import com.qnx.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.qnx.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.qnx.tools.ide.target.core.ITargetConfiguration;
import com.qnx.tools.ide.target.core.ITargetConnection;
import com.qnx.tools.ide.target.core.TargetCorePlugin;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;
import com.brarovia.tad.tools.qml.profiler.internal.LaunchValidator;
import com.brarovia.tad.tools.qml.profiler.internal.Log;
import com.brarovia.tad.tools.qml.profiler.internal.Messages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public class ProfilerLaunchDelegate implements IQDELaunchToolDelegate {

    /**
     * Launch attribute read by isProfileFromStart; when true, which is the default, the debugger
     * argument gets the blocking postfix and the editor is told profiling runs from start.
     */
    public static final String PROFILE_FROM_START_ATTRIBUTE = "com.brarovia.tad.tools.qml.profiler.profileFromStart";
    public static final boolean PROFILE_FROM_START_DEFAULT = true;

    private static final String CSPROFILING_ENABLE_CMD_ARG = "-qmljsdebugger=port:"; //$NON-NLS-1$
    private static final String BLOCKING_CONNECTION_POSTFIX = ",block"; //$NON-NLS-1$

    /**
     * session and connector are written by the attach job's thread and replaced on each
     * POST_LAUNCH handled by this delegate.
     */
    private DeclarativeSessionManager.DeclarativeSession session = null;
    private ProfilerDebugTraceConnector connector;
    /**
     * Set at PRE_LAUNCH and kept for the remaining stages, which return early while it is true.
     */
    private boolean invalidLaunch = false;
    private Job attachToProcessJob;

    /**
     * Shared by every delegate instance; getLaunchNumber resets it to 0 whenever no profiler
     * editor is open.
     */
    private static int launchNo = 0;

    @Override
    public boolean needsRuntime() {
        return false;
    }

    private boolean isProfileFromStart(ILaunchConfigurationWorkingCopy config) throws CoreException {
        return config.getAttribute(PROFILE_FROM_START_ATTRIBUTE, PROFILE_FROM_START_DEFAULT);
    }

    /**
     * Example with the debug port preference at 5000 and profile_from_start true: "app
     * -qmljsdebugger=port:1234" loses the old token to give "app ", then gains "
     * -qmljsdebugger=port:5000,block", giving "app  -qmljsdebugger=port:5000,block". An empty
     * argument string ends up as a space followed by the new token.
     */
    private void adjustProgramArguments(ILaunchConfigurationWorkingCopy config, boolean profile_from_start) throws CoreException {
        String cmd_line_arg_str = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", ""); //$NON-NLS-1$
        Log.getLogger().fine("cmdline: " + cmd_line_arg_str);

        final int port = QmlJsDebugPlugin.getCorePreferenceStore().getInt(QmlJsDebugPlugin.DEBUG_PORT);
        // Splitting on whitespace finds each earlier debugger token, so relaunching the same
        // configuration replaces the argument instead of piling up copies.
        final String[] cmd_line_args = cmd_line_arg_str.split("\\s+"); //$NON-NLS-1$
        for (String arg : cmd_line_args) {
            if (arg.startsWith(CSPROFILING_ENABLE_CMD_ARG)) {
                cmd_line_arg_str = cmd_line_arg_str.replace(arg, ""); //$NON-NLS-1$
            }
        }
        String csprof_arg = CSPROFILING_ENABLE_CMD_ARG + port;

        if (profile_from_start) {
            csprof_arg += BLOCKING_CONNECTION_POSTFIX;
        }
        cmd_line_arg_str += " " + csprof_arg; //$NON-NLS-1$

        Log.getLogger().fine("NEW cmdline: " + cmd_line_arg_str); //$NON-NLS-1$
        config.setAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", cmd_line_arg_str); //$NON-NLS-1$
    }

    /**
     * Falls back to the target name itself when no connection has that name, when the connection
     * has no configuration, or, through the attribute default, when the hostname attribute is
     * absent.
     */
    private String resolveTargedNameToHostname(String targetName) {
        final ITargetConnection currentTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry()
                .getConnectionByName(targetName);
        if (currentTargetConnection == null) {
            return targetName;
        }

        final ITargetConfiguration targetConfig = currentTargetConnection.getTargetConfiguration();
        if (targetConfig != null) {
            return targetConfig.getAttribute("com.qnx.tools.ide.target.qconnhostname", targetName); //$NON-NLS-1$
        }
        return targetName;
    }

    private void runAttachJob(ILaunch launch, IProject project, final boolean profileFromStart) throws CoreException {

        // The cast requires the launch to carry a target connection. The port comes from the same
        // preference used when the arguments were rewritten, so the job connects to the port
        // written into the command line.
        final ILaunchWithTarget launchWT = (ILaunchWithTarget) launch;
        final ITargetConnection target = launchWT.getTargetConnection();

        final String targetName = target.getName();
        final int targetPort = QmlJsDebugPlugin.getCorePreferenceStore().getInt(QmlJsDebugPlugin.DEBUG_PORT);
        final String targetHostname = resolveTargedNameToHostname(targetName);

        // we do the attach in a background job
        class AttachToProcessJob extends Job
        {

            public AttachToProcessJob(String name) {
                super(name);
                // Marks the job as user-initiated for the Eclipse progress UI.
                setUser(true);
            }

            /**
             * Appends one error line and three info lines of possible causes; both the
             * attach-failure report and the timeout report use it.
             */
            private void addPossibleReasons(MultiStatus status) {
                status.add(new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_Possible_reasons)); //$NON-NLS-1$
                status.add(new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate__reason_port_already_in_use)); //$NON-NLS-1$
                status.add(new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate__reason_no_csprof_suport_compiled)); //$NON-NLS-1$
                status.add(new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_For_more_info_see)); //$NON-NLS-1$

            }

            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                Log.getLogger().fine("connecting to: " + targetName + ":" + targetPort + " ... "); //$NON-NLS-1$
                try {
                    Log.getLogger().fine("attach:"); //$NON-NLS-1$
                    // The total of 60000 work units matches the polling loop below, which reports
                    // 100 units per 100 ms sleep.
                    monitor.beginTask(String.format(Messages.ProfilerLaunchDelegate_connecting_to, targetName, targetPort), 60000);

                    try {
                        session = attach(targetHostname, targetPort);
                    } catch (IOException e) {
                        Log.getLogger().fine("attach error: " + e); //$NON-NLS-1$
                        // An IOException leaves session null, which skips the whole
                        // connect-and-wait block; the job still ends with OK status after showing
                        // the error.
                        session = null;
                        MultiStatus status = new MultiStatus("com.brarovia.tad.tools.qml.profiler", IStatus.INFO, String.format(Messages.ProfilerLaunchDelegate_Attach_to_target_error, targetName, targetPort), e); //$NON-NLS-1$
                        addPossibleReasons(status);
                        StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                    }

                    if (session != null) {
                        // The connector wraps the session before connect() is called; its
                        // subscriber status is what the loop below polls.
                        connector = new ProfilerDebugTraceConnector(session);
                        session.connect();

                        // Polls every 100 ms for at most 600 rounds, about a minute. Cancellation
                        // returns CANCEL_STATUS at once, without the timeout report.
                        for (int i = 0; i < 60000; i += 100) {
                            if (connector.getSubscriberStatus() == ProfilerDebugTraceConnector.SubscriberStatus.Connected)
                                break;

                            if (monitor.isCanceled())
                                return Status.CANCEL_STATUS;

                            Thread.sleep(100);
                            monitor.worked(100);
                        }
                        // Checked again because the loop can also end by running out of rounds;
                        // only a Connected status opens the editor, and any other status produces
                        // the timeout report.
                        if (connector.getSubscriberStatus() == ProfilerDebugTraceConnector.SubscriberStatus.Connected) {
                            // loadEditorExtension throws IllegalStateException when no suitable
                            // editor is declared; that exception is not among those caught below,
                            // so it propagates out of run.
                            IProfilerEditorExtension extension = loadEditorExtension();
                            extension.createEditor(project.getName(), targetName, targetHostname, connector, getLaunchNumber(), profileFromStart);
                        } else {
                            MultiStatus status = new MultiStatus("com.brarovia.tad.tools.qml.profiler", IStatus.INFO, String.format(Messages.ProfilerLaunchDelegate_timeout, targetName, targetPort), null); //$NON-NLS-1$
                            addPossibleReasons(status);
                            StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                        }
                    }

                } catch (InterruptedException e) {
                    final IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", Messages.ProfilerLaunchDelegate_Thread_error, e); //$NON-NLS-1$
                    StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                } catch (CoreException e) {
                    return e.getStatus();
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        }

        attachToProcessJob = new AttachToProcessJob(String.format(Messages.ProfilerLaunchDelegate_connecting_to, targetName, targetPort));
        attachToProcessJob.schedule();
    }

    @Override
    public void stageAction(QDELaunchStage stage, ILaunch launch, ILaunchConfigurationWorkingCopy config, QDELaunchInformation info, IProgressMonitor progress) throws CoreException {

        Log.getLogger().fine("STAGE: " + stage); //$NON-NLS-1$

        // Each PRE_LAUNCH clears the flag first, so a rejection on an earlier launch does not
        // block a later valid one.
        if (stage == QDELaunchStage.PRE_LAUNCH) {
            invalidLaunch = false;
            // A disabled profiler or a failed validation marks the launch invalid, which skips
            // argument rewriting now and the attach job at POST_LAUNCH.
            if (!Activator.CSPROFILER_ENABLE) {
                invalidLaunch = true;
                return;
            }

            if (!LaunchValidator.validateLaunch(launch, config, info)) {
                invalidLaunch = true;
                return;
            }
        }

        if (invalidLaunch) {
            return;
        }

        switch (stage) {
            case PRE_LAUNCH:
                Log.getLogger().fine("============= PRE_LAUNCH ================="); //$NON-NLS-1$
                boolean profile_from_start = isProfileFromStart(config);
                adjustProgramArguments(config, profile_from_start);
                break;

            case POST_LAUNCH:
                Log.getLogger().fine("============= POST_LAUNCH ================="); //$NON-NLS-1$
                // The project and the profile-from-start setting are captured here and carried
                // through the job to createEditor.
                runAttachJob(launch, info.getProject(), isProfileFromStart(config));
                break;

            default:
                break;
        }

    }

    /**
     * Only the first configuration element of the extension point is used, and it must be named
     * editor; its class attribute is instantiated as the extension.
     */
    private IProfilerEditorExtension loadEditorExtension() throws CoreException {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.brarovia.tad.tools.qml.profiler.editor"); //$NON-NLS-1$
        if (elements.length == 0) {
            throw new IllegalStateException("No editor declaration is available"); //$NON-NLS-1$
        }
        IConfigurationElement element = elements[0];
        if ("editor".equals(element.getName())) { //$NON-NLS-1$
            return (IProfilerEditorExtension) element.createExecutableExtension("class"); //$NON-NLS-1$
        } else {
            throw new IllegalStateException("Missing editor element"); //$NON-NLS-1$
        }
    }

    /**
     * The session is requested with the host, the port as text and launch_type set to profiler.
     */
    private DeclarativeSessionManager.DeclarativeSession attach(String host, int port) throws IOException {

        Map<String, String> argmap = new HashMap<String, String>();
        argmap.put("host", host); //$NON-NLS-1$
        argmap.put("port", String.valueOf(port)); //$NON-NLS-1$
        argmap.put("launch_type", "profiler"); //$NON-NLS-1$ //$NON-NLS-2$

        return DeclarativeSessionManager.createDeclarativeSession(argmap, false);
    }

    /**
     * Prints each launch attribute to standard output, one key -> value pair per line, and prints
     * the stack trace if the attributes cannot be read.
     */
    void dumpConfig(ILaunchConfigurationWorkingCopy config) {
        try {
            @SuppressWarnings("rawtypes")
            final Map m = config.getAttributes();
            System.out.println("CONFIG: " + m + " type: " + m.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$

            @SuppressWarnings("rawtypes")
            final Set s = m.entrySet();

            @SuppressWarnings("rawtypes")
            Iterator it = s.iterator();

            while (it.hasNext()) {
                @SuppressWarnings("rawtypes")
                Map.Entry pairs = (Map.Entry) it.next();
                System.out.println(pairs.getKey() + " -> " + pairs.getValue()); //$NON-NLS-1$
            }

        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts open editors, across all windows and pages, whose input class is the profiler editor
     * input. Example: with none open it returns 0 and the counter becomes 1; a second launch while
     * that editor is open returns 1; once all are closed the next launch starts again at 0.
     */
    private int getLaunchNumber() {

        int numOfEditors = 0;

        for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : workbenchWindow.getPages()) {

                for (IEditorReference editor : page.getEditorReferences()) {
                    try {
                        String editorClassName = editor.getEditorInput().getClass().getName();
                        if (editorClassName.equals("com.brarovia.tad.tools.qml.profiler.ui.internal.editor.ProfilerEditorInput")) { //$NON-NLS-1$
                            numOfEditors++;
                        }
                    } catch (PartInitException e) {
                        // editor input not available; skip this editor
                    }
                }
            }
        }

        if (numOfEditors == 0) {
            launchNo = 0;
        }

        return launchNo++;
    }

}
