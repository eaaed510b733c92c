package com.nd.commplatform.entry;

/**
 * The logged-in player: uin, nick name and portrait check sum.
 */
public class NdMyUserInfo extends NdBaseUserInfo {
}
