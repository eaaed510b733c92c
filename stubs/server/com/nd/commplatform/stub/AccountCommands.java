/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Start-up and account commands: 1 (app check, opens a session), 2/91/98/36/21/17 (logins), 3 (register,
 * also turns a guest into an account), 7 (a free name, before a login), 90 (guest), 92 (accounts of a
 * device), 18 (the device forgets an account), 39 (third-party platforms), 32/33 (third-party sign-in page and login by its
 * token), 56/59 (a code by SMS, binding the phone with it), 6 (binding by an SMS that reached the
 * device), 58/61/62 (a forgotten password: a code to the bound phone, checking it, a new password),
 * 15 (app version), 100 (logout), 34/38 (third-party accounts), 24 (friends on a third-party platform).
 * Key names written as hex strings in the library are used here as they stand.
 */
package com.nd.commplatform.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;
import com.nd.commplatform.stub.StandInState.App;
import com.nd.commplatform.stub.StandInState.Release;
import com.nd.commplatform.stub.StandInState.Session;
import com.nd.commplatform.stub.StandInState.ThirdIdentity;

final class AccountCommands {

	// keys of acts 1, 2, 3, 90 and 92, as the library writes them
	private static final String K_APP_IDENTIFIER = "AF8A9DB49A86";
	private static final String K_ENCRYPTED_KEY = "AC969891";
	private static final String K_STORED_DEVICE_ID = "B6B2ACB6";
	private static final String K_DEVICE_ID = "B6B2BAB6";
	private static final String K_RESULT = "AD9A8C8A938BBC909B9A";
	private static final String K_UIN = "AA9691";
	private static final String K_USER_NAME = "AA8C9A8DB19E929A";
	private static final String K_NICK_NAME = "B1969C94B19E929A";
	private static final String K_PAY_USER_NAME = "AF9E86AA8C9A8DB19E929A";
	private static final String K_LAST_UPLOAD = "B39E8C8BAA8F93909E9BBC90918B9E9C8BAB96929A";
	private static final String K_AUTO_LOGIN_SIGN = "BE8A8B90B390989691AC969891";
	private static final String K_SESSION = "AC9A8C8C969091B69B";
	private static final String K_CHANNEL = "BE8F8FB19E929A";
	private static final String K_CHECK_SUM = "BC979A9C94AC8A92";
	private static final String K_REMEMBER = "B68CBB9A9D8A98";
	private static final String K_QUICK_PASSWORD = "AF5435817EC7C352";
	private static final String K_AUTO_LOGIN = "BE8A8B90B390989691";
	private static final String K_PASSWORD = "AF9E8C8C88908D9B";
	private static final String K_ACCOUNT_LIST = "BE9C9C908A918BB3968C8B";

	private final StandInState state;

