package com.nd.commplatform.request;

public class FriendChatOpener {

	/**
	 * A null uin does nothing. A friend opens the friend's profile; another uin opens user info; a
	 * match with the current uin shows the home page. With no current uin nothing opens.
	 */
	public static void openChatWith(String uin) {
		if (null == uin)
			return;

		ServiceClient client = ServiceClient.getInstance();
		
		if(client.isFriend(uin)) {
			ProfileContent.requestProfile(uin);
		} else {
			String currentUin = client.getCurrentUin();
			if (currentUin != null) {
				if (!currentUin.equals(uin))
					UserInfoView.openUserInfo(uin);
				else
					UserCenterContent2.showHomePage();
			}
		}
	}
}
