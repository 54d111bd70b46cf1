/*
 * Follows the profiler subscriber of a declarative debugging session and builds a tree of timed
 * spans from the trace messages it sends. The connector listens to the session for the profiler
 * module being activated or deactivated, attaches its inner event listener to that subscriber, and
 * reports each status change through PropertyChangeSupport under SUBSCRIBER_STATUS_PROP.
 * startProfiling sends a trace request and moves to Profiling. stopProfiling resets the listener,
 * starts a one-second watchdog, sends the second trace request and moves to Collecting. Collection
 * ends on a Complete message or when a watchdog tick sees no new messages; both set
 * CollectingComplete, which cancels the watchdog. getSpans exposes the root of the span tree.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQCoverage;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.profiler.internal.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProfilerDebugTraceConnector implements PropertyChangeListener {

	private final PropertyChangeSupport pcs;
	
	public static final String SUBSCRIBER_STATUS_PROP = "DeclarativeServerSubscriber";
	/**
	 * Disconnected and Connected come from updateSubscriberStatus, which depends only on whether a
	 * subscriber is attached; Profiling, Collecting and CollectingComplete are set in that order
	 * by startProfiling, stopProfiling and finishDataCollecting.
	 */
	public enum SubscriberStatus { Unknown, Disconnected, Connected, Profiling, Collecting, CollectingComplete }
	
	private SubscriberStatus subscriberStatus = SubscriberStatus.Unknown; 
	private DeclarativeProfilerServerSubscriber subscriberService = null;
	
	/**
	 * Single-thread scheduler that runs only the collection watchdog; dispose shuts it down, and
	 * any later scheduling through stopProfiling would then be rejected by the executor.
	 */
	private final ScheduledExecutorService readDataWatchDog = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> readDataWatchDogServiceHandle = null;
	
	/**
	 * Wall-clock time between entering Profiling and entering Collecting; it stays 0 until
	 * Collecting is reached.
	 */
	private int profilingDurationMs;
	private long profilingStartTimeStamp;
	
	private final ProfilerSubscriberDeclarativeEventListener profilerSubscriberDeclarativeEventListener = new ProfilerSubscriberDeclarativeEventListener();
	private final DeclarativeSessionManager.DeclarativeSession session;
		
	/**
	 * Constructor 
	 * 
	 * @param session
	 */
	public ProfilerDebugTraceConnector(DeclarativeSessionManager.DeclarativeSession session) {
		super();
		this.session = session;
		session.addPropertyChangeListener(this);

		//init the current subscriber status
		subscriberStatus = SubscriberStatus.Unknown;
		// pcs must exist before updateSubscriberStatus, because setSubscriberStatus fires through
		// it; with no subscriber yet the status becomes Disconnected and no listener is registered
		// to hear it.
		pcs = new PropertyChangeSupport(this);
		updateSubscriberStatus();
	}

	public DeclarativeProfilerServerSubscriber getSubscriberService() {
		return subscriberService;
	}

	public void setSubscriberService(DeclarativeProfilerServerSubscriber subscriber_service) {
		// The listener is removed from the previous subscriber only when null is passed, which is
		// what a subscriber_deactivated event does; passing one non-null subscriber after another
		// leaves the listener on both.
		if (subscriber_service != null) {
			subscriber_service.addDeclarativeEventListener(profilerSubscriberDeclarativeEventListener);
		} else if (subscriberService != null) {
			subscriberService.removeDeclarativeEventListener(profilerSubscriberDeclarativeEventListener);
		}
		subscriberService = subscriber_service;
		updateSubscriberStatus();
	}
	
	public int getProfilingDurationMs() {
		return profilingDurationMs;
	}

	/**
	 * Returns the offset in ms of the most recently received trace message
	 * relative to the first one, can be used for progress bar update
	 * 
	 * @return trace message time offset in ms
	 */
	public int getRecentlyReceivedTraceMessageTimeOffsetMs() {
		// Updated with each timed message after the first, so it reads 0 until a second message
		// with a time value arrives.
		return profilerSubscriberDeclarativeEventListener.recentlyReceivedTraceMessageTimeOffsetMs;
	}

	/**
	 * Returns the current status of the profiler subscriber
	 * 
	 * @return subscriber status
	 */
	public SubscriberStatus getSubscriberStatus() {
		return subscriberStatus;
	}

	public void setSubscriberStatus(SubscriberStatus subscriber_status) {
		// Example: entering Profiling at 10000 ms and Collecting at 12500 ms gives a duration of
		// 2500. The start timestamp is set only here, so the duration means something only after
		// Profiling.
		if (subscriber_status == SubscriberStatus.Profiling) {
			profilingStartTimeStamp = System.currentTimeMillis();
			profilingDurationMs = 0;
		} else if (subscriber_status == SubscriberStatus.Collecting) {
			profilingDurationMs = (int) (System.currentTimeMillis() - profilingStartTimeStamp);
		} else if (subscriber_status == SubscriberStatus.CollectingComplete) {
			if (readDataWatchDogServiceHandle != null) {
				// Passing false lets a watchdog tick that is already running finish; when that
				// tick itself calls finishDataCollecting, this cancel stops any further ticks.
				readDataWatchDogServiceHandle.cancel(false);
					readDataWatchDogServiceHandle = null;
			}
		}
		SubscriberStatus ss = this.subscriberStatus;
		this.subscriberStatus = subscriber_status;
		// PropertyChangeSupport skips the event when the old and new values are equal and
		// non-null, so setting the same status twice notifies listeners only once.
		pcs.firePropertyChange(SUBSCRIBER_STATUS_PROP, ss, this.subscriberStatus);
	}

	private void updateSubscriberStatus() {
		// This overwrites any profiling state, so attaching or detaching a subscriber in the
		// middle of a run sets the status back to Connected or Disconnected.
		setSubscriberStatus(subscriberService == null ? SubscriberStatus.Disconnected : SubscriberStatus.Connected);
	}

	/**
	 * Registers the property change support to allow listen to property changes  
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}


	/**
	 * Removes a property change listener
	 * 
	 * @param pcl
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}

	
	/**
	 * A non-static inner class, so it can reach the outer watchdog handle and executor and call
	 * finishDataCollecting when a Complete message arrives.
	 */
	class ProfilerSubscriberDeclarativeEventListener implements IDeclarativeEventListener {

		public ProfilerTraceSpan spansRoot;

		private ProfilerTraceSpan currentRangeTypeSpan;
		private ProfilerTraceSpan currentCascadesPaintSpan;
		private ProfilerTraceSpan currentPixmapEventSpan;
		/**
		 * volatile because the watchdog thread reads this count to detect a stall.
		 */
		private volatile int receivedMessageCount;
		private int receivedSpanCount;
		private long firstReceivedMessageTime;
	 	private int recentlyReceivedTraceMessageTimeOffsetMs;
	 	
	 	
		public ProfilerSubscriberDeclarativeEventListener() {
			clear();
		}

	    /**
	     * Removes all messages received previously
	     */
		private void clear() {
			spansRoot = new ProfilerTraceSpan(JQDeclarativeTraceData.DetailType.Invalid);
			// Starting the range cursor at the root makes the first RangeStart create a direct
			// child of the root.
			currentRangeTypeSpan = spansRoot;
			currentCascadesPaintSpan = null;
			currentPixmapEventSpan = null;		
		}


		@Override
		public void declarativeEventReceived(DeclarativeEvent event) {
			JQDeclarativeTraceData data = (JQDeclarativeTraceData)event.getData();
			processTraceData(data);
		}
		
		private void processTraceData(JQDeclarativeTraceData data) {
			Log.getLogger().finest("+++ " + this + " Trace data: " + data.toString());
			
			JQDeclarativeTraceData.MessageType message_type = data.getMessageType();
			// The first message sets the reference time. Later offsets are (time - first) /
			// 1000000, for example 7250000000 - 5000000000 gives 2250 ms. If the first message has
			// no time, the reference is 0 and the firstReceivedMessageTime > 0 check turns
			// progress off for the whole run.
			if (receivedMessageCount == 0) {
				recentlyReceivedTraceMessageTimeOffsetMs = 0;
				//first message - inits the reference time
				if (data.time != null) {
					firstReceivedMessageTime = data.time.longValue();
				} else {
					Log.getLogger().warning("Initial trace message has no time information, can't generate trace collection progress info.");
					firstReceivedMessageTime = 0;
				}
			} else if (firstReceivedMessageTime > 0 && data.time != null) {
				long offset_ns = data.time.longValue() - firstReceivedMessageTime;
				recentlyReceivedTraceMessageTimeOffsetMs = (int) (offset_ns / 1000000); 
			}
			
			// The count is incremented only after the first-message check, so that check sees 0
			// exactly once per collection.
			receivedMessageCount ++;
			JQDeclarativeTraceData.DetailType data_type = data.getDetailType();

			switch (message_type.getGroup()) {
			case EventType: {
				Log.getLogger().fine("event: " + data);
				break;
			}
			case RangeType: {
				//TODO: fix, here is an ugly workaround for CascadesPainting spans
	            if (data_type == JQDeclarativeTraceData.DetailType.Painting) {
	                switch (message_type) {
	                case RangeStart: {
	                	if (data_type == JQDeclarativeTraceData.DetailType.Painting) {
	                		if (currentRangeTypeSpan.getParent() != null) {
	                			Log.getLogger().warning("FramePainting span started on level > 1");
	                		}
	                	}
                		currentCascadesPaintSpan = new ProfilerTraceSpan(data_type, spansRoot);
	                    currentCascadesPaintSpan.setStartTimeNs(data.time.longValue());
	                    break;
	                }
	                case RangeData: {
	                    if (data.detailData != null) {
	                        String span_data = data.detailData.toString();
	                        if (currentCascadesPaintSpan != null) {
	                            currentCascadesPaintSpan.setDetailData(data_type, span_data);
	                        } else if (receivedMessageCount == 1) {
	                            Log.getLogger().fine("Info span received, data: " + span_data);
	                        }
	                    }
	                    break;
	                }
	                case RangeLocation :
	                    if (data.detailData != null && currentCascadesPaintSpan != null) {
	                        currentCascadesPaintSpan.setLocation(data_type, data.line.intValue(), data.detailData.toString());
	                    }
	                    break;
	                case RangeEnd: {
	                	if (currentCascadesPaintSpan != null) {
		                    receivedSpanCount++;
		                    // Unlike generic ranges, a zero painting duration is stored unchanged.
		                    long span_duration = data.time.longValue() - currentCascadesPaintSpan.getStartTimeNs();
		                    currentCascadesPaintSpan.setDurationNs(data_type, span_duration);

		                    Log.getLogger().finer("ProfilerTraceSpan: " + currentRangeTypeSpan);
		                    currentCascadesPaintSpan = null;
	                	}
	                   break;
	                }
	                default:
	                    Log.getLogger().severe("Unknown message type: " + message_type);                
	                }    
	                // This break keeps Painting messages out of the generic range handling below.
	                break;
	            }
				// Generic ranges form a stack: RangeStart makes a child of the cursor and moves
				// down to it, and RangeEnd closes the cursor and moves up to its parent. For Start
				// A, Start B, End, End the cursor goes root, A, B, A, root.
				switch (message_type) {
				case RangeStart: {
					currentRangeTypeSpan = new ProfilerTraceSpan(data_type, currentRangeTypeSpan);
					currentRangeTypeSpan.setStartTimeNs(data.time.longValue());
					Log.getLogger().finer(">>> RangeStart, creating span: " + currentRangeTypeSpan);
					break;
				}
				case RangeData : 
					if (data.detailData != null) {
						String span_data = data.detailData.toString();
						if (currentRangeTypeSpan != null) {
							currentRangeTypeSpan.setDetailData(data_type, span_data);
						}
					}
					break;
				case RangeLocation :
					if (data.detailData != null && currentRangeTypeSpan != null) {
						currentRangeTypeSpan.setLocation(data_type, data.line.intValue(), data.detailData.toString());
					}
					break;
				case RangeEnd: {
					if (currentRangeTypeSpan != null) {
						receivedSpanCount++;
						long span_duration = data.time.longValue() - currentRangeTypeSpan.getStartTimeNs();
						if (span_duration == 0) {
							// A zero-length span is given 1000 ns, so every closed generic range
							// has a nonzero duration.
							span_duration = 1000;
						}
						currentRangeTypeSpan.setDurationNs(data_type, span_duration);
						
						Log.getLogger().finer("<<< RangeEnd, finishing span: " + currentRangeTypeSpan);

						currentRangeTypeSpan = currentRangeTypeSpan.getParent();
						// An unmatched RangeEnd at root level closes the root itself; the root has
						// no parent, so the cursor is reset to the root after the warning.
						if (currentRangeTypeSpan == null) {
						    //FIXME: remove this fallback when initial span not closed
					        Log.getLogger().warning("ProfilerTraceSpan: span nesting error");							
						    currentRangeTypeSpan = spansRoot;
						}
					} else {
    				    Log.getLogger().warning("Span nesting error - RangeEnd without RangeStart");							
					}
					break;
				}
				default:
					Log.getLogger().severe("Unknown message type: " + message_type);
				}
				break;
			}
			case PixmapEventType:
				switch (data_type) {
				case PixmapLoadingStarted: {
				    if (currentPixmapEventSpan != null) {
				        Log.getLogger().warning("Overlapping PixmapEvent received: " + data);				        
				    }
					// Only one pixmap load is tracked at a time: a new start replaces any open
					// one, which is then discarded. The span is created without a parent and is
					// attached to the root only when it finishes or fails.
					currentPixmapEventSpan = new ProfilerTraceSpan(data_type, null);
					currentPixmapEventSpan.setStartTimeNs(data.time.longValue());
					currentPixmapEventSpan.setLocationData(data.detailData.toString());		            
					break;
				}
				case PixmapLoadingFinished :
				case PixmapLoadingError: {
				    if (currentPixmapEventSpan == null) {
	                    Log.getLogger().warning("PixmapLoadingFinished received for not started span: " + data);				        
				    } else {
    					// Both finish and error close the span the same way; only an error also
    					// records the detail text as the error string.
    					long span_duration = data.time.longValue() - currentPixmapEventSpan.getStartTimeNs();
    					currentPixmapEventSpan.setDurationNs(data_type, span_duration);
    					if (data_type == JQDeclarativeTraceData.DetailType.PixmapLoadingError) {
    						currentPixmapEventSpan.setErrorString(data.detailData.toString());
    					}
    					currentPixmapEventSpan.setParent(spansRoot);
    					Log.getLogger().finer("ProfilerTraceSpan: " + currentPixmapEventSpan);
    					currentPixmapEventSpan = null;
				    }
					break;
				}
				case PixmapSizeKnown:
				// These pixmap notifications carry no span boundaries and are ignored without
				// logging.
				case PixmapReferenceCountChanged:
				case PixmapCacheCountChanged:
					break;
				default:
					Log.getLogger().warning("ignoring unexpected message " + data.toString());
					break;
				}
				break;
			case SceneGraphFrameType: {
				// A scene-graph frame becomes a single root-level span with start time and
				// subtimes and no duration; the local variable is not kept after this.
				ProfilerTraceSpan span = new ProfilerTraceSpan(data_type, spansRoot);
				span.setStartTimeNs(data.time.longValue());
				span.setSubtimesNs(data.subtimes);
				break;
			}
			case OtherType:
				if (message_type == JQDeclarativeTraceData.MessageType.Complete) {
					Log.getLogger().fine("Span collecting complete. Got span cnt: " + receivedSpanCount);
					// Complete ends collection at once, ahead of the watchdog timeout.
					finishDataCollecting();
				} else {
					Log.getLogger().warning("ignoring message " + data.toString());
				}
				break;
			default:
				Log.getLogger().warning("ignoring message " + data.toString());
			}
		}
		
		/**
		 * Called by stopProfiling before the stop request is sent, so every reply lands in a fresh
		 * tree with zeroed counters. The reference time and progress offset are not cleared here;
		 * the next first message resets them.
		 */
		public void initDataColecting() {
			clear();
			receivedSpanCount = 0;
			receivedMessageCount = 0;
            
            if (readDataWatchDogServiceHandle != null)
                readDataWatchDogServiceHandle.cancel(false);
            readDataWatchDogServiceHandle = readDataWatchDog.scheduleAtFixedRate(new Runnable() {
                
                public int prevMessageCnt = 0;

                @Override
                public void run() {
                    // Ticks run 1 s apart, starting after 1 s. Because prevMessageCnt starts at 0,
                    // collection ends after the first second if no message has arrived, and later
                    // ends after any second with no new messages.
                    if (receivedMessageCount == prevMessageCnt) {
                        //we got no data in last second
                        Log.getLogger().warning("Spans collecting timeout");
                        finishDataCollecting();
                    } else {
                        prevMessageCnt = receivedMessageCount;
                    }
                }}, 1, 1, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Begins profiling.
	 * 
	 * @return true if request sent
	 * @throws IOException if something wrong with connection
	 */
	public boolean startProfiling() throws IOException {
		DeclarativeProfilerServerSubscriber subscr = getSubscriberService();
		if (subscr != null) {
			// Start and stop send the same CMD_TRACE command and differ only in the
			// JQCoverage.build argument.
			DeclarativeRequest msg = new DeclarativeRequest(DeclarativeProfilerServerSubscriber.CMD_TRACE, JQCoverage.build(true));
			if (subscr.getServer() != null) {
				// If sendMessage throws, the exception propagates before the status changes, so
				// the status stays as it was.
				subscr.getServer().sendMessage(msg);
				setSubscriberStatus(SubscriberStatus.Profiling);
				return true;
			}
		} else {
			Log.getLogger().severe("!!!!! subscriber is NULL");
		}
		return false;
	}

	/**
     * Ends profiling.
     * 
     * @return true if request sent
	 * @throws IOException if something wrong with connection
     */
	public boolean stopProfiling() throws IOException {
		DeclarativeProfilerServerSubscriber subscr = getSubscriberService();
		if (subscr != null) {
			DeclarativeRequest msg = new DeclarativeRequest(DeclarativeProfilerServerSubscriber.CMD_TRACE, JQCoverage.build(false));
			if (subscr.getServer() != null) {
				// Resetting and arming the watchdog before sending keeps early replies from being
				// counted toward, or mixed into, the previous run.
				profilerSubscriberDeclarativeEventListener.initDataColecting();
				subscr.getServer().sendMessage(msg);
				setSubscriberStatus(SubscriberStatus.Collecting);
				return true;
			}
		}
		return false;
	}
	
	public void finishDataCollecting() {
		setSubscriberStatus(SubscriberStatus.CollectingComplete);	
	}
	
	/**
	 * Returns all collected spans (divided to hierarchy of spans)
	 * 
	 * @return All spans
	 */
	public ProfilerTraceSpan getSpans() {
		return profilerSubscriberDeclarativeEventListener.spansRoot;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("connected".equals(evt.getPropertyName())) {
			//no action
		} else if ("disconnected".equals(evt.getPropertyName())) {
			// Only the session listener is removed here; the subscriber and its event listener are
			// left as they are.
			session.removePropertyChangeListener(this);
		} else if ("subscriber_activated".equals(evt.getPropertyName())) {
			Log.getLogger().fine("PROP_SERVICE_ACTIVATED - old: " + evt.getOldValue() + " new: " + evt.getNewValue());
			// The module name is expected to be a non-null String; a null value would throw
			// NullPointerException in the equals call below.
			String module_name = (String) evt.getNewValue();
			if (module_name.equals(JQDeclarativeServerModules.PROFILER_MODULE.toString())) {
				IDeclarativeServerSubscriber iservice = session.getSubscriberService(module_name);
				setSubscriberService((DeclarativeProfilerServerSubscriber) iservice);
			}
		} else if ("subscriber_deactivated".equals(evt.getPropertyName())) {
			// On deactivation the module name comes from the old value, not the new one.
			String module_name = (String) evt.getOldValue();
			if (module_name.equals(JQDeclarativeServerModules.PROFILER_MODULE.toString())) {
				setSubscriberService(null);
			}
			
		}
	}
	
	public void dispose() {
	    if (session != null) {
	        session.removePropertyChangeListener(this);
	    }
	    // Shutting down the scheduler stops watchdog ticks; the event listener stays registered on
	    // the subscriber, and dispose should come after any stopProfiling call, since that method
	    // schedules on this executor.
	    readDataWatchDog.shutdown();
	}
}
