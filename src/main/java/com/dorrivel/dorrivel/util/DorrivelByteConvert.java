package com.dorrivel.dorrivel.util;

/**
 * Big-endian conversions for the frame header (uint32 length, uint16 AID), always at offset 0.
 */
public class DorrivelByteConvert {

	// 将int按大端序写入dst[0..3]
	public static void IntToBigEndianByte(byte[] dst, int v) {
		dst[0] = (byte) (v >>> 24);
		dst[1] = (byte) (v >>> 16);
		dst[2] = (byte) (v >>> 8);
		dst[3] = (byte) v;
	}

	// 将short按大端序写入dst[0..1]
	public static void ShortToBigEndianByte(byte[] dst, short v) {
		dst[0] = (byte) (v >>> 8);
		dst[1] = (byte) v;
	}

	// 按大端序读取src[0..3]为int
	public static int ByteToInt(byte[] src) {
		return ((src[0] & 0xFF) << 24) | ((src[1] & 0xFF) << 16)
				| ((src[2] & 0xFF) << 8) | (src[3] & 0xFF);
	}

	// 按大端序读取src[0..1]为short
	public static short ByteToShort(byte[] src) {
		return (short) (((src[0] & 0xFF) << 8) | (src[1] & 0xFF));
	}
}
