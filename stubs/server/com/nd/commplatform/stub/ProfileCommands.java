/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Profile commands: 4 nick name, 5 password, 7 phone info, 8 user info, 9 mood, 10 permissions,
 * 11 / 20 read profiles, 12 upload portrait, 13 / 52 portraits and icons, 14 app icon, 55 phone binding
 * state (the stand-in sends no SMS, so it never asks a player to bind a phone), bound third-party
 * accounts: 37 bind by name (unverified until 31 checks its password), 31 verify, 35 unbind.
 */
package com.nd.commplatform.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;

final class ProfileCommands {

	private final StandInState state;

	ProfileCommands(StandInState state) {
		this.state = state;
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 4: return nickName(c);
		case 5: return changePassword(c);
		case 7: return Reply.ok().put("HasPhoneNum", c.user.phoneNum != null ? "1" : "0")
				.put("UserName", c.user.userName);
		case 8: return updateInfo(c);
		case 9: return emotion(c);
		case 10: return permission(c);
		case 11: return userInfo(c);
		case 12: return uploadPortrait(c);
		case 13: return photo(c, c.str("Uin"));
		case 14: return appIcon(c);
		case 20: return batchUserInfo(c);
		case 31: return verifyThirdAccount(c);
		case 35: return unbindThirdAccount(c);
		case 37: return bindThirdAccount(c);
		case 52: return icon(c);
		case 55: return Reply.ok().put("NeedBind", state.phoneBindPrompt && c.user.phoneNum == null ? "1" : "0")
				.put("HasActivity", "0").put("PhoneNo", c.user.phoneNum);
		default: return null;
		}
	}

	private Reply nickName(Call c) {
		String nick = c.str("NickName", "").trim();
		if (nick.isEmpty()) {
			return Reply.error(4001);
		}
		c.user.nickName = nick;
		return Reply.ok();
	}

	/**
	 * Act 5: 5002 unless the right old password is sent, where the account has one; a bound phone
	 * vouches instead (page 1109, open to players with a phone, sends none).
	 */
	private Reply changePassword(Call c) {
		if (c.user.password != null && c.user.phoneNum == null && !c.user.password.equals(c.str("OldPassword"))) {
			return Reply.error(5002);
		}
		String password = c.str("NewPassword", "");
		if (password.isEmpty()) {
			return Reply.error(5003);
		}
		c.user.password = password;
		c.user.autoLoginSign = null;
		return Reply.ok();
	}

	/** Act 8: stores each field the request carries. */
	static Reply updateInfo(Call c) {
		Account a = c.user;
		a.nickName = c.str("NickName", a.nickName);
		a.bornYear = c.str("BornYear", a.bornYear);
		a.bornMonth = c.str("BornMonth", a.bornMonth);
		a.bornDay = c.str("BornDay", a.bornDay);
		a.sex = c.str("Sex", a.sex);
		a.province = c.str("Province", a.province);
		a.city = c.str("City", a.city);
		a.trueName = c.str("TrueName", a.trueName);
		return Reply.ok();
	}

	/** Act 9: the mood text; it also goes to the player's activity feed. */
	private Reply emotion(Call c) {
		c.user.emotion = c.str("Emotion", "");
		state.addActivity(c.user.uin, c.session.appId, 2, c.user.nickName + ": " + c.user.emotion);
		return Reply.ok();
	}

	/**
	 * Act 10: stores the permissions the request carries (own account only) and answers those of
	 * Uin (default: the player).
	 */
	private Reply permission(Call c) {
		Account target = c.user;
		String uin = c.str("Uin");
		if (uin != null && !uin.isEmpty() && !uin.equals(c.user.uin)) {
			target = state.accounts.get(uin);
			if (target == null) {
				return Reply.error(10002);
			}
		} else {
			String canAdd = c.str("CanAdd", "");
			if (canAdd.matches("[012]")) {
				target.canAdd = canAdd;
			}
			String canPayPassword = c.str("CanPayPassword", "");
			if (canPayPassword.matches("[01]")) {
				target.canPayPassword = canPayPassword;
			}
			String canPassword = c.str("CanPassword", "");
			if (canPassword.matches("[01]")) {
				target.canPassword = canPassword;
			}
		}
		Reply r = Reply.ok().put("CanAdd", target.canAdd);
		if (target == c.user) {
			r.put("CanPayPassword", target.canPayPassword).put("CanPassword", target.canPassword);
		}
		return r;
	}

	/** Act 11: the profile of Uin (default: the player), as much as GetBaseInfo / GetPoint / GetEmotion ask. */
	private Reply userInfo(Call c) {
		String uin = c.str("Uin", "");
		Account a = uin.isEmpty() ? c.user : state.accounts.get(uin);
		if (a == null) {
			return Reply.error(11002);
		}
		Reply r = Reply.ok();
		r.body.putAll(profile(a, !"0".equals(c.str("GetBaseInfo")), !"0".equals(c.str("GetPoint")),
				!"0".equals(c.str("GetEmotion"))));
		return r;
	}

	static Map<String, Object> profile(Account a, boolean base, boolean point, boolean emotion) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Uin", a.uin);
		m.put("NickName", a.nickName);
		if (base) {
			m.put("BornYear", a.bornYear);
			m.put("BornMonth", a.bornMonth);
			m.put("BornDay", a.bornDay);
			m.put("Sex", a.sex);
			m.put("Province", a.province);
			m.put("City", a.city);
			m.put("TrueName", a.trueName);
		}
		if (point) {
			m.put("Point", a.point);
		}
		if (emotion) {
			m.put("Emotion", a.emotion);
		}
		m.put("CheckSum", a.photoCheckSum);
		return m;
	}

	/** Act 20: the profiles of UinList ("u1,u2,..."), known uins only, in that order. */
	private Reply batchUserInfo(Call c) {
		List<Object> users = new ArrayList<>();
		for (String uin : c.str("UinList", "").split(",")) {
			Account a = state.accounts.get(uin.trim());
			if (a != null) {
				users.add(profile(a, "1".equals(c.str("GetBaseInfo")), "1".equals(c.str("GetPoint")),
						"1".equals(c.str("GetEmotion"))));
			}
		}
		return Reply.ok().put("UserList", users);
	}

	/** Act 12: PhotoData (Base64 image) becomes the player's portrait; answers its check sum. */
	private Reply uploadPortrait(Call c) {
		byte[] photo;
		try {
			photo = Base64.getMimeDecoder().decode(c.str("PhotoData", ""));
		} catch (IllegalArgumentException e) {
			return Reply.error(12002);
		}
		if (photo.length == 0) {
			return Reply.error(12002);
		}
		c.user.photo = photo;
		c.user.photoCheckSum = PacketCodec.md5Hex(photo);
		return Reply.ok().put("CheckSum", c.user.photoCheckSum);
	}

	/** Act 13: the portrait of Uin, Base64 (check sum of 32 'f' when there is none). */
	private Reply photo(Call c, String uin) {
		Account a = uin == null || uin.isEmpty() ? c.user : state.accounts.get(uin);
		if (a == null) {
			return Reply.error(13002);
		}
		if (a.photo == null) {
			return Reply.ok().put("CheckSum", StandInState.NO_IMAGE);
		}
		return Reply.ok().put("CheckSum", a.photoCheckSum).put("PhotoData", Base64.getEncoder().encodeToString(a.photo));
	}

	/**
	 * Act 37: binds the third-party account AccountType / AccountName to the player. No password
	 * comes with it, so the binding stays unverified until act 31 checks the password; 37002 when
	 * the account belongs to another player.
	 */
	private Reply bindThirdAccount(Call c) {
		String key = c.str("AccountType", "") + ":" + c.str("AccountName", "");
		StandInState.ThirdIdentity t = state.thirdIdentities.get(key);
		if (t != null && t.uin != null && !t.uin.equals(c.user.uin)) {
			return Reply.error(37002).put("Result", "That account is bound to another player.");
		}
		if (c.user.thirdAccounts.add(key)) {
			c.user.unverifiedThirdAccounts.add(key);
		}
		return Reply.ok();
	}

	/**
	 * Act 31 with AccountName / AccountPass: HasVerify 1 when they are those of a third-party account
	 * no other player holds (it becomes the player's, verified), else 0.
	 */
	private Reply verifyThirdAccount(Call c) {
		String key = c.str("AccountType", "") + ":" + c.str("AccountName", "");
		StandInState.ThirdIdentity t = state.thirdIdentities.get(key);
		if (t == null || t.password == null || !t.password.equals(c.str("AccountPass"))
				|| (t.uin != null && !t.uin.equals(c.user.uin))) {
			return Reply.ok().put("HasVerify", "0");
		}
		t.uin = c.user.uin;
		c.user.thirdAccounts.add(key);
		c.user.unverifiedThirdAccounts.remove(key);
		return Reply.ok().put("HasVerify", "1");
	}

	/** Act 35: unbinds the third-party account AccountType / ThirdId (its name) from the player. */
	private Reply unbindThirdAccount(Call c) {
		String key = c.str("AccountType", "") + ":" + c.str("ThirdId", "");
		if (!c.user.thirdAccounts.remove(key)) {
			return Reply.error(35001);
		}
		c.user.unverifiedThirdAccounts.remove(key);
		StandInState.ThirdIdentity t = state.thirdIdentities.get(key);
		if (t != null && c.user.uin.equals(t.uin)) {
			t.uin = null;
		}
		return Reply.ok();
	}

	/** Act 14: the icon of AppId, Base64 (check sum of 32 'f' when there is none). */
	private Reply appIcon(Call c) {
		byte[] image = state.icons.get("0:" + c.str("AppId", ""));
		if (image == null) {
			return Reply.ok().put("CheckSum", StandInState.NO_IMAGE).put("IconData", "");
		}
		return Reply.ok().put("CheckSum", PacketCodec.md5Hex(image)).put("IconData", Base64.getEncoder().encodeToString(image));
	}

	/**
	 * Act 52: the icon of IconType and Id (else the portrait of the player with that uin), sent as
	 * Base64 of the gzipped image; none has a check sum of 32 'f'.
	 */
	private Reply icon(Call c) {
		byte[] image = state.icons.get(c.str("IconType", "") + ":" + c.str("Id", ""));
		Account a = state.accounts.get(c.str("Id", ""));
		if (image == null && a != null) {
			image = a.photo;
		}
		if (image == null) {
			return Reply.ok().put("CheckSum", StandInState.NO_IMAGE);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(image);
		} catch (IOException e) {
			return Reply.error(52001);
		}
		return Reply.ok().put("CheckSum", PacketCodec.md5Hex(image)).put("IconData", Base64.getEncoder().encodeToString(bytes.toByteArray()));
	}
}
