/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Message commands: 411 send, 412 conversations, 413 / 404 read, 405 new counts, 421 / 422 system
 * messages, 401 / 402 / 403 / 408 activity feeds, 406 app status, 407 template share.
 * Lists come newest first.
 */
package com.nd.commplatform.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;
import com.nd.commplatform.stub.StandInState.Activity;
import com.nd.commplatform.stub.StandInState.Message;
import com.nd.commplatform.stub.StandInState.SysMessage;

final class MessageCommands {

	private final StandInState state;

	MessageCommands(StandInState state) {
		this.state = state;
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 401: return friendsFeed(c, true);
		case 402: return userFeed(c);
		case 403: return appFeed(c);
		case 404: return message(c);
		case 405: return Reply.ok().put("NewMsgCount", String.valueOf(unreadMessages(c.user.uin)))
				.put("NewSysMsgCount", String.valueOf(unreadSysMessages(c.user.uin)));
		case 406: return state.app(c.num("AppId", 0)) != null ? Reply.ok() : Reply.error(406002);
		case 407: return template(c);
		case 408: return friendsFeed(c, false);
		case 411: return send(c);
		case 412: return conversations(c);
		case 413: return conversation(c);
		case 421: return sysMessages(c);
		case 422: return sysMessage(c);
		default: return null;
		}
	}

	int unreadMessages(String uin) {
		int n = 0;
		for (Message m : state.messages) {
			if (m.to.equals(uin) && !m.read) {
				n++;
			}
		}
		return n;
	}

	int unreadSysMessages(String uin) {
		int n = 0;
		for (SysMessage m : state.sysMessages) {
			if (m.uin.equals(uin) && !m.read) {
				n++;
			}
		}
		return n;
	}

	private static <T> List<T> newestFirst(List<T> list) {
		List<T> out = new ArrayList<>(list);
		java.util.Collections.reverse(out);
		return out;
	}

	/** Act 411: 411002 no such player, 411005 empty content. */
	private Reply send(Call c) {
		String to = c.str("FriendUin", "");
		if (!state.accounts.containsKey(to)) {
			return Reply.error(411002);
		}
		String content = c.str("Content", "");
		if (content.isEmpty()) {
			return Reply.error(411005);
		}
		Message m = new Message();
		m.msgId = state.nextId();
		m.from = c.user.uin;
		m.to = to;
		m.content = content;
		m.time = System.currentTimeMillis();
		state.messages.add(m);
		return Reply.ok().put("MsgId", m.msgId);
	}

	/** Act 412: one entry per player the player exchanged messages with: the latest message and the unread count. */
	private Reply conversations(Call c) {
		String me = c.user.uin;
		Map<String, Message> latest = new LinkedHashMap<>();
		Map<String, Integer> unread = new LinkedHashMap<>();
		for (Message m : newestFirst(state.messages)) {
			if (!m.from.equals(me) && !m.to.equals(me)) {
				continue;
			}
			String other = m.from.equals(me) ? m.to : m.from;
			latest.putIfAbsent(other, m);
			if (m.to.equals(me) && !m.read) {
				unread.merge(other, 1, Integer::sum);
			}
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, Message> e : latest.entrySet()) {
			Account other = state.accounts.get(e.getKey());
			int n = unread.getOrDefault(e.getKey(), 0);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("MsgId", e.getValue().msgId);
			item.put("Uin", other.uin);
			item.put("NickName", other.nickName);
			item.put("CheckSum", other.photoCheckSum);
			item.put("Content", e.getValue().content);
			item.put("SendTime", StandInState.time(e.getValue().time));
			item.put("NewCount", String.valueOf(n));
			item.put("State", n == 0 ? "1" : "0");
			list.add(item);
		}
		return Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("MsgList", StandInState.page(list, c.pageNo(), c.pageSize()));
	}

	/** Act 413: the messages between the player and FriendUin; those the player received become read. */
	private Reply conversation(Call c) {
		String me = c.user.uin;
		String other = c.str("FriendUin", "");
		List<Message> all = new ArrayList<>();
		for (Message m : newestFirst(state.messages)) {
			if ((m.from.equals(me) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me))) {
				all.add(m);
			}
		}
		List<Object> list = new ArrayList<>();
		for (Message m : StandInState.page(all, c.pageNo(), c.pageSize())) {
			if (m.to.equals(me)) {
				m.read = true;
			}
			list.add(Map.of("MsgId", m.msgId, "Uin", m.from, "Content", m.content, "SendTime", StandInState.time(m.time)));
		}
		return Reply.ok().put("TotalCount", String.valueOf(all.size())).put("MsgList", list);
	}

	/** Act 404: one message the player sent or received; a received one becomes read. */
	private Reply message(Call c) {
		for (Message m : state.messages) {
			if (m.msgId.equals(c.str("MsgId")) && (m.to.equals(c.user.uin) || m.from.equals(c.user.uin))) {
				if (m.to.equals(c.user.uin)) {
					m.read = true;
				}
				return Reply.ok().put("Content", m.content);
			}
		}
		return Reply.error(404002);
	}

	private Reply sysMessages(Call c) {
		List<Object> list = new ArrayList<>();
		for (SysMessage m : newestFirst(state.sysMessages)) {
			if (m.uin.equals(c.user.uin)) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("MsgId", m.msgId);
				item.put("Sender", m.sender);
				item.put("AppId", String.valueOf(m.appId));
				item.put("CheckSum", StandInState.NO_IMAGE);
				item.put("Content", m.content);
				item.put("SendTime", StandInState.time(m.time));
				item.put("State", m.read ? "1" : "0");
				list.add(item);
			}
		}
		return Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("MsgList", StandInState.page(list, c.pageNo(), c.pageSize()));
	}

	/** Act 422: one system message of the player; it becomes read. */
	private Reply sysMessage(Call c) {
		for (SysMessage m : state.sysMessages) {
			if (m.msgId.equals(c.str("MsgId")) && m.uin.equals(c.user.uin)) {
				m.read = true;
				return Reply.ok().put("MsgId", m.msgId).put("Title", m.title).put("Content", m.content);
			}
		}
		return Reply.error(422002);
	}

	/** Acts 401 / 408: the activity of the player's friends. */
	private Reply friendsFeed(Call c, boolean withCounts) {
		List<Object> list = new ArrayList<>();
		for (Activity a : newestFirst(state.activities)) {
			if (state.areFriends(c.user.uin, a.uin)) {
				Account who = state.accounts.get(a.uin);
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("MsgId", a.msgId);
				item.put("FriendUin", who.uin);
				item.put("NickName", who.nickName);
				if (withCounts) {
					item.put("CheckSum", who.photoCheckSum);
				}
				item.put("Type", String.valueOf(a.type));
				item.put("Content", a.content);
				item.put("SendTime", StandInState.time(a.time));
				list.add(item);
			}
		}
		Reply r = Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("MsgList", StandInState.page(list, c.pageNo(), c.pageSize()));
		if (withCounts) {
			r.put("NewMsgCount", String.valueOf(unreadMessages(c.user.uin)))
					.put("NewSysMsgCount", String.valueOf(unreadSysMessages(c.user.uin)));
		}
		return r;
	}

	/** Act 402: the activity of FriendUin. */
	private Reply userFeed(Call c) {
		List<Object> list = new ArrayList<>();
		for (Activity a : newestFirst(state.activities)) {
			if (a.uin.equals(c.str("FriendUin"))) {
				list.add(Map.of("MsgId", a.msgId, "Content", a.content, "Type", String.valueOf(a.type),
						"SendTime", StandInState.time(a.time)));
			}
		}
		return Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("MsgList", StandInState.page(list, c.pageNo(), c.pageSize()));
	}

	/** Act 403: the activity of FriendUin in AppId (of Type, when given and not 0). */
	private Reply appFeed(Call c) {
		int appId = c.num("AppId", 0);
		int type = c.num("Type", 0);
		List<Object> list = new ArrayList<>();
		for (Activity a : newestFirst(state.activities)) {
			if (a.uin.equals(c.str("FriendUin")) && (appId == 0 || a.appId == appId) && (type == 0 || a.type == type)) {
				list.add(Map.of("MsgId", a.msgId, "Content", a.content, "SendTime", StandInState.time(a.time)));
			}
		}
		return Reply.ok().put("TotalCount", String.valueOf(list.size()))
				.put("MsgList", StandInState.page(list, c.pageNo(), c.pageSize()));
	}

	/** Act 407: a shared template ({"TemplateId":n,"ParamList":{...}}) goes to the player's activity feed. */
	private Reply template(Call c) {
		Object params = c.params.get("ParamList");
		if (c.str("TemplateId") == null) {
			return Reply.error(407002);
		}
		state.addActivity(c.user.uin, c.session.appId, 2, params instanceof Map
				? String.join(" ", ((Map<?, ?>) params).values().stream().map(String::valueOf).toArray(String[]::new))
				: "");
		return Reply.ok();
	}

	/** Path B command 4: the player's unread messages in summary. */
	Reply summary(Call c) {
		if (c.user == null) {
			return Reply.sessionInvalid();
		}
		Message last = null;
		for (Message m : state.messages) {
			if (m.to.equals(c.user.uin) && !m.read) {
				last = m;
			}
		}
		return Reply.ok().put("MsgCount", String.valueOf(unreadMessages(c.user.uin)))
				.put("MsgSummary", last == null ? "" : last.content)
				.put("MsgId", last == null ? "0" : last.msgId);
	}
}
