/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Leaderboard and achievement commands: 501 submit scores, 502 boards, 503 ranking, 510 unlock /
 * progress, 511 achievements. A player's score on a board is the best one submitted; ranks are by
 * score, highest first, ties by who got there first.
 */
package com.nd.commplatform.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;
import com.nd.commplatform.stub.StandInState.Achievement;
import com.nd.commplatform.stub.StandInState.Board;
import com.nd.commplatform.stub.StandInState.Score;
import com.nd.commplatform.stub.StandInState.Unlock;

final class RankCommands {

	private static final long DAY = 24L * 3600 * 1000;

	private final StandInState state;

	RankCommands(StandInState state) {
		this.state = state;
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 501: return submit(c);
		case 502: return boards(c);
		case 503: return ranking(c);
		case 510: return unlock(c);
		case 511: return achievements(c);
		default: return null;
		}
	}

	private Board board(String id) {
		for (Board b : state.boards) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	private Achievement achievement(String id) {
		for (Achievement a : state.achievements) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private static long number(Object v) {
		try {
			return (long) Double.parseDouble(String.valueOf(v));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Act 501: {"LeaderBoardList":[{LeaderBoardId,CurrentScore,...,DisplayText?}]}; 501002 for an unknown board. */
	private Reply submit(Call c) {
		List<Object> list = c.list("LeaderBoardList");
		for (Object o : list) {
			if (!(o instanceof Map) || board(String.valueOf(((Map<?, ?>) o).get("LeaderBoardId"))) == null) {
				return Reply.error(501002);
			}
		}
		for (Object o : list) {
			Map<?, ?> item = (Map<?, ?>) o;
			Board b = board(String.valueOf(item.get("LeaderBoardId")));
			long value = number(item.get("CurrentScore"));
			Map<String, Score> byUin = state.scores.computeIfAbsent(b.id, k -> new LinkedHashMap<>());
			Score s = byUin.get(c.user.uin);
			if (s == null || value > s.score) {
				s = new Score();
				s.uin = c.user.uin;
				s.score = value;
				Object text = item.get("DisplayText");
				s.displayText = text == null ? null : String.valueOf(text);
				s.time = System.currentTimeMillis();
				byUin.put(c.user.uin, s);
				state.addActivity(c.user.uin, b.appId, 2, c.user.nickName + " scored "
						+ (s.displayText != null ? s.displayText : String.valueOf(value)) + " on " + b.name);
			}
		}
		return Reply.ok();
	}

	/** Act 502: the boards of AppId. */
	private Reply boards(Call c) {
		int appId = c.num("AppId", c.session.appId);
		List<Object> list = new ArrayList<>();
		for (Board b : state.boards) {
			if (b.appId == appId) {
				list.add(Map.of("LeaderBoardId", b.id, "LeaderBoardName", b.name, "Description", b.description,
						"CheckSum", StandInState.NO_IMAGE));
			}
		}
		return Reply.ok().put("LeaderBoardList", list).put("TotalCount", String.valueOf(list.size()));
	}

	/**
	 * Act 503: the ranking of LeaderBoardId. Type 1: Uin and Uin's friends only, else everyone.
	 * SubType 1: scores of the last day, 2: of the last 7 days, else all.
	 */
	private Reply ranking(Call c) {
		Board b = board(c.str("LeaderBoardId", ""));
		if (b == null) {
			return Reply.error(503002);
		}
		String uin = c.str("Uin", "");
		Account me = uin.isEmpty() ? c.user : state.accounts.get(uin);
		if (me == null) {
			me = c.user;
		}
		long since = c.num("SubType", 0) == 1 ? DAY : c.num("SubType", 0) == 2 ? 7 * DAY : 0;
		long now = System.currentTimeMillis();
		List<Score> ranked = new ArrayList<>();
		for (Score s : state.scores.getOrDefault(b.id, Map.of()).values()) {
			boolean inCircle = c.num("Type", 0) != 1 || s.uin.equals(me.uin) || state.areFriends(me.uin, s.uin);
			if (inCircle && (since == 0 || now - s.time <= since)) {
				ranked.add(s);
			}
		}
		ranked.sort(Comparator.comparingLong((Score s) -> -s.score).thenComparingLong(s -> s.time));
		List<Object> entries = new ArrayList<>();
		Map<String, Object> mine = null;
		for (int i = 0; i < ranked.size(); i++) {
			Map<String, Object> entry = rankEntry(ranked.get(i), i + 1);
			entries.add(entry);
			if (ranked.get(i).uin.equals(me.uin)) {
				mine = entry;
			}
		}
		Reply r = Reply.ok().put("UserLeaderBoardList", StandInState.page(entries, c.pageNo(), c.pageSize()))
				.put("TotalCount", String.valueOf(entries.size()))
				.put("MyLeaderBoard", mine);
		if (mine != null) {
			r.put("ShareText", me.nickName + " is number " + mine.get("UserRank") + " on " + b.name);
		}
		return r;
	}

	private Map<String, Object> rankEntry(Score s, int rank) {
		Account a = state.accounts.get(s.uin);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Uin", a.uin);
		m.put("NickName", a.nickName);
		m.put("CheckSum", a.photoCheckSum);
		m.put("Score", String.valueOf(s.score));
		m.put("UserRank", String.valueOf(rank));
		m.put("UpdateTime", StandInState.time(s.time));
		if (s.displayText != null) {
			m.put("DisplayText", s.displayText);
		}
		return m;
	}

	/** Act 510: {"AchievementList":[{AchievementId,CurrentValue,DisplayText}]}; 510002 for an unknown one. */
	private Reply unlock(Call c) {
		List<Object> list = c.list("AchievementList");
		for (Object o : list) {
			if (!(o instanceof Map) || achievement(String.valueOf(((Map<?, ?>) o).get("AchievementId"))) == null) {
				return Reply.error(510002);
			}
		}
		Map<String, Unlock> mine = state.unlocks.computeIfAbsent(c.user.uin, k -> new LinkedHashMap<>());
		for (Object o : list) {
			Map<?, ?> item = (Map<?, ?>) o;
			Achievement a = achievement(String.valueOf(item.get("AchievementId")));
			boolean before = mine.containsKey(a.id) && reached(a, mine.get(a.id));
			Unlock u = new Unlock();
			u.currentValue = item.get("CurrentValue") == null ? "" : String.valueOf(item.get("CurrentValue"));
			u.displayText = item.get("DisplayText") == null ? "" : String.valueOf(item.get("DisplayText"));
			u.time = System.currentTimeMillis();
			if (!before) {
				mine.put(a.id, u);
				if (reached(a, u)) {
					state.addActivity(c.user.uin, a.appId, 2, c.user.nickName + " unlocked " + a.name);
				}
			}
		}
		return Reply.ok();
	}

	/** Reached when there is no complete value, or the current value is at least the complete value. */
	private static boolean reached(Achievement a, Unlock u) {
		if (a.completeValue == null || a.completeValue.isEmpty()) {
			return true;
		}
		try {
			return Double.parseDouble(u.currentValue) >= Double.parseDouble(a.completeValue);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Act 511: the achievements of AppId with Uin's (default: the player's) progress. */
	private Reply achievements(Call c) {
		int appId = c.num("AppId", c.session.appId);
		String uin = c.str("Uin", "");
		Map<String, Unlock> theirs = state.unlocks.getOrDefault(uin.isEmpty() ? c.user.uin : uin, Map.of());
		List<Object> list = new ArrayList<>();
		for (Achievement a : state.achievements) {
			if (a.appId != appId) {
				continue;
			}
			Unlock u = theirs.get(a.id);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("AchievementId", a.id);
			m.put("AchievementName", a.name);
			m.put("Description", a.description);
			m.put("IsUnlock", u != null && reached(a, u) ? "1" : "0");
			m.put("CheckSum", StandInState.NO_IMAGE);
			if (u != null) {
				m.put("DisplayText", u.displayText);
				m.put("UpdateTime", StandInState.time(u.time));
				m.put("CurrentValue", u.currentValue);
			}
			if (a.completeValue != null && !a.completeValue.isEmpty()) {
				m.put("CompletValue", a.completeValue);
			}
			list.add(m);
		}
		return Reply.ok().put("AchievementList", StandInState.page(list, c.pageNo(), c.pageSize()))
				.put("TotalCount", String.valueOf(list.size()));
	}
}
