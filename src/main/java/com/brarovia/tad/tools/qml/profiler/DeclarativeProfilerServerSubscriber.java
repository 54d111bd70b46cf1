/*
 * Receives trace messages for the profiling service: messageReceived decodes each buffer into
 * JQDeclarativeTraceData, wraps it in a DeclarativeEvent tagged with a command built from the
 * module name, hands it to every registered listener, then returns it. serviceActivated sets the
 * server reference and serviceDeactivated clears it, so getServer yields null outside that window.
 * Listener registration and the snapshot taken before notification share this object's monitor.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.profiler.internal.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ListIterator;

public class DeclarativeProfilerServerSubscriber implements IDeclarativeServerSubscriber {
    public static final JQCommand CMD_TRACE = JQCommand.build(JQUTFString.build("CanvasFrameRate"), null);

    private IDeclarativeServer server;
    private ArrayList<IDeclarativeEventListener> messageReceivedListeners = new ArrayList<IDeclarativeEventListener>();

    @Override
    public void serviceActivated(IDeclarativeServer s) {
        server = s;
        Log.getLogger().info("Profiling service activated");
    }

    @Override
    public void serviceDeactivated() {
        server = null;
    }

    @Override
    public DeclarativePacket messageReceived(JQUTFString assignedModule, ByteBuffer buffer) throws IOException {
        JQDeclarativeTraceData trace_data = JQDeclarativeTraceData.build(buffer);
        DeclarativeEvent ret = new DeclarativeEvent(JQCommand.build(assignedModule), trace_data);
        fireDeclarativeEventReceived(ret);
        return ret;
    }

    public IDeclarativeServer getServer() {
        return server;
    }

    /**
     * Null is ignored, and the same listener can be added more than once; it is then notified once
     * per registration.
     */
    public synchronized void addDeclarativeEventListener(IDeclarativeEventListener listener) {
        if (listener == null) return;
        messageReceivedListeners.add(listener);
    }

    /**
     * Matches by identity, not equals, and removes only the first registration, so a listener
     * added twice needs two removals.
     */
    public synchronized void removeDeclarativeEventListener(IDeclarativeEventListener listener) {
        if (listener == null) return;
        final ListIterator<IDeclarativeEventListener> it = messageReceivedListeners.listIterator();
        while (it.hasNext()) {
            IDeclarativeEventListener il = it.next();
            if (il == listener) {
                it.remove();
                break;
            }
        }
    }

    private void fireDeclarativeEventReceived(DeclarativeEvent event) {
        ArrayList<IDeclarativeEventListener> listeners;
        // The list is copied under the lock and notified outside it. A listener can then add or
        // remove listeners during its callback without disturbing this loop, and the monitor stays
        // free while callbacks run.
        synchronized (this) {
            listeners = new ArrayList<IDeclarativeEventListener>(messageReceivedListeners);
        }
        for (IDeclarativeEventListener il : listeners)
            il.declarativeEventReceived(event);
    }
}
