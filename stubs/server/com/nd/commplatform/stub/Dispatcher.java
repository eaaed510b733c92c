/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * The dispatcher: reads a request packet, finds its session, checks the login where the command
 * needs one, hands the command to the area that answers it and writes the response packet.
 */
package com.nd.commplatform.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dispatcher {

	/** One request: the header fields, the body's JSON object, the session and its player. */
	static final class Call {
		int act;
		boolean pathB;
		int appId;
		String sessionId;
		Map<String, Object> params = new LinkedHashMap<>();
		/** The body's JSON value when it is not an object (or null). */
		Object json;
		StandInState.Session session;
		StandInState.Account user;

		String str(String key) {
			Object v = params.get(key);
			return v instanceof String ? (String) v : null;
		}

		String str(String key, String def) {
			String v = str(key);
			return v == null ? def : v;
		}

		int num(String key, int def) {
			try {
				return (int) Double.parseDouble(str(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		double dbl(String key, double def) {
			try {
				return Double.parseDouble(str(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		@SuppressWarnings("unchecked")
		List<Object> list(String key) {
			Object v = params.get(key);
			return v instanceof List ? (List<Object>) v : new ArrayList<>();
		}

		int pageNo() {
			return num("PageNo", 1);
		}

		int pageSize() {
			return num("PageSize", 10);
		}
	}

	/** A result code and a JSON object body (null body = empty body). */
	static final class Reply {
		final int code;
		final Map<String, Object> body;

		private Reply(int code, Map<String, Object> body) {
			this.code = code;
			this.body = body;
		}

		static Reply ok() {
			return new Reply(0, new LinkedHashMap<>());
		}

		static Reply error(int code) {
			return new Reply(code, new LinkedHashMap<>());
		}

		static Reply sessionInvalid() {
			return new Reply(2, null);
		}

		Reply put(String key, Object value) {
			if (value != null) {
				body.put(key, value);
			}
			return this;
		}
	}

	/** Commands answered without a logged-in player. */
	private static final Set<Integer> OPEN = new HashSet<>(Arrays.asList(1, 2, 3, 7, 14, 15, 17, 18, 21, 32, 33, 34, 36, 39,
			52, 53, 54, 58, 61, 62, 90, 91, 92, 97, 98, 461, 463, 464, 465, 1001, 1005));

	/** Path B addresses end in ".../<command>/<page count>". */
	private static final Pattern PATH_B = Pattern.compile(".*/(\\d+)/\\d+/?$");

	private final StandInState state;
	private final AccountCommands accounts;
	private final ProfileCommands profile;
	private final FriendCommands friends;
	private final MessageCommands messages;
	private final RankCommands ranks;
	private final ShopCommands shop;
	private final ServiceCommands services;

	Dispatcher(StandInState state) {
		this.state = state;
		this.accounts = new AccountCommands(state);
		this.profile = new ProfileCommands(state);
		this.friends = new FriendCommands(state);
		this.messages = new MessageCommands(state);
		this.ranks = new RankCommands(state);
		this.shop = new ShopCommands(state);
		this.services = new ServiceCommands(state);
	}

	/** Answers one request packet with one response packet. */
	@SuppressWarnings("unchecked")
	byte[] answer(byte[] data, String path) {
		synchronized (state) {
			int appId = (data[42] & 0xff) | ((data[43] & 0xff) << 8) | ((data[44] & 0xff) << 16) | ((data[45] & 0xff) << 24);
			StandInState.App app = state.app(appId);
			PacketCodec.Packet p = PacketCodec.read(data, app == null ? null : app.appKey);
			int act = (data[35] & 0xff) | ((data[36] & 0xff) << 8);
			state.requestCounts.merge(act, 1, Integer::sum);
			Reply r;
			if (p == null || p.text == null) {
				// check sum wrong, or a body that no registered key opens
				r = Reply.error(1003);
			} else {
				Call c = new Call();
				c.act = p.act;
				c.appId = p.appId;
				c.sessionId = p.sessionId;
				Matcher m = PATH_B.matcher(path == null ? "" : path);
				c.pathB = m.matches() && Integer.parseInt(m.group(1)) == p.act;
				if (!p.text.trim().isEmpty()) {
					try {
						c.json = PacketCodec.parseJson(p.text.trim());
					} catch (RuntimeException e) {
						c.json = null;
					}
					if (c.json instanceof Map) {
						c.params = (Map<String, Object>) c.json;
					}
				}
				r = route(c);
			}
			byte[] body = r.body == null ? new byte[0] : PacketCodec.toJson(r.body).getBytes(StandardCharsets.UTF_8);
			return PacketCodec.reply(act, r.code, body);
		}
	}

	/** A pay web page: name is the page's file name, query its parameters, body what was posted. */
	byte[] page(String name, Map<String, String> query, byte[] body) {
		synchronized (state) {
			return shop.page(name, query, body).getBytes(StandardCharsets.UTF_8);
		}
	}

	private Reply route(Call c) {
		c.session = state.sessions.get(c.sessionId);
		c.user = c.session == null || c.session.uin == null ? null : state.accounts.get(c.session.uin);
		if (c.pathB) {
			Reply r = services.pathB(c);
			return r != null ? r : Reply.error(c.act * 1000 + 1);
		}
		if (c.user == null && !OPEN.contains(c.act)) {
			return c.act == 104 ? ShopCommands.payOrderSessionInvalid() : Reply.sessionInvalid();
		}
		Reply r = c.act == 451 ? shop.payTag(c) : null;
		if (r == null) {
			r = accounts.handle(c);
		}
		if (r == null) {
			r = profile.handle(c);
		}
		if (r == null) {
			r = friends.handle(c);
		}
		if (r == null) {
			r = messages.handle(c);
		}
		if (r == null) {
			r = ranks.handle(c);
		}
		if (r == null) {
			r = shop.handle(c);
		}
		if (r == null) {
			r = services.handle(c);
		}
		return r != null ? r : Reply.error(c.act * 1000 + 1);
	}
}
