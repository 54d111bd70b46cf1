/*
 * Contract for opening a profiler editor bound to a trace connector and launch details.
 */
package com.brarovia.tad.tools.qml.profiler;

public interface IProfilerEditorExtension {
    public void createEditor(String project_name, String target_name, String target_hostname, ProfilerDebugTraceConnector connector, int launch_no, boolean profile_from_start);
}
