/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Friend commands: 303 search, 305 / 312 add (312 also invites friends), 307 delete, 306 / 308 / 315 /
 * 333 / 334 friend lists,
 * 309 / 332 strangers, 310 advanced search, 311 / 314 notes, 331 a friend's apps, 451 the command of
 * a system message's tag (accept a friend request, recharge a player, reply).
 * Friendship is mutual. A player whose CanAdd is 0 is added at once, 1 gets a request (and a
 * system message whose tag "[101|1|x|uin]Accept[/]" the player answers with act 451 "101|1|x|uin"),
 * 2 refuses.
 */
package com.nd.commplatform.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;
import com.nd.commplatform.stub.StandInState.Friend;

final class FriendCommands {

	private final StandInState state;

	FriendCommands(StandInState state) {
		this.state = state;
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 301: return uploadContacts(c);
		case 303: return search(c);
		case 305: return add(c);
		case 306: return friendList(c, nameOrSelf(c, c.str("UserName")), "FriendList");
		case 307: return delete(c);
		case 308: return friendList(c, state.accounts.get(c.str("FriendUin", "")), "FriendList");
		case 309: return strangers(c, null, "FriendList");
		case 310: return advancedSearch(c);
		case 311: return setNote(c);
		case 312: return addBatch(c);
		case 314: return remark(c);
		case 315: return syncList(c);
		case 331: return friendApps(c);
		case 332: return strangers(c, c.num("AppId", 0), "UserList");
		case 333: return appFriendList(c, true);
		case 334: return appFriendList(c, false);
		case 451: return commandTag(c);
		default: return null;
		}
	}

	private Account nameOrSelf(Call c, String userName) {
		return userName == null || userName.isEmpty() ? c.user : state.byName(userName);
	}

	/** "uin,nick,sex,province,city,age,checkSum,online" */
	private String strangerRecord(Account a) {
		return a.uin + "," + StandInState.field(a.nickName) + "," + StandInState.field(a.sex) + ","
				+ StandInState.field(a.province) + "," + StandInState.field(a.city) + "," + state.age(a) + ","
				+ a.photoCheckSum + "," + (state.online(a.uin) ? "1" : "0");
	}

	/** "uin,nick,point,emotion,checkSum,online" */
	private String friendRecord(Account a) {
		return a.uin + "," + StandInState.field(a.nickName) + "," + StandInState.field(a.point) + ","
				+ StandInState.field(a.emotion) + "," + a.photoCheckSum + "," + (state.online(a.uin) ? "1" : "0");
	}

	private Reply records(List<String> all, Call c, String key) {
		return Reply.ok().put("TotalCount", String.valueOf(all.size()))
				.put(key, String.join(";", StandInState.page(all, c.pageNo(), c.pageSize())));
	}

	/** Act 301: the phone's contacts ({"ContactList":[{Name,PhoneNum}]}); answers the upload time. */
	private Reply uploadContacts(Call c) {
		c.user.contacts = c.list("ContactList").size();
		c.user.lastUploadContactTime = StandInState.time(System.currentTimeMillis());
		return Reply.ok().put("LastUploadContactTime", c.user.lastUploadContactTime);
	}

	/**
	 * Act 303: players (not the player) whose phone number is UserName (FindType 1), or whose user
	 * name, nick name or uin matches it (other types).
	 */
	private Reply search(Call c) {
		String q = c.str("UserName", "").trim().toLowerCase();
		boolean phone = "1".equals(c.str("FindType"));
		List<String> found = new ArrayList<>();
		for (Account a : state.accounts.values()) {
			if (a != c.user && !q.isEmpty() && (phone ? q.equals(a.phoneNum) : a.uin.equals(q)
					|| a.userName.toLowerCase().contains(q) || a.nickName.toLowerCase().contains(q))) {
				found.add(strangerRecord(a));
			}
		}
		return records(found, c, "UserList");
	}

	/**
	 * Act 310: players (not the player) of age AgeBegin..AgeEnd (-1 = open), of Sex, Province and
	 * City when given.
	 */
	private Reply advancedSearch(Call c) {
		int from = c.num("AgeBegin", -1);
		int to = c.num("AgeEnd", -1);
		List<String> found = new ArrayList<>();
		for (Account a : state.accounts.values()) {
			int age = state.age(a);
			if (a != c.user && (from < 0 || age >= from) && (to < 0 || age <= to)
					&& c.str("Sex", a.sex).equals(a.sex) && c.str("Province", a.province).equals(a.province)
					&& c.str("City", a.city).equals(a.city)) {
				found.add(strangerRecord(a));
			}
		}
		return records(found, c, "UserList");
	}

	/**
	 * Act 305: RequestResult 1 added, 2 request sent, 3 already friends; 305003 no such player,
	 * 305004 the player takes no friends, 305005 the player itself.
	 */
	private Reply add(Call c) {
		int result = addFriend(c, c.str("FriendUin", ""), c.str("Note", ""));
		return result > 100 ? Reply.error(result) : Reply.ok().put("RequestResult", String.valueOf(result));
	}

	private int addFriend(Call c, String uin, String note) {
		Account target = state.accounts.get(uin);
		if (target == null) {
			return 305003;
		}
		if (target == c.user) {
			return 305005;
		}
		if (state.areFriends(c.user.uin, uin)) {
			return 3;
		}
		Map<String, String> theirs = state.friendRequests.get(c.user.uin);
		if ("0".equals(target.canAdd) || (theirs != null && theirs.containsKey(uin))) {
			state.befriend(c.user.uin, uin, note);
			state.addActivity(c.user.uin, c.session.appId, 1, "[1|" + c.user.uin + "]" + c.user.nickName + "[/] and [1|"
					+ target.uin + "]" + target.nickName + "[/] are friends");
			return 1;
		}
		if ("2".equals(target.canAdd)) {
			return 305004;
		}
		state.friendRequests.computeIfAbsent(uin, k -> new LinkedHashMap<>()).put(c.user.uin, note);
		state.addSysMessage(uin, c.session.appId, c.user.nickName, "Friend request", "[1|" + c.user.uin + "]"
				+ c.user.nickName + "[/] asks to be your friend: " + note + " [101|1|x|" + c.user.uin + "]Accept[/]");
		return 2;
	}

	/**
	 * Act 312: adds each uin of UinList; answers the uins that are friends now. A uin that is a
	 * friend already is invited to the app: Note reaches it as a system message.
	 */
	private Reply addBatch(Call c) {
		List<String> added = new ArrayList<>();
		for (String uin : c.str("UinList", "").split(",")) {
			uin = uin.trim();
			if (state.areFriends(c.user.uin, uin)) {
				StandInState.App app = state.app(c.session.appId);
				state.addSysMessage(uin, c.session.appId, c.user.nickName, "Invitation to "
						+ (app == null ? "" : app.name), c.str("Note", ""));
			} else if (!uin.isEmpty() && addFriend(c, uin, c.str("Note", "")) == 1) {
				added.add(uin);
			}
		}
		return Reply.ok().put("UinList", String.join(",", added));
	}

	private Reply delete(Call c) {
		String uin = c.str("FriendUin", "");
		if (!state.areFriends(c.user.uin, uin)) {
			return Reply.error(307001);
		}
		state.friendsOf(c.user.uin).remove(uin);
		state.friendsOf(uin).remove(c.user.uin);
		return Reply.ok();
	}

	/** Acts 306 / 308: the friends of the account asked about, as ';'-separated records. */
	private Reply friendList(Call c, Account of, String key) {
		if (of == null) {
			return Reply.error(c.act * 1000 + 1);
		}
		List<String> list = new ArrayList<>();
		for (String uin : state.friendsOf(of.uin).keySet()) {
			list.add(friendRecord(state.accounts.get(uin)));
		}
		return records(list, c, key);
	}

	/** Act 333: the player's friends who play AppId; act 334: those who do not (to invite). */
	private Reply appFriendList(Call c, boolean playing) {
		int appId = c.num("AppId", c.session.appId);
		List<String> list = new ArrayList<>();
		for (String uin : state.friendsOf(c.user.uin).keySet()) {
			Account a = state.accounts.get(uin);
			if (a.apps.contains(appId) == playing) {
				list.add(friendRecord(a));
			}
		}
		return records(list, c, "FriendList");
	}

	/** Acts 309 / 332: players who are not the player's friends (of AppId when given). */
	private Reply strangers(Call c, Integer appId, String key) {
		List<String> list = new ArrayList<>();
		for (Account a : state.accounts.values()) {
			if (a != c.user && !state.areFriends(c.user.uin, a.uin) && (appId == null || a.apps.contains(appId))) {
				list.add(strangerRecord(a));
			}
		}
		return records(list, c, key);
	}

	/** Act 311: Note becomes the player's note on each friend of UinList. */
	private Reply setNote(Call c) {
		for (String uin : c.str("UinList", "").split(",")) {
			Friend f = state.friendsOf(c.user.uin).get(uin.trim());
			if (f != null) {
				f.note = c.str("Note", "");
				f.updateTime = System.currentTimeMillis();
			}
		}
		return Reply.ok();
	}

	private Reply remark(Call c) {
		Friend f = state.friendsOf(c.user.uin).get(c.str("FriendUin", ""));
		if (f == null) {
			return Reply.error(314002);
		}
		return Reply.ok().put("Remark", f.note);
	}

	/** Act 315: all of the player's friends as a JSON array. */
	private Reply syncList(Call c) {
		List<Object> list = new ArrayList<>();
		for (Friend f : state.friendsOf(c.user.uin).values()) {
			list.add(Map.of("Uin", f.uin, "Comment", f.note, "UpdateTime", StandInState.time(f.updateTime)));
		}
		return Reply.ok().put("FriendList", list);
	}

	/** Act 331: the registered apps FriendUin has played. */
	private Reply friendApps(Call c) {
		Account a = state.accounts.get(c.str("FriendUin", ""));
		if (a == null) {
			return Reply.error(331002);
		}
		List<Object> apps = new ArrayList<>();
		for (Integer appId : a.apps) {
			StandInState.App app = state.app(appId);
			if (app != null) {
				apps.add(Map.of("Id", String.valueOf(app.appId), "Name", app.name, "CheckSum", StandInState.NO_IMAGE,
						"Desc", "", "Grade", "0", "Opinion", ""));
			}
		}
		return Reply.ok().put("TotalCount", String.valueOf(apps.size()))
				.put("AppList", StandInState.page(apps, c.pageNo(), c.pageSize()));
	}

	/**
	 * Act 451: the command of a tag "[command]text[/]" in one of the player's system messages:
	 * "101|1|x|uin" accepts uin's friend request, "102|uin|amount" recharges uin's balance from the
	 * player's, "103|uin|text" sends text to uin as the player's message. ErrorCode "0" when done.
	 * (The pay tag "101|2|serial" of act 106's message is answered before, by ShopCommands.payTag.)
	 */
	private Reply commandTag(Call c) {
		String tag = c.str("CommandTag", "");
		String[] p = tag.split("\\|", 3);
		boolean sent = false;
		for (StandInState.SysMessage m : state.sysMessages) {
			sent |= m.uin.equals(c.user.uin) && m.content.contains("[" + tag + "]");
		}
		if (!sent || p.length < 3) {
			return tagResult("451002", "Unknown command");
		}
		if (tag.startsWith("101|1|") && p[2].startsWith("x|")) {
			String from = p[2].substring(2);
			Map<String, String> pending = state.friendRequests.get(c.user.uin);
			if (pending == null || !pending.containsKey(from)) {
				return tagResult("451003", "No such friend request");
			}
			state.befriend(c.user.uin, from, pending.get(from));
			return tagResult("0", "");
		}
		Account other = state.accounts.get(p[1]);
		if (!p[0].equals("102") && !p[0].equals("103")) {
			return tagResult("451002", "Unknown command");
		}
		if (other == null) {
			return tagResult("451003", "No such player");
		}
		if (p[0].equals("102")) {
			double amount = Double.parseDouble(p[2]);
			// a negative amount would take from the other player: answered as too low
			if (!(amount >= 0) || c.user.balance < amount) {
				return tagResult("451004", "Your balance is too low");
			}
			c.user.balance -= amount;
			other.balance += amount;
			return tagResult("0", "");
		}
		StandInState.Message m = new StandInState.Message();
		m.msgId = state.nextId();
		m.from = c.user.uin;
		m.to = other.uin;
		m.content = p[2];
		m.time = System.currentTimeMillis();
		state.messages.add(m);
		return tagResult("0", "");
	}

	private static Reply tagResult(String code, String text) {
		return Reply.ok().put("ErrorCode", code).put("ErrorText", text);
	}
}
