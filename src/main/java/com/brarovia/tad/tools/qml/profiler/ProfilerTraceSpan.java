/*
 * Models one timed span of a profiler trace as a node in a tree. Times are in nanoseconds, and the
 * end time is start plus duration; setSubtimesNs also sets the duration to the sum of its parts.
 * Links change only through setParent, whose private addChild and removeChild keep parent and
 * children in step. The protected typed setters compare the caller's detail type with the span's
 * own and log a mismatch only when warnings are enabled.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfilerTraceSpan extends ProfilerTraceMessage {

    /**
     * False here, so checkType never logs; the typed setters store their values whatever type is
     * passed.
     */
    private static boolean ENABLE_CHECKTYPE_WARNINGS = false;

    private DetailType detailType = DetailType.Invalid;
    private long startTimeNs;
    private long durationNs;
    private long[] subtimesNs;
    private String detailData = ""; //$NON-NLS-1$
    private String errorString = ""; //$NON-NLS-1$

    private int locationLine;
    private String locationData = ""; //$NON-NLS-1$

    /**
     * Created on the first addChild and null until then; getChildren and dump treat null as no
     * children.
     */
    private List<ProfilerTraceSpan> children;
    private ProfilerTraceSpan parent;

    /**
     * Shared immutable list returned for spans without children, so callers never receive null.
     */
    private static List<ProfilerTraceSpan> EMPTY_CHILDREN = Collections.unmodifiableList(new ArrayList<ProfilerTraceSpan>());

    public ProfilerTraceSpan(DetailType type) {
        super();
        this.detailType = type;
    }

    public ProfilerTraceSpan(DetailType detail_type, ProfilerTraceSpan parent) {
        super();
        this.detailType = detail_type;
        setParent(parent);
    }

    public ProfilerTraceSpan getParent() {
        return parent;
    }

    /**
     * Passing the current parent removes and re-adds the span, which moves it to the end of the
     * parent's child list; passing null just detaches it.
     */
    public void setParent(ProfilerTraceSpan new_parent) {

        if (parent != null) {
            parent.removeChild(this);
        }
        if (new_parent != null) {
            new_parent.addChild(this);
        }
    }

    private void addChild(ProfilerTraceSpan child) {
        if (children == null) {
            children = new ArrayList<ProfilerTraceSpan>();
        }
        children.add(child);
        child.parent = this;
    }

    private void removeChild(ProfilerTraceSpan child) {
        if (children != null) {
            if (children.remove(child)) {
                child.parent = null;
            }
        }
    }

    private void checkType(DetailType type) {
        if (type != this.detailType) {
            if (ENABLE_CHECKTYPE_WARNINGS) {
                Log.getLogger().warning("span type nesting error: " + type + " -> " + this.detailType);
            }
        }
    }

    public DetailType getDetailType() {
        return detailType;
    }

    public long getStartTimeNs() {
        return startTimeNs;
    }

    public void setStartTimeNs(long startTimeNs) {
        this.startTimeNs = startTimeNs;
    }

    public long getEndTimeNs() {
        return getStartTimeNs() + getDurationNs();
    }

    public void setDurationNs(long durationNs) {
        this.durationNs = durationNs;
    }

    public long getDurationNs() {
        return durationNs;
    }

    protected void setDurationNs(DetailType type, long durationNs) {
        checkType(type);
        this.durationNs = durationNs;
    }

    /**
     * Returns the stored array itself, or null if setSubtimesNs has not been called.
     */
    public long[] getSubtimesNs() {
        return subtimesNs;
    }

    /**
     * Example: subtimes 10, 20 and 30 give subtimesNs [10, 20, 30] and a duration of 60; an empty
     * array gives a duration of 0.
     */
    public void setSubtimesNs(JQUInt64[] subtimes) {
        subtimesNs = new long[subtimes.length];
        long sum_t = 0;
        for (int i = 0; i < subtimes.length; i++) {
            long t = subtimes[i].longValue();
            subtimesNs[i] = t;
            sum_t += t;
        }
        setDurationNs(sum_t);
    }

    public String getDetailData() {
        return detailData;
    }

    public void setDetailData(String detailData) {
        this.detailData = detailData;
    }

    protected void setDetailData(DetailType type, String detailData) {
        checkType(type);
        this.detailData = detailData;
    }

    public int getLocationLine() {
        return locationLine;
    }

    /**
     * The returned view reflects later changes to the children but cannot be modified through it.
     */
    public List<ProfilerTraceSpan> getChildren() {
        return children == null ? EMPTY_CHILDREN : Collections.unmodifiableList(children);
    }

    public void setLocationLine(int locationLine) {
        this.locationLine = locationLine;
    }

    public String getLocationData() {
        return locationData;
    }

    public void setLocationData(String locationData) {
        this.locationData = locationData;
    }

    protected void setLocation(DetailType type, int locationLine, String locationData) {
        checkType(type);
        this.locationLine = locationLine;
        this.locationData = locationData;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        String ret = "ProfilerTraceSpan["; //$NON-NLS-1$
        ret += "DetailType=" + detailType.name(); //$NON-NLS-1$
        ret += ",Start=" + startTimeNs; //$NON-NLS-1$
        ret += ",Duration=" + durationNs; //$NON-NLS-1$
        ret += ",End=" + (startTimeNs + durationNs); //$NON-NLS-1$
        ret += ",LocationLine=" + locationLine; //$NON-NLS-1$
        ret += ",LocationData=" + locationData; //$NON-NLS-1$
        ret += ",Data=" + detailData; //$NON-NLS-1$
        ret += ",Error=" + errorString; //$NON-NLS-1$
        ret += "]"; //$NON-NLS-1$
        return ret;
    }

    /**
     * Prints this span and then each descendant depth-first to standard error, adding two spaces
     * of indent per level.
     */
    public void dump(String indent) {
        System.err.println(indent + this);

        if (children != null) {
            for (ProfilerTraceSpan child : children) {
                child.dump(indent + "  "); //$NON-NLS-1$
            }
        }
    }

}
