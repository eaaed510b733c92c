package com.nd.commplatform.request;

/**
 * Constants of the game-center packets (RequestPacket / ResponsePacket).
 */
public class ProtocolConstants {

	/** Header bytes 42-45 of a game-center packet: the game center's id. */
	public static final int SIGNATURE = GameCenterConstants.GAME_CENTER_ID;

	/** Cipher key of the game-center packets, derived once by DataCodec.getSessionKey(). */
	public static byte[] sessionKey;
}
