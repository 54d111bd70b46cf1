/*
 * Decodes one profiler record from a message buffer into public fields, a message type and a
 * detail type. build reads the common header and maps the detail code through the table of the
 * message's group. It then reads only what that message type carries, and fields that a type does
 * not carry stay null.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One trace record of the profiler service: int64 time (ns), int32 message type, int32 detail
 * type, then what the message type carries.
 */
public class JQDeclarativeTraceData {

	public enum MessageGroup { EventType, RangeType, PixmapEventType, SceneGraphFrameType, OtherType }

	/**
	 * Message types in the order of their codes.
	 */
	public enum MessageType {
		/**
		 * The wire codes are the ordinals, so reordering or inserting a constant changes how every
		 * later code decodes: 0 is Event, 5 Complete and 7 SceneGraphFrame.
		 */
		Event(MessageGroup.EventType),
		RangeStart(MessageGroup.RangeType),
		RangeData(MessageGroup.RangeType),
		RangeLocation(MessageGroup.RangeType),
		RangeEnd(MessageGroup.RangeType),
		Complete(MessageGroup.OtherType),
		PixmapCacheEvent(MessageGroup.PixmapEventType),
		SceneGraphFrame(MessageGroup.SceneGraphFrameType);

		private final MessageGroup group;

		private MessageType(MessageGroup group) {
			this.group = group;
		}

		public MessageGroup getGroup() {
			return group;
		}
	}

	/**
	 * These ordinals are not wire codes; detail codes are mapped through RANGE_DETAILS and
	 * PIXMAP_DETAILS instead.
	 */
	public enum DetailType {
		Invalid,
		Painting, Compiling, Creating, Binding, HandlingSignal,
		PixmapSizeKnown, PixmapReferenceCountChanged, PixmapCacheCountChanged, PixmapLoadingStarted,
		PixmapLoadingFinished, PixmapLoadingError
	}

	/**
	 * Detail types of the range and the pixmap groups, by their codes.
	 */
	private static final DetailType[] RANGE_DETAILS = { DetailType.Painting, DetailType.Compiling,
			DetailType.Creating, DetailType.Binding, DetailType.HandlingSignal };
	private static final DetailType[] PIXMAP_DETAILS = { DetailType.PixmapSizeKnown,
			DetailType.PixmapReferenceCountChanged, DetailType.PixmapCacheCountChanged,
			DetailType.PixmapLoadingStarted, DetailType.PixmapLoadingFinished, DetailType.PixmapLoadingError };

	public JQUInt64 time;
	public JQUTFString detailData;
	public Integer line;
	public JQUInt64[] subtimes;

	private MessageType messageType;
	private DetailType detailType;

	public static JQDeclarativeTraceData build(ByteBuffer buffer) throws IOException {
		JQDeclarativeTraceData data = new JQDeclarativeTraceData();
		data.time = JQUInt64.read(buffer);
		int message_code = buffer.getInt();
		// A code outside 0 to 7 fails the whole record, and the session then logs and skips that
		// message, as the test's type 9 line shows.
		if (message_code < 0 || message_code >= MessageType.values().length) {
			throw new IOException("Unknown trace message type: " + message_code); //$NON-NLS-1$
		}
		data.messageType = MessageType.values()[message_code];
		// Event, Complete and SceneGraphFrame get an empty table, so their detail is always
		// Invalid.
		DetailType[] details = data.messageType.getGroup() == MessageGroup.RangeType ? RANGE_DETAILS
				: data.messageType.getGroup() == MessageGroup.PixmapEventType ? PIXMAP_DETAILS : new DetailType[0];
		int detail_code = buffer.getInt();
		// An unknown detail code is not an error; it becomes Invalid. Examples: message 1 with
		// detail 3 is RangeStart Binding, message 6 with detail 3 is PixmapLoadingStarted, and
		// message 1 with detail 9 is RangeStart Invalid.
		data.detailType = detail_code >= 0 && detail_code < details.length ? details[detail_code] : DetailType.Invalid;
		switch (data.messageType) {
		case RangeData:
		case PixmapCacheEvent:
			data.detailData = JQUTFString.read(buffer);
			break;
		case RangeLocation:
			data.detailData = JQUTFString.read(buffer);
			data.line = buffer.getInt();
			break;
		case SceneGraphFrame:
			int count = buffer.getInt();
			// Each subtime takes 8 bytes, so the count may not exceed the remaining bytes divided
			// by 8; a count of 3 needs 24 bytes left.
			if (count < 0 || count > buffer.remaining() / 8) {
				throw new IOException("Bad subtime count: " + Integer.toUnsignedString(count)); //$NON-NLS-1$
			}
			data.subtimes = new JQUInt64[count];
			for (int i = 0; i < count; i++) {
				data.subtimes[i] = JQUInt64.read(buffer);
			}
			break;
		// Event, RangeStart, RangeEnd and Complete carry nothing after the header.
		default:
			break;
		}
		return data;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public DetailType getDetailType() {
		return detailType;
	}

	@Override
	public String toString() {
		return "JQDeclarativeTraceData[time=" + time + ",message=" + messageType + ",detail=" + detailType //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ",data=" + detailData + ",line=" + line + ",subtimes=" + Arrays.toString(subtimes) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
