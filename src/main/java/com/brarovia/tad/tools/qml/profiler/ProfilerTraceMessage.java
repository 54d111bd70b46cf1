package com.brarovia.tad.tools.qml.profiler;

/**
 * Base of what the profiler builds from trace messages.
 */
public class ProfilerTraceMessage {
}
