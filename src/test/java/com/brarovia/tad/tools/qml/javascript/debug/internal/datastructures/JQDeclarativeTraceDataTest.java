/*
 * Checks JQDeclarativeTraceData.build by writing records in big-endian with DataOutputStream and
 * decoding them from a ByteBuffer. Each record is a long time, an int message type and an int
 * detail type, then a payload that depends on the message type. One test walks message types 0 to
 * 7; the other expects IOException for unknown types and truncated payloads.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class JQDeclarativeTraceDataTest {

	/**
	 * record resets this buffer and later writes through out append the payload, so decode always
	 * sees just the latest record.
	 */
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bytes);

	private DataOutputStream record(long time, int message, int detail) throws IOException {
		bytes.reset();
		out.writeLong(time);
		out.writeInt(message);
		out.writeInt(detail);
		return out;
	}

	private JQDeclarativeTraceData decode() throws IOException {
		return JQDeclarativeTraceData.build(ByteBuffer.wrap(bytes.toByteArray()));
	}

	private static void assertRecord(String expected, JQDeclarativeTraceData data) {
		assertEquals(expected, data.time.longValue() + " " + data.getMessageType() + " " + data.getDetailType() + " "
				+ data.detailData + " " + data.line);
	}

	@Test
	public void decodesEachMessageType() throws IOException {
		// Event, RangeEnd, Complete and SceneGraphFrame report Invalid whatever detail number is
		// sent.
		record(-1, 0, 3);
		assertRecord("-1 Event Invalid null null", decode());
		record(5, 1, 4);
		assertRecord("5 RangeStart HandlingSignal null null", decode());
		// String lengths count bytes: writeChars emits two bytes per char, so "é€" is announced as
		// 4.
		record(6, 2, 0).writeInt(4);
		out.writeChars("é€");
		assertRecord("6 RangeData Painting é€ null", decode());
		record(7, 3, 2).writeInt(0xFFFFFFFF);
		out.writeInt(42);
		assertRecord("7 RangeLocation Creating null 42", decode());
		record(8, 4, 5);
		assertRecord("8 RangeEnd Invalid null null", decode());
		record(9, 5, 0);
		assertRecord("9 Complete Invalid null null", decode());
		record(10, 6, 5).writeInt(2);
		out.writeChars("x");
		assertRecord("10 PixmapCacheEvent PixmapLoadingError x null", decode());
		// Length 0 gives an empty string, hence the two spaces in the expected text; detail 6
		// comes back Invalid.
		record(11, 6, 6).writeInt(0);
		assertRecord("11 PixmapCacheEvent Invalid  null", decode());

		record(12, 7, 0).writeInt(2);
		out.writeLong(3);
		out.writeLong(Long.MAX_VALUE);
		JQDeclarativeTraceData frame = decode();
		assertEquals(MessageType.SceneGraphFrame, frame.getMessageType());
		assertEquals(DetailType.Invalid, frame.getDetailType());
		// Long.MAX_VALUE comes back whole, so subtimes keep all 64 bits.
		assertEquals(Long.MAX_VALUE, frame.subtimes[1].longValue());
		assertEquals(2, frame.subtimes.length);
		assertNull(frame.detailData);
	}

	@Test
	public void rejectsUnknownMessageTypesAndBadLengths() throws IOException {
		record(1, 8, 0);
		assertFails();
		record(1, -1, 0);
		assertFails();
		// Announces 10 bytes but supplies only 4; a truncated payload must end in IOException.
		record(1, 2, 0).writeInt(10);
		out.writeChars("ab");
		assertFails();
		record(1, 7, 0).writeInt(2);
		out.writeLong(1);
		assertFails();
	}

	private void assertFails() {
		try {
			decode();
			// fail throws AssertionError, which the IOException catch does not take, so a decode
			// that succeeds fails the test.
			fail("decoded " + bytes.size() + " bytes");
		} catch (IOException e) {
			// expected
		}
	}
}
