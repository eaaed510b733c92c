package com.nd.commplatform.request;

/**
 * Flips every bit of a byte string (XOR 0xFF, the step DataCodec.encodeText applies before hex).
 */
public class HexCodec {

	public static class Result {
		public byte[] payload;
	}

	public static Result xorString(byte[] data) {
		Result result = new Result();
		// Null input gives a Result whose payload is null, not a null Result.
		if (data == null) {
			return result;
		}
		result.payload = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Applying this twice restores the input. Example: 0x12 becomes 0xED, then 0x12 again.
			result.payload[i] = (byte) (data[i] ^ 0xFF);
		}
		return result;
	}
}