	AccountCommands(StandInState state) {
		this.state = state;
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 1: return clientInit(c);
		case 2: return quickLogin(c);
		case 3: return register(c);
		case 6: return smsBind(c);
		case 7: return c.user == null ? Reply.ok().put("HasPhoneNum", "0").put("UserName", freeName()) : null;
		case 15: return appVersion(c);
		// act 17, login by the phone an SMS reached: its number comes encrypted under a key the
		// library never sets (so it leaves the number out), and no phone can be read: 17001
		case 17: return Reply.error(17001);
		case 18: return forgetAccount(c);
		case 21: return thirdPartyLogin(c);
		case 24: return thirdPartyFriends(c);
		case 32: return Reply.ok().put("loginUrl", state.address + "oauth/" + c.str("ThirdplatformType", ""))
				.put("BackupUrl", "").put("CallBackUrl", state.address + "oauth/callback");
		case 33: return thirdPartyTokenLogin(c);
		case 34: return thirdAccountType(c);
		case 36: return plainLogin(c, 36005, 36004);
		case 38: return boundAccounts(c);
		case 39: return thirdPlatforms();
		case 56: return sendBindCode(c);
		case 58: return sendResetCode(c);
		case 59: return bindPhone(c);
		case 61: return checkResetCode(c);
		case 62: return resetPassword(c);
		case 90: return guest(c);
		case 91: return plainLogin(c, 2002, 2003);
		case 92: return deviceAccounts(c);
		case 98: return userLogin(c);
		case 100: return logout(c);
		default: return null;
		}
	}

	/** Act 1: checks the app (registered, key sent encrypted with itself) and opens a session. */
	private Reply clientInit(Call c) {
		App app = state.app(c.appId);
		if (app == null) {
			return Reply.error(1001);
		}
		String encryptedKey = c.str(K_ENCRYPTED_KEY);
		if (encryptedKey != null && !keyMatches(encryptedKey, app.appKey)) {
			return Reply.error(1001);
		}
		Session s = state.newSession(app.appId);
		for (String k : new String[] { K_STORED_DEVICE_ID, K_DEVICE_ID }) {
			if (c.str(k) != null && !c.str(k).isEmpty()) {
				s.deviceIds.add(c.str(k));
			}
		}
		return Reply.ok().put(K_SESSION, s.id).put(K_CHANNEL, app.channel);
	}

	private static boolean keyMatches(String hex, String appKey) {
		byte[] data;
		try {
			data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		byte[] plainKey = appKey.getBytes(StandardCharsets.UTF_8);
		for (byte[] plain : PacketCodec.decryptAll(data, appKey)) {
			if (Arrays.equals(plain, plainKey)) {
				return true;
			}
		}
		return false;
	}

	/** The session the call came on, or a new one for the app when it carries none. */
	private Session sessionFor(Call c) {
		return c.session != null ? c.session : state.newSession(c.appId);
	}

	/** Act 2: login by account name and password (or the auto-login sign handed out earlier). */
	private Reply quickLogin(Call c) {
		Account a = state.byName(c.str(K_USER_NAME));
		String password = c.str(K_QUICK_PASSWORD);
		if (a == null || a.guest) {
			return Reply.ok().put(K_RESULT, "2002").put("Result", "There is no account of that name.");
		}
		if (!passwordMatches(a, password)) {
			return Reply.ok().put(K_RESULT, "2003").put("Result", "The password is wrong.");
		}
		Session s = sessionFor(c);
		state.login(s, a);
		if ("1".equals(c.str(K_AUTO_LOGIN)) && a.autoLoginSign == null) {
			a.autoLoginSign = UUID.randomUUID().toString().replace("-", "");
		}
		return hiddenLoginReply(a, s).put(K_REMEMBER, c.str(K_REMEMBER));
	}

	private static boolean passwordMatches(Account a, String password) {
		return password != null && (password.equals(a.password) || password.equals(a.autoLoginSign));
	}

	private Reply hiddenLoginReply(Account a, Session s) {
		return Reply.ok().put(K_RESULT, "0")
				.put(K_UIN, a.uin)
				.put(K_USER_NAME, a.userName)
				.put(K_NICK_NAME, a.nickName)
				.put(K_PAY_USER_NAME, a.userName)
				.put(K_LAST_UPLOAD, a.lastUploadContactTime)
				.put(K_AUTO_LOGIN_SIGN, a.autoLoginSign)
				.put(K_SESSION, s.id)
				.put(K_CHECK_SUM, a.photoCheckSum);
	}

	/**
	 * Act 3: registers an account and logs it in. A guest session's account becomes the new account
	 * (same uin). Codes in the JSON result: 3004 empty name, 3005 empty password, 3003 name taken.
	 */
	private Reply register(Call c) {
		String name = c.str(K_USER_NAME);
		String password = c.str(K_PASSWORD);
		if (name == null || name.trim().isEmpty()) {
			return Reply.ok().put(K_RESULT, "3004");
		}
		if (password == null || password.isEmpty()) {
			return Reply.ok().put(K_RESULT, "3005");
		}
		if (state.byName(name) != null) {
			return Reply.ok().put(K_RESULT, "3003").put("Result", "That account name is taken.");
		}
		Account a;
		if (c.user != null && c.user.guest) {
			a = c.user;
			a.userName = name;
			a.password = password;
			a.guest = false;
		} else {
			a = state.newAccount(name, password, false);
		}
		String nick = c.str(K_NICK_NAME);
		a.nickName = nick == null || nick.isEmpty() ? name : nick;
		a.autoLoginSign = UUID.randomUUID().toString().replace("-", "");
		Session s = sessionFor(c);
		state.login(s, a);
		return hiddenLoginReply(a, s);
	}

	/**
	 * Act 56: sends the player's phone-to-be an SMS with a verification code (from smsNumber); the
	 * reply's Result is the SMS's text.
	 */
	private Reply sendBindCode(Call c) {
		String phone = c.str("PhoneNo", "");
		if (!phone.matches("\\d{11}")) {
			return Reply.error(56001).put("Result", "That is not a phone number.");
		}
		return sendCode(c.user, phone);
	}

	private Reply sendCode(Account a, String phone) {
		String code = String.format("%06d", new java.util.Random().nextInt(1000000));
		String body = "Your verification code is " + code + ".";
		state.smsSent.add(new String[] { phone, body });
		state.bindCodes.put(a.uin, new String[] { phone, code });
		return Reply.ok().put("Result", body);
	}

	/** Act 58, open: the phone bound to account UserName gets a code when it is PhoneNo (58001 else). */
	private Reply sendResetCode(Call c) {
		Account a = state.byName(c.str("UserName"));
		if (a == null || a.phoneNum == null || !a.phoneNum.equals(c.str("PhoneNo"))) {
			return Reply.error(58001);
		}
		return sendCode(a, a.phoneNum);
	}

	/** Act 61, open: the code sent by act 58 (61001 else); the account may then set a new password. */
	private Reply checkResetCode(Call c) {
		Account a = state.byName(c.str("UserName"));
		if (a == null || takeCode(a.uin, c) == null) {
			return Reply.error(61001);
		}
		state.passwordResets.add(a.uin);
		return Reply.ok();
	}

	/** Act 62, open: replaces the password of an account whose reset code was checked (62001 else). */
	private Reply resetPassword(Call c) {
		Account a = state.byName(c.str("UserName"));
		String password = c.str("NewPassword", "");
		if (a == null || password.isEmpty() || !state.passwordResets.remove(a.uin)) {
			return Reply.error(62001);
		}
		a.password = password;
		a.autoLoginSign = null;
		return Reply.ok().put("ResultCode", "0");
	}

	/** Act 59: binds the phone when the code is the one sent to it (ResultCode 59001 else). */
	private Reply bindPhone(Call c) {
		String phone = takeCode(c.user.uin, c);
		if (phone == null) {
			return Reply.ok().put("ResultCode", "59001").put("Result", "The verification code is wrong.");
		}
		c.user.phoneNum = phone;
		return Reply.ok().put("ResultCode", "0");
	}

	/** The phone when the call carries it and the code last sent to it for uin (used up then), else null. */
	private String takeCode(String uin, Call c) {
		String[] sent = state.bindCodes.get(uin);
		if (sent == null || !sent[0].equals(c.str("PhoneNo")) || !sent[1].equals(c.str("VerifyCode"))) {
			return null;
		}
		state.bindCodes.remove(uin);
		return sent[0];
	}

	/**
	 * Act 6 with the sender of an SMS that reached the device: when it is the platform's SMS
	 * number, the phone the player's last code went to is on the device and gets bound.
	 */
	private Reply smsBind(Call c) {
		String[] sent = state.bindCodes.get(c.user.uin);
		if (sent == null || !state.smsNumber.equals(c.str("PhoneNum"))) {
			return Reply.error(6001);
		}
		state.bindCodes.remove(c.user.uin);
		c.user.phoneNum = sent[0];
		return Reply.ok().put("CanPayType", "1");
	}

	/** Act 7 before a login: an account name nobody has, suggested for registering. */
	private String freeName() {
		for (int i = state.accounts.size() + 1;; i++) {
			if (state.byName("player" + i) == null) {
				return "player" + i;
			}
		}
	}

	/**
	 * Act 90: guest login by uin. An unknown uin (or 0) gets a new guest account; a guest that has
	 * since become an account gets 90002 with its user name.
	 */
	private Reply guest(Call c) {
		Account a = state.accounts.get(c.str(K_UIN, ""));
		if (a != null && !a.guest) {
			return Reply.error(90002).put(K_USER_NAME, a.userName);
		}
		if (a == null) {
			a = state.newAccount(null, null, true);
		}
		Session s = sessionFor(c);
		state.login(s, a);
		return Reply.ok().put(K_UIN, a.uin).put(K_SESSION, s.id).put(K_USER_NAME, a.userName);
	}

	/** Acts 36 and 91: login with plain UserName / Password; the outcome is in ResultCode. */
	private Reply plainLogin(Call c, int noAccount, int wrongPassword) {
		Account a = state.byName(c.str("UserName"));
		if (a == null || a.guest) {
			return Reply.ok().put("ResultCode", String.valueOf(noAccount));
		}
		if (!passwordMatches(a, c.str("Password"))) {
			return Reply.ok().put("ResultCode", String.valueOf(wrongPassword));
		}
		Session s = sessionFor(c);
		state.login(s, a);
		if (a.autoLoginSign == null) {
			a.autoLoginSign = UUID.randomUUID().toString().replace("-", "");
		}
		return plainLoginReply(a).put("AutoLoginSign", a.autoLoginSign);
	}

	private Reply plainLoginReply(Account a) {
		return Reply.ok().put("ResultCode", "0")
				.put("Uin", a.uin)
				.put("UserName", a.userName)
				.put("NickName", a.nickName)
				.put("PayUserName", a.userName)
				.put("LastUploadContactTime", a.lastUploadContactTime)
				.put("CheckSum", a.photoCheckSum)
				.put("HasSetPassword", a.password != null ? "1" : "0");
	}

	/** Act 98: checks UserName / Password and logs in; the outcome is in ErrorCode. */
	private Reply userLogin(Call c) {
		Account a = state.byName(c.str("UserName"));
		if (a == null || a.guest) {
			return Reply.ok().put("ErrorCode", "98003");
		}
		if (!passwordMatches(a, c.str("Password"))) {
			return Reply.ok().put("ErrorCode", "2003");
		}
		state.login(sessionFor(c), a);
		return Reply.ok().put("ErrorCode", "0");
	}

	/**
	 * Act 21: login with a third-party account (AccountType, AccountName, AccountPass) that a test
	 * registered with addThirdPartyAccount; its first login makes it a platform account.
	 */
	private Reply thirdPartyLogin(Call c) {
		ThirdIdentity t = state.thirdIdentities.get(c.str("AccountType", "") + ":" + c.str("AccountName", ""));
		if (t == null) {
			return Reply.ok().put("ResultCode", "21001");
		}
		if (t.password != null && !t.password.equals(c.str("AccountPass"))) {
			return Reply.ok().put("ResultCode", "21004");
		}
		Account a = accountOf(t);
		state.login(sessionFor(c), a);
		return plainLoginReply(a).put("PhoneNum", a.phoneNum).put("HasBind91", "1");
	}

	/** The platform account of a third-party identity; its first login makes one. */
	private Account accountOf(ThirdIdentity t) {
		Account a = t.uin == null ? null : state.accounts.get(t.uin);
		if (a == null) {
			String name = state.byName(t.name) == null ? t.name : t.name + "_" + t.type;
			a = state.newAccount(name, null, false);
			a.thirdAccounts.add(t.type + ":" + t.name);
			t.uin = a.uin;
		}
		return a;
	}

	/**
	 * Act 33: the query the sign-in page's call-back carried ("access_token=..."). IsSwitch 1 logs
	 * the identity's account in; 0 binds the identity to the player logged in. ResultCode 33001 for
	 * an unknown token, 33002 when the identity belongs to another player.
	 */
	private Reply thirdPartyTokenLogin(Call c) {
		String token = c.str("Token", "");
		String identity = state.accessTokens.get(token.substring(token.indexOf('=') + 1));
		if (identity == null || !identity.startsWith(c.str("AccountType", "") + ":")) {
			return Reply.ok().put("ResultCode", "33001");
		}
		ThirdIdentity t = state.thirdIdentities.get(identity);
		Account a;
		Session s = sessionFor(c);
		if ("1".equals(c.str("IsSwitch"))) {
			a = accountOf(t);
			state.login(s, a);
		} else {
			if (c.user == null) {
				return Reply.sessionInvalid();
			}
			a = c.user;
			if (t.uin != null && !t.uin.equals(a.uin)) {
				return Reply.ok().put("ResultCode", "33002");
			}
			t.uin = a.uin;
			a.thirdAccounts.add(identity);
		}
		return plainLoginReply(a).put("SessionId", s.id).put("PhoneNum", a.phoneNum).put("HasBind91", "1")
				.put("AccountType", String.valueOf(t.type)).put("AccountName", t.name);
	}

	/** Act 34: the session's player and the third-party account it is bound to. */
	private Reply thirdAccountType(Call c) {
		if (c.user == null) {
			return Reply.error(34001);
		}
		Account a = c.user;
		if (a.thirdAccounts.isEmpty()) {
			return Reply.ok().put("ResultCode", "34002");
		}
		String[] t = a.thirdAccounts.iterator().next().split(":", 2);
		return plainLoginReply(a).put("SessionId", c.session.id).put("AutoLoginSign", a.autoLoginSign)
				.put("HasBind91", "1").put("AccountType", t[0]).put("AccountName", t[1]);
	}

	/**
	 * Act 24: the player's friends on platform AccountType (the player must be bound to it, else
	 * 24002): the other accounts of that platform; IsInvite once the player invited one (act 432).
	 */
	private Reply thirdPartyFriends(Call c) {
		String type = c.str("AccountType", "");
		String own = null;
		for (String bound : c.user.thirdAccounts) {
			if (bound.startsWith(type + ":")) {
				own = bound;
			}
		}
		if (own == null) {
			return Reply.error(24002);
		}
		List<Object> list = new ArrayList<>();
		for (String key : state.thirdIdentities.keySet()) {
			if (key.startsWith(type + ":") && !key.equals(own)) {
				String name = key.substring(type.length() + 1);
				list.add(Map.of("Id", name, "NickName", name, "IconUrl", "",
						"IsInvite", state.thirdInvites.contains(c.user.uin + ">" + key) ? "1" : "0"));
			}
		}
		return Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("ThirdPlatformUserList", StandInState.page(list, c.pageNo(), c.pageSize()));
	}

	/** Act 38: the third-party accounts bound to the player. */
	private Reply boundAccounts(Call c) {
		List<Object> list = new ArrayList<>();
		for (String bound : c.user.thirdAccounts) {
			String[] t = bound.split(":", 2);
			list.add(Map.of("AccountType", t[0], "AccountName", t[1], "HasAccessToken",
					c.user.unverifiedThirdAccounts.contains(bound) ? "0" : "1"));
		}
		return Reply.ok().put("AccountList", list);
	}

	/** Act 39: the third-party platforms a test added. */
	private Reply thirdPlatforms() {
		List<Object> list = new ArrayList<>();
		for (StandInState.ThirdPlatform p : state.thirdPlatforms) {
			list.add(Map.of("PlatformType", p.type, "PlatformName", p.name, "CheckSum", StandInState.NO_IMAGE,
					"ClientLogin", String.valueOf(p.clientLogin)));
		}
		return Reply.ok().put("ThirdPlatformList", list).put("HasAttention", "0");
	}

	/** Act 92: the names of the accounts that logged in on the device. */
	private Reply deviceAccounts(Call c) {
		Set<String> names = new java.util.LinkedHashSet<>();
		for (String k : new String[] { K_STORED_DEVICE_ID, K_DEVICE_ID }) {
			Set<String> found = state.deviceAccounts.get(c.str(k, ""));
			if (found != null) {
				names.addAll(found);
			}
		}
		return Reply.ok().put(K_ACCOUNT_LIST, String.join(",", names));
	}

	/** Act 18: the device (of the session) forgets the account of that name; "" forgets them all. */
	private Reply forgetAccount(Call c) {
		String name = c.str("UserName", "");
		for (String device : c.session == null ? new java.util.HashSet<String>() : c.session.deviceIds) {
			Set<String> names = state.deviceAccounts.get(device);
			if (names != null) {
				names.removeIf(n -> name.isEmpty() || n.equalsIgnoreCase(name));
			}
		}
		return Reply.ok();
	}

	/** Act 100: the session's player logs out; the session stays open. */
	private Reply logout(Call c) {
		c.session.uin = null;
		return Reply.ok();
	}

	/**
	 * Act 15: the newest release a test added for the AppIdentifier; MustUpdate 0 when the app is
	 * as new as that (or no release is known).
	 */
	private Reply appVersion(Call c) {
		String version = c.str("AppVersion", "");
		Release newest = null;
		for (Release r : state.releases) {
			if (r.identifier.equals(c.str("AppIdentifier")) && (newest == null || compareVersions(r.version, newest.version) > 0)) {
				newest = r;
			}
		}
		if (newest == null || compareVersions(newest.version, version) <= 0) {
			return Reply.ok().put("AppVersion", version).put("MustUpdate", "0");
		}
		return Reply.ok().put("AppVersion", newest.version)
				.put("UpdateUrl", newest.url)
				.put("MustUpdate", String.valueOf(newest.mustUpdate))
				.put("AppName", newest.name)
				.put("UpdateLog", newest.updateLog)
				.put("SoftSize", String.valueOf(newest.size));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i].replaceAll("[^0-9]", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
