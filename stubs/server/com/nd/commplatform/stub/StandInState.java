/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * The in-memory state the stand-in answers from: apps, accounts, sessions, friends, messages, scores,
 * achievements, products, orders and balances. Only the commands and the seeding calls of
 * PlatformStandIn change it.
 */
package com.nd.commplatform.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StandInState {

	/** Check sum meaning "no image". */
	static final String NO_IMAGE = "ffffffffffffffffffffffffffffffff";

	static final class App {
		int appId;
		String appKey;
		String name;
		String servicePhone = "";
		/** The channel act 1 hands the app's clients (null: none). */
		String channel;

		String currencyName;
		String currencyUnit;
		int currencyRatio = 1;
		boolean customCurrency;
		/** Module id (1 leaderboards, 2 achievements) -> enabled, as act 53 answers it. */
		final Map<Integer, Boolean> modules = new LinkedHashMap<>();
	}

	static final class Account {
		String uin;
		String userName;
		String password;
		String nickName;
		boolean guest;
		String autoLoginSign;
		String lastUploadContactTime = "";
		int contacts;
		String bornYear = "";
		String bornMonth = "";
		String bornDay = "";
		String sex = "0";
		String province = "";
		String city = "";
		String trueName = "";
		String emotion = "";
		String point = "0";
		String phoneNum;
		byte[] photo;
		String photoCheckSum = NO_IMAGE;
		/** 0 anyone may add, 1 needs approval, 2 nobody. */
		String canAdd = "0";
		String canPayPassword = "0";
		String canPassword = "1";
		double balance;
		/** Third-party identities bound to this account: "type:name". */
		Set<String> thirdAccounts = new LinkedHashSet<>();
		/** Those of thirdAccounts bound by name only, not yet verified with their password (act 31). */
		Set<String> unverifiedThirdAccounts = new LinkedHashSet<>();
		Set<Integer> apps = new LinkedHashSet<>();
	}

	static final class ThirdIdentity {
		int type;
		String name;
		String password;
		String uin;
	}

	/** A third-party platform the login screen offers; clientLogin 1 = account form, else web sign-in. */
	static final class ThirdPlatform {
		String type;
		String name;
		int clientLogin;
	}

	static final class Session {
		String id;
		int appId;
		String uin;
		Set<String> deviceIds = new LinkedHashSet<>();
	}

	static final class Friend {
		String uin;
		String note = "";
		long updateTime;
	}

	static final class Message {
		String msgId;
		String from;
		String to;
		String content;
		long time;
		boolean read;
	}

	static final class SysMessage {
		String msgId;
		String uin;
		int appId;
		String sender;
		String title;
		String content;
		long time;
		boolean read;
	}

	/** An entry of a player's activity feed. */
	static final class Activity {
		String msgId;
		String uin;
		int appId;
		int type;
		String content;
		long time;
	}

	static final class Board {
		int appId;
		String id;
		String name;
		String description;
	}

	static final class Score {
		String uin;
		long score;
		String displayText;
		long time;
	}

	static final class Achievement {
		int appId;
		String id;
		String name;
		String description;
		String completeValue;
	}

	static final class Unlock {
		String currentValue;
		String displayText;
		long time;
	}

	static final class Category {
		int appId;
		String id;
		String name;
	}

	static final class Product {
		int appId;
		String id;
		String name;
		String cateId;
		double originPrice;
		double salePrice;
		/** Bit set: 1 permanent, 2 subscription (count and days), 4 consumable. */
		int feeType;
		String unit = "";
		String desc = "";
		int authCntPerGoods;
		int timeLong;
		/** 0 = no limit. */
		int buyLimitPerUser;
		/** Units left; -1 = no stock limit. */
		int stockCount;
	}

	static final class Order {
		String serial;
		String uin;
		int appId;
		String productId;
		String productName;
		int count;
		double amount;
		boolean paid;
		String payDescription = "";
		String extra = "";
		/** The player asked to pay this order for its owner (act 106), else null. */
		String payer;
		long time;
	}

	/** What a player owns of a product. */
	static final class Holding {
		String productId;
		int remainCnt;
		long startTime;
		long endTime;
	}

	static final class Feedback {
		String id;
		String uin;
		String typeId;
		String content;
		long time;
		/** 0 waiting for an answer, 1 answered, 2 closed by the player's rating. */
		int status;
		String evaluate;
		String note;
		/** The conversation: {ItemType (0 the player, 1 customer service), Content, FeedbackTime}. */
		final List<String[]> items = new ArrayList<>();
		long replyTime;
	}

	static final class Release {
		int appId;
		String identifier;
		String name;
		String version;
		int mustUpdate;
		String updateLog;
		String url;
		long size;
		long time;
	}

	static final class Promotion {
		int targetAppId;
		String goodsName;
		int awardCount;
		String note;
	}

	final Map<Integer, App> apps = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, ThirdIdentity> thirdIdentities = new LinkedHashMap<>();
	final List<ThirdPlatform> thirdPlatforms = new ArrayList<>();
	/** Access tokens the third-party sign-in page handed out -> "type:name" of the identity. */
	final Map<String, String> accessTokens = new HashMap<>();
	/** The stand-in's base address, "http://127.0.0.1:PORT/". */
	String address;
	/** The number the platform's SMS come from. */
	final String smsNumber = "10690000000";
	/** SMS the platform sent: {phone, body}. */
	final List<String[]> smsSent = new ArrayList<>();
	/** Uin -> {phone, code} of the last verification code sent for binding or a password reset. */
	final Map<String, String[]> bindCodes = new HashMap<>();
	/** Uins whose reset code was checked (act 61): the next act 62 sets their password. */
	final Set<String> passwordResets = new HashSet<>();
	/** Act 55 asks players without a phone to bind one. */
	boolean phoneBindPrompt;
	/** Third-party invitations sent (act 432): "inviter uin>type:account". */
	final Set<String> thirdInvites = new HashSet<>();
	final Map<String, Session> sessions = new HashMap<>();
	/** Device id -> names of the accounts that logged in on it. */
	final Map<String, Set<String>> deviceAccounts = new HashMap<>();
	/** Uin -> friends by uin. */
	final Map<String, Map<String, Friend>> friends = new HashMap<>();
	/** Target uin -> (requesting uin -> note) of friend requests waiting for an answer. */
	final Map<String, Map<String, String>> friendRequests = new HashMap<>();
	/** "kind:id" -> icon image: kind 0 the icon of an app (act 14), 1-4 the IconType of act 52. */
	final Map<String, byte[]> icons = new HashMap<>();
	final List<Message> messages = new ArrayList<>();
	final List<SysMessage> sysMessages = new ArrayList<>();
	final List<Activity> activities = new ArrayList<>();
	final List<Board> boards = new ArrayList<>();
	/** Board id -> uin -> best score. */
	final Map<String, Map<String, Score>> scores = new HashMap<>();
	final List<Achievement> achievements = new ArrayList<>();
	/** Uin -> achievement id -> unlock. */
	final Map<String, Map<String, Unlock>> unlocks = new HashMap<>();
	final List<Category> categories = new ArrayList<>();
	final List<Product> products = new ArrayList<>();
	final Map<String, Order> orders = new LinkedHashMap<>();
	/** Credits made by tests: {uin, time, serial, type, amount}. */
	final List<String[]> recharges = new ArrayList<>();
	/** Uin -> product id -> holding. */
	final Map<String, Map<String, Holding>> holdings = new HashMap<>();
	/** Use signs handed out by act 608 and not yet confirmed by act 609. */
	final Set<String> useSigns = new HashSet<>();
	final List<Feedback> feedbacks = new ArrayList<>();
	/** Feedback type id -> name. */
	final Map<String, String> feedbackTypes = new LinkedHashMap<>();
	/** Channel reports (act 97): {IMEI, Platform, PlatformVersion, ChannelId}. */
	final List<Map<String, Object>> channelReports = new ArrayList<>();
	/** Text notices of the start page (path B 1 ActivityADList), as the library reads them. */
	final List<Map<String, Object>> startNotices = new ArrayList<>();
	/** Posts made to third-party platforms: {uin, account type, content, Base64 image or null}. */
	final List<String[]> posts = new ArrayList<>();
	/** The feedback menu: {MenuName, MenuValue, MenuType}. */
	final List<String[]> feedbackMenu = new ArrayList<>();
	/** Menu value -> its questions: {Title, Content, CreateTime}. */
	final Map<String, List<String[]>> faqs = new HashMap<>();
	final List<Release> releases = new ArrayList<>();
	final List<Promotion> promotions = new ArrayList<>();
	/** Uin -> target app ids of promotions the player took up. */
	final Map<String, Set<Integer>> promotionsTaken = new HashMap<>();
	/** Stat records the library posted. */
	final List<Object> stats = new ArrayList<>();
	/** Act -> how many request packets of it came in. */
	final Map<Integer, Integer> requestCounts = new HashMap<>();
	/** Texts served to GET base + key. */
	final Map<String, String> texts = new HashMap<>();
	/** Files served to GET base + path. */
	final Map<String, byte[]> files = new HashMap<>();
	String platformVersion;
	String platformVersionData = "";
	/** Ads of the pause page (path B 2) and of the exit page (path B 3). */
	final List<Map<String, Object>> pauseAds = new ArrayList<>();
	final List<Map<String, Object>> exitAds = new ArrayList<>();
	/** Stamp of the start-up / pause / exit configuration. */
	final String configStamp = time(System.currentTimeMillis());

	private long nextUin = 100001;
	private long nextId = 1;

	String nextId() {
		return String.valueOf(nextId++);
	}

	Account newAccount(String userName, String password, boolean guest) {
		Account a = new Account();
		a.uin = String.valueOf(nextUin++);
		a.userName = userName != null ? userName : "guest" + a.uin;
		a.password = password;
		a.nickName = a.userName;
		a.guest = guest;
		accounts.put(a.uin, a);
		return a;
	}

	Account byName(String userName) {
		if (userName == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (a.userName.equalsIgnoreCase(userName)) {
				return a;
			}
		}
		return null;
	}

	Session newSession(int appId) {
		Session s = new Session();
		s.id = UUID.randomUUID().toString().replace("-", "");
		s.appId = appId;
		sessions.put(s.id, s);
		return s;
	}

	/** Binds the account to the session and remembers it on the session's devices. */
	void login(Session s, Account a) {
		s.uin = a.uin;
		a.apps.add(s.appId);
		if (!a.guest) {
			for (String device : s.deviceIds) {
				deviceAccounts.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(a.userName);
			}
		}
	}

	boolean online(String uin) {
		for (Session s : sessions.values()) {
			if (uin.equals(s.uin)) {
				return true;
			}
		}
		return false;
	}

	Map<String, Friend> friendsOf(String uin) {
		return friends.computeIfAbsent(uin, k -> new LinkedHashMap<>());
	}

	boolean areFriends(String a, String b) {
		return friendsOf(a).containsKey(b);
	}

	void befriend(String a, String b, String note) {
		long now = System.currentTimeMillis();
		Friend fa = new Friend();
		fa.uin = b;
		fa.updateTime = now;
		friendsOf(a).put(b, fa);
		Friend fb = new Friend();
		fb.uin = a;
		fb.note = note == null ? "" : note;
		fb.updateTime = now;
		friendsOf(b).put(a, fb);
		Map<String, String> pending = friendRequests.get(a);
		if (pending != null) {
			pending.remove(b);
		}
		pending = friendRequests.get(b);
		if (pending != null) {
			pending.remove(a);
		}
	}

	void addActivity(String uin, int appId, int type, String content) {
		Activity act = new Activity();
		act.msgId = nextId();
		act.uin = uin;
		act.appId = appId;
		act.type = type;
		act.content = content;
		act.time = System.currentTimeMillis();
		activities.add(act);
	}

	SysMessage addSysMessage(String uin, int appId, String sender, String title, String content) {
		SysMessage m = new SysMessage();
		m.msgId = nextId();
		m.uin = uin;
		m.appId = appId;
		m.sender = sender;
		m.title = title;
		m.content = content;
		m.time = System.currentTimeMillis();
		sysMessages.add(m);
		return m;
	}

	Map<String, Holding> holdingsOf(String uin) {
		return holdings.computeIfAbsent(uin, k -> new LinkedHashMap<>());
	}

	Product product(String productId) {
		for (Product p : products) {
			if (p.id.equals(productId)) {
				return p;
			}
		}
		return null;
	}

	App app(int appId) {
		return apps.get(appId);
	}

	int age(Account a) {
		try {
			return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(a.bornYear);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String money(double amount) {
		return String.format(java.util.Locale.ROOT, "%.2f", amount);
	}

	/** A field of a ';'/','-delimited record: the delimiters are taken out. */
	static String field(String s) {
		return s == null ? "" : s.replace(',', ' ').replace(';', ' ');
	}

	/** The page pageNo (1-based) of pageSize items. */
	static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
		if (pageSize <= 0) {
			pageSize = 10;
		}
		int from = (Math.max(pageNo, 1) - 1) * pageSize;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
	}
}
