/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Service commands: feedback (463-469, 462; customer service answers through the test-facing
 * API), service info (461), promotions (1001-1005), sharing (431, 432), module switches (53), new
 * apps (54), channel report (97), 40; and the game-center commands of path B: 1 start page (the
 * notices a test added), 2 pause page and 3 exit page (the ads a test added) and 4 message summary.
 */
package com.nd.commplatform.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.App;
import com.nd.commplatform.stub.StandInState.Feedback;
import com.nd.commplatform.stub.StandInState.Promotion;
import com.nd.commplatform.stub.StandInState.Release;

final class ServiceCommands {

	private final StandInState state;
	private final MessageCommands messages;

	ServiceCommands(StandInState state) {
		this.state = state;
		this.messages = new MessageCommands(state);
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 40: return Reply.ok();
		case 53: return moduleSwitches(c);
		case 54: return newApps(c);
		case 97: state.channelReports.add(new java.util.LinkedHashMap<>(c.params));
			return Reply.ok();
		case 431:
		case 432: return share(c);
		case 461: return serviceInfo(c);
		case 462: return submit(c, c.str("Type", ""), c.str("Content", ""));
		case 463: return Reply.ok().put("FeedbackTypeList", feedbackTypes()).put("ServiceInfoList", serviceContacts(c))
				.put("UpdateTime", state.configStamp);
		case 464: return menu(c);
		case 465: return Reply.ok().put("ServiceInfoList", new ArrayList<>()).put("UpdateTime", state.configStamp);
		case 466: return submit(c, c.str("FeedbackTypeId", ""), c.str("Content", ""));
		case 467: return feedbackList(c);
		case 468: return feedbackDetail(c);
		case 469: return evaluate(c);
		case 1001: return promotions(c);
		case 1002: return takePromotion(c);
		case 1003: return awards(c);
		case 1004: return state.promotionsTaken.getOrDefault(c.user.uin, Set.of()).contains(c.appId) ? Reply.ok() : Reply.error(1004002);
		case 1005: return appUpdate(c);
		default: return null;
		}
	}

	/** Path B (game-center) commands. */
	Reply pathB(Call c) {
		switch (c.act) {
		case 1: return Reply.ok().put("ADList", new ArrayList<>()).put("ActivityADList", new ArrayList<Object>(state.startNotices))
				.put("AdLastModified", state.configStamp).put("ActivityAdLastModified", state.configStamp);
		case 2:
		case 3: return Reply.ok().put("ADList", new ArrayList<Object>(c.act == 2 ? state.pauseAds : state.exitAds)).put("Rank", new ArrayList<>())
				.put("LastModified", state.configStamp);
		case 4: return messages.summary(c);
		default: return null;
		}
	}

	private List<Object> feedbackTypes() {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : state.feedbackTypes.entrySet()) {
			list.add(Map.of("FeedbackTypeId", e.getKey(), "FeedbackTypeName", e.getValue(), "FeedbackBelong", "0"));
		}
		return list;
	}

	/**
	 * Act 464: with a MenuValue the questions filed under it, else the menu and the time of the
	 * newest answer to the player's feedback ("" when none).
	 */
	private Reply menu(Call c) {
		String value = c.str("MenuValue", "");
		if (!value.isEmpty()) {
			List<Object> faqs = new ArrayList<>();
			for (String[] q : state.faqs.getOrDefault(value, List.of())) {
				faqs.add(Map.of("Title", q[0], "Content", q[1], "CreateTime", q[2]));
			}
			return Reply.ok().put("FAQList", faqs).put("UpdateTime", state.configStamp);
		}
		List<Object> menu = new ArrayList<>();
		for (String[] m : state.feedbackMenu) {
			menu.add(Map.of("MenuName", m[0], "MenuValue", m[1], "MenuType", m[2]));
		}
		long replied = 0;
		for (Feedback f : state.feedbacks) {
			if (c.user != null && f.uin.equals(c.user.uin)) {
				replied = Math.max(replied, f.replyTime);
			}
		}
		return Reply.ok().put("MenuList", menu).put("UpdateTime", state.configStamp)
				.put("LatestReplyTime", replied == 0 ? "" : StandInState.time(replied));
	}

	/** The app's customer service, for the feedback types of FeedbackBelong 0: {Note, Phone, Type, OtherContacts}. */
	private List<Object> serviceContacts(Call c) {
		App app = state.app(c.session != null ? c.session.appId : c.appId);
		List<Object> list = new ArrayList<>();
		list.add(Map.of("Note", app == null ? "" : app.name, "Phone", app == null ? "" : app.servicePhone,
				"Type", "0", "OtherContacts", ""));
		return list;
	}

	private Reply submit(Call c, String typeId, String content) {
		if (content.trim().isEmpty()) {
			return Reply.error(c.act * 1000 + 2);
		}
		Feedback f = new Feedback();
		f.id = state.nextId();
		f.uin = c.user.uin;
		f.typeId = typeId;
		f.content = content;
		f.time = System.currentTimeMillis();
		f.items.add(new String[] { "0", content, StandInState.time(f.time) });
		state.feedbacks.add(f);
		return Reply.ok();
	}

	/** Act 467: the player's feedback, newest first; Status 0 = no reply yet (the stand-in never replies). */
	private Reply feedbackList(Call c) {
		List<Object> list = new ArrayList<>();
		for (Feedback f : state.feedbacks) {
			if (f.uin.equals(c.user.uin)) {
				list.add(0, Map.of("FeedbackId", f.id, "Content", f.content, "Status", String.valueOf(f.status),
						"FeedbackTime", StandInState.time(f.time)));
			}
		}
		return Reply.ok().put("FeedbackList", list);
	}

	private Feedback feedback(Call c) {
		for (Feedback f : state.feedbacks) {
			if (f.id.equals(c.str("FeedbackId")) && f.uin.equals(c.user.uin)) {
				return f;
			}
		}
		return null;
	}

	/** Act 468: the conversation of one feedback (ItemType 0 the player, 1 customer service) and its Status. */
	private Reply feedbackDetail(Call c) {
		Feedback f = feedback(c);
		if (f == null) {
			return Reply.error(468002);
		}
		List<Object> items = new ArrayList<>();
		for (String[] item : f.items) {
			items.add(Map.of("ItemType", item[0], "Content", item[1], "FeedbackTime", item[2]));
		}
		return Reply.ok().put("FeedbackItem", items).put("Status", String.valueOf(f.status));
	}

	/**
	 * Act 469: the player's answer to the conversation. Evaluate 1 keeps it going (a Note becomes
	 * the player's next item and waits for an answer); any other rating closes it.
	 */
	private Reply evaluate(Call c) {
		Feedback f = feedback(c);
		if (f == null) {
			return Reply.error(469002);
		}
		f.evaluate = c.str("Evaluate", "");
		f.note = c.str("Note", "");
		if ("1".equals(f.evaluate)) {
			if (!f.note.trim().isEmpty()) {
				f.items.add(new String[] { "0", f.note, StandInState.time(System.currentTimeMillis()) });
				f.status = 0;
			}
		} else {
			f.status = 2;
		}
		return Reply.ok();
	}

	/** Act 461: the app's service provider: its registered name. */
	private Reply serviceInfo(Call c) {
		App app = state.app(c.session != null ? c.session.appId : c.appId);
		return Reply.ok().put("Merchant", app == null ? "" : app.name).put("ServicePhone", app == null ? "" : app.servicePhone);
	}

	/**
	 * Acts 431 / 432: posts Content (and ImageData, Base64) to each third-party account type of
	 * AccountType ("1" or "1,3"); every type needs a bound account of the player (else 431002 /
	 * 432002 and nothing is posted); act 432 to AccountId also invites that account.
	 */
	private Reply share(Call c) {
		List<String> types = new ArrayList<>();
		for (String type : c.str("AccountType", "").split(",")) {
			boolean bound = false;
			for (String account : c.user.thirdAccounts) {
				bound |= account.startsWith(type.trim() + ":");
			}
			if (!bound) {
				return Reply.error(c.act * 1000 + 2);
			}
			types.add(type.trim());
		}
		for (String type : types) {
			state.posts.add(new String[] { c.user.uin, type, c.str("Content", ""), c.str("ImageData") });
			if (c.act == 432) {
				state.thirdInvites.add(c.user.uin + ">" + type + ":" + c.str("AccountId", ""));
			}
		}
		return Reply.ok();
	}

	/** Act 53: the module switches of AppId that a test set. */
	private Reply moduleSwitches(Call c) {
		List<Object> list = new ArrayList<>();
		App app = state.app(c.num("AppId", 0));
		if (app != null) {
			for (Map.Entry<Integer, Boolean> e : app.modules.entrySet()) {
				list.add(Map.of("ModuleId", String.valueOf(e.getKey()), "IsEnable", e.getValue() ? "1" : "0"));
			}
		}
		return Reply.ok().put("ModuleList", list);
	}

	/** Act 54: the number of app releases added since LastTime (ms), and the time now. */
	private Reply newApps(Call c) {
		long since;
		try {
			since = Long.parseLong(c.str("LastTime", "0"));
		} catch (NumberFormatException e) {
			since = 0;
		}
		int n = 0;
		for (Release r : state.releases) {
			if (r.time > since) {
				n++;
			}
		}
		Map<String, Object> num = new LinkedHashMap<>();
		num.put("CurrentTime", String.valueOf(System.currentTimeMillis()));
		num.put("NewProductNum", String.valueOf(n));
		return Reply.ok().put("ProductNum", num);
	}

	private Release newestRelease(int appId) {
		Release newest = null;
		for (Release r : state.releases) {
			if (r.appId == appId && (newest == null || AccountCommands.compareVersions(r.version, newest.version) > 0)) {
				newest = r;
			}
		}
		return newest;
	}

	/** Act 1001: the promoted apps (not the asking app), at most MaxDisplay (0 = all). */
	private Reply promotions(Call c) {
		int max = c.num("MaxDisplay", 0);
		int own = c.session != null ? c.session.appId : c.appId;
		List<Object> list = new ArrayList<>();
		for (Promotion p : state.promotions) {
			if (p.targetAppId == own || (max > 0 && list.size() >= max)) {
				continue;
			}
			App app = state.app(p.targetAppId);
			Release r = newestRelease(p.targetAppId);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("SoftIdentify", r == null ? "" : r.identifier);
			m.put("AppId", String.valueOf(p.targetAppId));
			m.put("AppName", app == null ? "" : app.name);
			m.put("CheckSum", StandInState.NO_IMAGE);
			m.put("GoodsName", p.goodsName);
			m.put("AwardCount", String.valueOf(p.awardCount));
			m.put("Note", p.note);
			m.put("Ext", "");
			list.add(m);
		}
		return Reply.ok().put("AppList", list);
	}

	private Promotion promotion(int targetAppId) {
		for (Promotion p : state.promotions) {
			if (p.targetAppId == targetAppId) {
				return p;
			}
		}
		return null;
	}

	/** Act 1002: the player takes up the promotion of TargetAppId (1002002 when there is none). */
	private Reply takePromotion(Call c) {
		int target = c.num("TargetAppId", 0);
		if (promotion(target) == null) {
			return Reply.error(1002002);
		}
		state.promotionsTaken.computeIfAbsent(c.user.uin, k -> new java.util.LinkedHashSet<>()).add(target);
		return Reply.ok();
	}

	/** Act 1003: the awards of the promotions the player took up. */
	private Reply awards(Call c) {
		List<Object> notices = new ArrayList<>();
		List<Object> goods = new ArrayList<>();
		for (Integer target : state.promotionsTaken.getOrDefault(c.user.uin, Set.of())) {
			Promotion p = promotion(target);
			App app = state.app(target);
			String name = app == null ? "" : app.name;
			notices.add(name + ": " + p.awardCount + " x " + p.goodsName);
			goods.add(Map.of("AppId", String.valueOf(target), "AppName", name, "GoodsName", p.goodsName,
					"AwardCount", String.valueOf(p.awardCount)));
		}
		return Reply.ok().put("Notices", notices).put("AppGoodsList", goods);
	}

	/** Act 1005: the newest release of AppId (1005002 when none was added). */
	private Reply appUpdate(Call c) {
		Release r = newestRelease(c.num("AppId", 0));
		if (r == null) {
			return Reply.error(1005002);
		}
		return Reply.ok().put("AppVersion", r.version).put("DownloadUrl", r.url).put("SoftSize", String.valueOf(r.size))
				.put("SoftIdentify", r.identifier);
	}
}
