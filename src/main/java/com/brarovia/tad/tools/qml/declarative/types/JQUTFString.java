/*
 * Holds a Java string, possibly null, and reads or writes it as a length-prefixed UTF-16BE
 * QString.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A QString of the QML debug protocol: uint32 byte count (0xFFFFFFFF for a null string), then
 * UTF-16BE.
 */
public class JQUTFString {

	private static final int NULL_LENGTH = 0xFFFFFFFF;

	private final String value;

	private JQUTFString(String value) {
		this.value = value;
	}

	public static JQUTFString build(String value) {
		return new JQUTFString(value);
	}

	public static JQUTFString read(ByteBuffer buffer) throws IOException {
		int length = buffer.getInt();
		// The null marker gives an instance whose toString returns null.
		if (length == NULL_LENGTH) {
			return new JQUTFString(null);
		}
		// Any other length that is negative or longer than what remains in the buffer is rejected
		// before anything is allocated.
		if (length < 0 || length > buffer.remaining()) {
			throw new IOException("Bad QString length: " + Integer.toUnsignedString(length)); //$NON-NLS-1$
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new JQUTFString(new String(bytes, StandardCharsets.UTF_16BE));
	}

	public void write(DataOutputStream out) throws IOException {
		if (value == null) {
			out.writeInt(NULL_LENGTH);
			return;
		}
		// Two bytes per UTF-16 unit, so "ab" is written as the length 4 followed by four bytes.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_16BE);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public String toString() {
		return value;
	}
}
