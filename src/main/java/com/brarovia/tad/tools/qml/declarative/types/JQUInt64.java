/*
 * Reads one record field with ByteBuffer.getLong, which is big-endian in a buffer's default order,
 * and keeps it as a signed long that toString prints as is.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/**
 * A 64-bit integer of the QML debug protocol, 8 bytes big-endian.
 */
public class JQUInt64 {

	private final long value;

	private JQUInt64(long value) {
		this.value = value;
	}

	public static JQUInt64 read(ByteBuffer buffer) {
		return new JQUInt64(buffer.getLong());
	}

	public long longValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
