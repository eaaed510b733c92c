/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * Payment and shop commands: 103 / 621 balance, 101 pay password, 104 pay an order with the balance,
 * 105 pay records, 106 ask friends to pay an order (451 "101|2|serial": the friend pays it), 108 / 112
 * order state, 6 / 202-209 recharge, 601-610 virtual shop, 622 buy with the balance, and the pay web
 * pages. Billing answers unpaid: balances start at 0 and only PlatformStandIn.credit adds to them; no
 * command or page here credits a balance.
 */
package com.nd.commplatform.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.nd.commplatform.stub.Dispatcher.Call;
import com.nd.commplatform.stub.Dispatcher.Reply;
import com.nd.commplatform.stub.StandInState.Account;
import com.nd.commplatform.stub.StandInState.App;
import com.nd.commplatform.stub.StandInState.Holding;
import com.nd.commplatform.stub.StandInState.Order;
import com.nd.commplatform.stub.StandInState.Product;

final class ShopCommands {

	// keys of act 104, as the library writes them (K_EXTRA carries the pay description)
	private static final String K_RESULT = "AD9A8C8A938BBC909B9A";
	private static final String K_PAY_RESULT = "BD9E939E919C9A";
	private static final String K_ORDER_SERIAL = "BC9090B08D9B9A8DAC9A8D969E93";
	private static final String K_PRODUCT_ID = "AF8D909B8A9C8BB69B";
	private static final String K_PRODUCT_NAME = "AF8D909B8A9C8BB19E929A";
	private static final String K_PRICE = "AF8D909B8A9C8BAF8D969C9A";
	private static final String K_COUNT = "AF8D909B8A9C8BBC908A918B";
	private static final String K_EXTRA = "AF9E86BB9A8C9C8D968F8B969091";

	private static final long DAY = 24L * 3600 * 1000;

	private final StandInState state;

	ShopCommands(StandInState state) {
		this.state = state;
	}

	/** Act 104 answers in its JSON result field, which the library reads instead of the header. */
	static Reply payOrderSessionInvalid() {
		return Reply.error(2).put(K_RESULT, "2");
	}

	Reply handle(Call c) {
		switch (c.act) {
		case 6: return Reply.ok().put("CanPayType", "0");
		case 101: return checkPayPassword(c);
		case 103: return Reply.ok().put("NeedCheckPayPassword", c.user.canPayPassword)
				.put("HasPassword", c.user.password != null ? "1" : "0")
				.put("Balance", StandInState.money(c.user.balance));
		case 104: return payOrder(c);
		case 105: return payRecords(c);
		case 106: return payForAnother(c);
		case 107: return Reply.error(c.act * 1000 + 1);
		case 108: return orderInfo(c);
		case 112: return orderStatus(c);
		case 202: return Reply.ok().put("HelpText", state.texts.getOrDefault("HelpText", ""));
		case 206:
		case 207:
		case 208: return Reply.error(c.act * 1000 + 1);
		case 209: return rechargeRecords(c);
		case 601: return categories(c);
		case 602: return Reply.ok().put("Promotion", state.texts.getOrDefault("Promotion" + c.appId, ""));
		case 603: return productList(c);
		case 604: return purchase(c);
		case 606: return purchasedList(c);
		case 607: return ownership(c);
		case 608: return use(c);
		case 609: return state.useSigns.remove(c.str("UseSign", "")) ? Reply.ok() : Reply.error(609002);
		case 610: return productInfo(c);
		case 621: return currencyBalance(c);
		case 622: return virtualPay(c);
		default: return null;
		}
	}

	/** Act 101: the pay password is the account password; 101003 when it does not match. */
	private Reply checkPayPassword(Call c) {
		if (c.user.password == null || !c.user.password.equals(c.str("PayPassword"))) {
			return Reply.error(101003).put("Result", "Wrong pay password");
		}
		return Reply.ok().put("NeedCheckPayPassword", c.user.canPayPassword);
	}

	/**
	 * Act 104: pays the order (price x count) from the balance. JSON result 0 with the balance left,
	 * 104002 balance too low, 104003 order already paid.
	 */
	private Reply payOrder(Call c) {
		String serial = c.str(K_ORDER_SERIAL, "");
		Order o = state.orders.get(serial);
		if (o != null && o.paid) {
			return Reply.ok().put(K_RESULT, "104003");
		}
		int count = Math.max(1, c.num(K_COUNT, 1));
		double amount = c.dbl(K_PRICE, 0) * count;
		if (o != null && o.uin.equals(c.user.uin)) {
			amount = o.amount;
		}
		// a negative price would credit the balance (so in 451 and on the pay page): answered as too low
		if (amount < 0 || c.user.balance + 1e-9 < amount) {
			return Reply.ok().put(K_RESULT, "104002");
		}
		if (o == null || !o.uin.equals(c.user.uin)) {
			o = newOrder(c, serial, c.str(K_PRODUCT_ID, ""), c.str(K_PRODUCT_NAME, ""), count, amount);
			o.payDescription = c.str(K_EXTRA, "");
		}
		pay(c.user, o);
		return Reply.ok().put(K_RESULT, "0").put(K_PAY_RESULT, StandInState.money(c.user.balance));
	}

	private Order newOrder(Call c, String serial, String productId, String productName, int count, double amount) {
		Order o = new Order();
		o.serial = serial == null || serial.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : serial;
		o.uin = c.user.uin;
		o.appId = c.session.appId;
		o.productId = productId;
		o.productName = productName;
		o.count = count;
		o.amount = amount;
		o.time = System.currentTimeMillis();
		state.orders.put(o.serial, o);
		return o;
	}

	/** Takes the amount from a's balance, marks the order paid and hands its owner a shop product. */
	private void pay(Account a, Order o) {
		a.balance -= o.amount;
		o.paid = true;
		o.time = System.currentTimeMillis();
		Product p = state.product(o.productId);
		if (p == null) {
			return;
		}
		if (p.stockCount >= 0) {
			p.stockCount = Math.max(0, p.stockCount - o.count);
		}
		Holding h = state.holdingsOf(o.uin).get(p.id);
		if (h == null) {
			h = new Holding();
			h.productId = p.id;
			h.startTime = System.currentTimeMillis();
			h.endTime = h.startTime;
			h.remainCnt = (p.feeType & 1) != 0 && (p.feeType & 6) == 0 ? -1 : 0;
			state.holdingsOf(o.uin).put(p.id, h);
		}
		if ((p.feeType & 2) != 0) {
			h.remainCnt += p.authCntPerGoods * o.count;
			h.endTime = Math.max(h.endTime, System.currentTimeMillis()) + p.timeLong * DAY * o.count;
		} else if ((p.feeType & 4) != 0) {
			h.remainCnt += (p.authCntPerGoods > 0 ? p.authCntPerGoods : 1) * o.count;
		}
	}

	/**
	 * Act 106: for each {OrderSerial, Uin} of RequestList an unpaid order of the player (price x
	 * count; or his open order of that serial) that the account Uin is asked to pay, with a system
	 * message whose tags pay it (101|2, act 451) or open it on the pay page (4). ResultList: Succeed 1
	 * per entry, 0 for an unknown account, the player self or a serial someone else's or paid.
	 */
	private Reply payForAnother(Call c) {
		int count = Math.max(1, c.num("Count", 1));
		double amount = c.dbl("ProductPrice", 0) * count;
		List<Object> results = new ArrayList<>();
		for (Object entry : c.list("RequestList")) {
			Map<?, ?> m = entry instanceof Map ? (Map<?, ?>) entry : Map.of();
			String serial = String.valueOf(m.get("OrderSerial"));
			Account friend = state.accounts.get(String.valueOf(m.get("Uin")));
			Order o = state.orders.get(serial);
			boolean ok = friend != null && friend != c.user && !serial.isEmpty()
					&& (o == null || o.uin.equals(c.user.uin) && !o.paid);
			if (ok) {
				if (o == null) {
					o = newOrder(c, serial, c.str("ProductId", ""), c.str("ProductName", ""), count, amount);
				}
				o.payDescription = c.str("PayDescription", "");
				o.payer = friend.uin;
				state.addSysMessage(friend.uin, c.session.appId, c.user.nickName, "Pay for a friend",
						"[1|" + c.user.uin + "]" + c.user.nickName + "[/] asks you to pay " + StandInState.money(amount)
								+ " for " + count + " x " + o.productName + ": " + c.str("Note", "") + " [101|2|" + serial
								+ "]Pay[/] [4|" + serial + "]Open the pay page[/]");
			}
			results.add(Map.of("Succeed", ok ? "1" : "0"));
		}
		return Reply.ok().put("ResultList", results);
	}

	/**
	 * Act 451 "101|2|serial" (a system message's pay tag): the player pays the order he was asked to
	 * pay from his balance; ErrorCode 0, 451004 balance too low, 451005 no such request. Null for
	 * other tags (the friend commands answer those).
	 */
	Reply payTag(Call c) {
		String[] p = c.str("CommandTag", "").split("\\|");
		if (p.length != 3 || !p[0].equals("101") || !p[1].equals("2")) {
			return null;
		}
		Order o = state.orders.get(p[2]);
		if (o == null || o.paid || !c.user.uin.equals(o.payer)) {
			return Reply.ok().put("ErrorCode", "451005").put("ErrorText", "No such pay request");
		}
		if (o.amount < 0 || c.user.balance + 1e-9 < o.amount) {
			return Reply.ok().put("ErrorCode", "451004").put("ErrorText", "Balance too low");
		}
		pay(c.user, o);
		return Reply.ok().put("ErrorCode", "0").put("ErrorText", "");
	}

	/**
	 * The pay web pages (Recharge.aspx, Pay.aspx, WebPay.aspx, SinglePay.aspx ?AppId&SessionId&Ver):
	 * the order a page posts (3DES with the app key, or plain JSON) becomes an unpaid order of the
	 * session's player, "AgencyBuyOrderSerial" names an order the player was asked to pay. The page
	 * shows the order and the balance, a link that pays it from the balance ("PayOrder=serial"; it
	 * answers the PayResultNotice hook, result 1 paid, 0 balance too low) and the hooks back to the
	 * game. No page adds money.
	 */
	String page(String name, Map<String, String> query, byte[] body) {
		StandInState.Session session = state.sessions.get(query.getOrDefault("SessionId", ""));
		Account a = session == null || session.uin == null ? null : state.accounts.get(session.uin);
		StringBuilder html = new StringBuilder("<html><body><h1>").append(name).append("</h1>");
		if (a == null) {
			return html.append("<p>Not logged in</p>").append(HOOKS).toString();
		}
		String self = name + "?AppId=" + query.getOrDefault("AppId", "") + "&SessionId=" + session.id;
		Order o = null;
		if (query.containsKey("PayOrder")) {
			o = state.orders.get(query.get("PayOrder"));
			boolean mine = o != null && (o.uin.equals(a.uin) || a.uin.equals(o.payer));
			if (mine && !o.paid && o.amount >= 0 && a.balance + 1e-9 >= o.amount) {
				pay(a, o);
			}
			html.append("<a href=\"about:blank?Do=PayResultNotice&result=").append(mine && o.paid ? 1 : 0)
					.append("\">Done</a>");
		} else if (body.length > 0) {
			App app = state.app(session.appId);
			String text = PacketCodec.decodeBody(body, 2, app == null ? null : app.appKey);
			Object json = text == null ? null : PacketCodec.parseJson(text.trim());
			Call c = new Call();
			c.session = session;
			c.user = a;
			c.params = json instanceof Map ? castMap(json) : new LinkedHashMap<>();
			if (c.params.containsKey("AgencyBuyOrderSerial")) {
				o = state.orders.get(c.str("AgencyBuyOrderSerial", ""));
				o = o != null && a.uin.equals(o.payer) ? o : null;
			} else if (c.params.containsKey("CooOrderSerial")) {
				String serial = c.str("CooOrderSerial", "");
				o = state.orders.get(serial);
				if (o == null) {
					int count = Math.max(1, c.num("ProductCount", 1));
					double price = c.dbl("ProductPrice", 1);
					o = newOrder(c, serial, c.str("ProductId", ""), c.str("ProductName", ""), count, price * count);
					o.payDescription = c.str("PayDescription", "");
				}
			}
		}
		html.append("<p>Balance: ").append(StandInState.money(a.balance)).append("</p>");
		if (o != null) {
			html.append("<p>Order ").append(o.serial).append(": ").append(o.count).append(" x ").append(o.productName)
					.append(", ").append(StandInState.money(o.amount)).append(o.paid ? ", paid" : ", not paid").append("</p>");
			if (!o.paid) {
				html.append("<a href=\"").append(self).append("&PayOrder=").append(o.serial).append("\">Pay</a>");
			}
		}
		return html.append(HOOKS).toString();
	}

	private static final String HOOKS = "<a href=\"about:blank?Do=BackToClient\">Back to the game</a>"
			+ "<a href=\"about:blank?Do=QueryCreditRecord\">Recharge records</a>"
			+ "<a href=\"about:blank?Do=QueryConsumeRecord\">Payment records</a></body></html>";

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object json) {
		return (Map<String, Object>) json;
	}

	/** Act 105: the player's paid orders (of AppId when given): "serial,app,time,product,count,amount;...". */
	private Reply payRecords(Call c) {
		int appId = c.num("AppId", 0);
		List<String> records = new ArrayList<>();
		for (Order o : state.orders.values()) {
			if (o.paid && o.uin.equals(c.user.uin) && (appId == 0 || o.appId == appId)) {
				App app = state.app(o.appId);
				records.add(StandInState.field(o.serial) + "," + StandInState.field(app == null ? "" : app.name) + ","
						+ StandInState.time(o.time) + "," + StandInState.field(o.productName) + "," + o.count + ","
						+ StandInState.money(o.amount));
			}
		}
		java.util.Collections.reverse(records);
		return Reply.ok().put("TotalCount", String.valueOf(records.size()))
				.put("Data", String.join(";", StandInState.page(records, c.pageNo(), c.pageSize())));
	}

	/** Act 108: OrderStatus 3 paid, 0 not paid; 108002 for an order the player does not have. */
	private Reply orderInfo(Call c) {
		Order o = state.orders.get(c.str("CooOrderSerial", ""));
		if (o == null || !o.uin.equals(c.user.uin)) {
			return Reply.error(108002);
		}
		return Reply.ok().put("OrderStatus", o.paid ? "3" : "0").put("GoodsId", o.productId)
				.put("GoodsInfo", o.productName).put("GoodsCount", String.valueOf(o.count))
				.put("PayDescription", o.payDescription);
	}

	/** Act 112: {"OrderNOs":[...]} -> OrderStatus [{OrderNO, Status}]: 1 paid, 0 not paid, -1 unknown. */
	private Reply orderStatus(Call c) {
		List<Object> list = new ArrayList<>();
		for (Object serial : c.list("OrderNOs")) {
			Order o = state.orders.get(String.valueOf(serial));
			String status = o == null || !o.uin.equals(c.user.uin) ? "-1" : o.paid ? "1" : "0";
			list.add(Map.of("OrderNO", String.valueOf(serial), "Status", status));
		}
		return Reply.ok().put("OrderStatus", list);
	}

	/** Act 209: the credits made to the player (QueryMonth "yyyy-MM" filters): "time,serial,type,amount;...". */
	private Reply rechargeRecords(Call c) {
		String month = c.str("QueryMonth", "");
		List<String> records = new ArrayList<>();
		for (String[] r : state.recharges) {
			if (r[0].equals(c.user.uin) && r[1].startsWith(month)) {
				records.add(r[1] + "," + r[2] + "," + r[3] + "," + r[4]);
			}
		}
		java.util.Collections.reverse(records);
		return Reply.ok().put("TotalCount", String.valueOf(records.size()))
				.put("Data", String.join(";", StandInState.page(records, c.pageNo(), c.pageSize())));
	}

	private Reply categories(Call c) {
		int appId = c.num("AppId", c.session.appId);
		List<Object> list = new ArrayList<>();
		for (StandInState.Category cat : state.categories) {
			if (cat.appId == appId) {
				list.add(Map.of("CateId", cat.id, "CateName", cat.name));
			}
		}
		return Reply.ok().put("CateList", list);
	}

	private Map<String, Object> productJson(Product p, boolean feeInfoAsText) {
		App app = state.app(p.appId);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ProductId", p.id);
		m.put("ProductName", p.name);
		m.put("CateId", p.cateId);
		m.put("OriginPrice", StandInState.money(p.originPrice));
		m.put("SalePrice", StandInState.money(p.salePrice));
		m.put("CheckSum", StandInState.NO_IMAGE);
		m.put("Unit", p.unit);
		m.put("GoodsDesc", p.desc);
		m.put("FeeType", String.valueOf(p.feeType));
		Map<String, Object> fee = new LinkedHashMap<>();
		if ((p.feeType & 2) != 0) {
			fee.put("AuthCntPerGoods", String.valueOf(p.authCntPerGoods));
			fee.put("TimeLong", String.valueOf(p.timeLong));
		} else if ((p.feeType & 4) != 0) {
			fee.put("BuyLimitPerUser", String.valueOf(p.buyLimitPerUser > 0 ? p.buyLimitPerUser : -1));
			fee.put("LimitTimePeriod", "");
			fee.put("StockCount", String.valueOf(p.stockCount));
		}
		fee.put("Money", app != null && app.customCurrency ? "1" : "0");
		fee.put("Limited", "0");
		m.put("FeeInfo", feeInfoAsText ? PacketCodec.toJson(fee) : fee);
		return m;
	}

	/** Act 603: products of AppId, of CateId and of a FeeType bit when given. */
	private Reply productList(Call c) {
		int appId = c.num("AppId", c.session.appId);
		String cateId = c.str("CateId", "");
		int feeType = c.num("FeeType", 0);
		List<Object> list = new ArrayList<>();
		for (Product p : state.products) {
			if (p.appId == appId && (cateId.isEmpty() || cateId.equals(p.cateId)) && (feeType <= 0 || (p.feeType & feeType) != 0)) {
				list.add(productJson(p, false));
			}
		}
		return Reply.ok().put("ProductList", StandInState.page(list, c.pageNo(), c.pageSize()))
				.put("TotalCount", String.valueOf(list.size()));
	}

	private Reply productInfo(Call c) {
		Product p = state.product(c.str("ProductId", ""));
		if (p == null) {
			return Reply.error(610002);
		}
		Reply r = Reply.ok();
		r.body.putAll(productJson(p, true));
		return r;
	}

	/** Why the player cannot buy count of the product: 1 no such product, 2 sold out, 3 over the limit; 0 can. */
	private int cannotBuy(Account a, Product p, int count) {
		if (p == null) {
			return 1;
		}
		if ((p.feeType & 4) != 0 && p.stockCount >= 0 && count > p.stockCount) {
			return 2;
		}
		if ((p.feeType & 4) != 0 && p.buyLimitPerUser > 0) {
			int bought = count;
			for (Order o : state.orders.values()) {
				if (o.paid && o.uin.equals(a.uin) && o.productId.equals(p.id)) {
					bought += o.count;
				}
			}
			if (bought > p.buyLimitPerUser) {
				return 3;
			}
		}
		return 0;
	}

	private static final String[] CANNOT_BUY = { "", "No such product", "Sold out", "Over the limit per player",
			"Balance too low" };

	/** Act 604: an unpaid order for BuyCount of ProductId (paid later with 104). */
	private Reply purchase(Call c) {
		Product p = state.product(c.str("ProductId", ""));
		int count = Math.max(1, c.num("BuyCount", 1));
		int why = cannotBuy(c.user, p, count);
		if (why != 0) {
			return Reply.ok().put("CanBuy", "0").put("ErrCode", String.valueOf(why)).put("ErrDesc", CANNOT_BUY[why]);
		}
		Order o = newOrder(c, null, p.id, p.name, count, p.salePrice * count);
		o.extra = c.str("ExtParam", "");
		return Reply.ok().put("CanBuy", "1").put("OrderSerial", o.serial);
	}

	/**
	 * Act 622: buys ProductCount of ProductId with the balance (price in the app's currency); ErrCode
	 * 11 when the balance is too low (the code the library's buy flow reads so).
	 */
	private Reply virtualPay(Call c) {
		Product p = state.product(c.str("ProductId", ""));
		int count = Math.max(1, c.num("ProductCount", 1));
		int ratio = currencyRatio(c);
		int why = cannotBuy(c.user, p, count);
		if (why == 0 && c.user.balance * ratio + 1e-9 < p.salePrice * count) {
			why = 4;
		}
		if (why != 0) {
			return Reply.ok().put("CanBuy", "0").put("ErrCode", String.valueOf(why == 4 ? 11 : why))
					.put("ErrDesc", CANNOT_BUY[why]).put("Balance", StandInState.money(c.user.balance * ratio));
		}
		Order o = newOrder(c, null, p.id, p.name, count, p.salePrice * count / ratio);
		o.payDescription = c.str("PayDescription", "");
		pay(c.user, o);
		return Reply.ok().put("CanBuy", "1").put("Balance", StandInState.money(c.user.balance * ratio))
				.put("OrderSerial", o.serial);
	}

	private int currencyRatio(Call c) {
		App app = state.app(c.session.appId);
		return app != null && app.customCurrency && app.currencyRatio > 0 ? app.currencyRatio : 1;
	}

	/** Act 621: the balance in the app's currency (platform coins, no name nor unit, unless a test set one). */
	private Reply currencyBalance(Call c) {
		App app = state.app(c.session.appId);
		boolean custom = app != null && app.customCurrency;
		return Reply.ok().put("NeedCheckPayPassword", c.user.canPayPassword)
				.put("HasPassword", c.user.password != null ? "1" : "0")
				.put("Name", custom ? app.currencyName : "")
				.put("Ratio", String.valueOf(currencyRatio(c)))
				.put("Unit", custom ? app.currencyUnit : "")
				.put("Money", custom ? "1" : "0")
				.put("Balance", StandInState.money(c.user.balance * currencyRatio(c)));
	}

	private Map<String, Object> authInfo(Product p, Holding h) {
		Map<String, Object> auth = new LinkedHashMap<>();
		auth.put("RemainCnt", String.valueOf(h.remainCnt));
		if ((p.feeType & 2) != 0) {
			auth.put("StartTime", StandInState.time(h.startTime));
			auth.put("EndTime", StandInState.time(h.endTime));
		}
		auth.put("Limited", "0");
		return auth;
	}

	private static int mainFeeType(Product p) {
		return (p.feeType & 2) != 0 ? 2 : (p.feeType & 4) != 0 ? 4 : 1;
	}

	/** Act 606: what the player owns of AppId's products. */
	private Reply purchasedList(Call c) {
		int appId = c.num("AppId", c.session.appId);
		List<Object> list = new ArrayList<>();
		for (Holding h : state.holdingsOf(c.user.uin).values()) {
			Product p = state.product(h.productId);
			if (p != null && p.appId == appId) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("ProductId", p.id);
				m.put("ProductName", p.name);
				m.put("FeeType", String.valueOf(mainFeeType(p)));
				m.put("AuthInfo", authInfo(p, h));
				list.add(m);
			}
		}
		return Reply.ok().put("AuthList", StandInState.page(list, c.pageNo(), c.pageSize()))
				.put("TotalCount", String.valueOf(list.size()));
	}

	/** Whether the holding can be used count times: 0 yes, 1 not owned, 2 used up or expired. */
	private static int cannotUse(Product p, Holding h, int count) {
		if (h == null) {
			return 1;
		}
		if ((p.feeType & 2) != 0 && (h.remainCnt < count || System.currentTimeMillis() > h.endTime)) {
			return 2;
		}
		if ((p.feeType & 2) == 0 && (p.feeType & 4) != 0 && h.remainCnt < count) {
			return 2;
		}
		return 0;
	}

	/** Act 607: whether the player may use ProductId (ErrCode 1 not owned, 2 used up / expired, 3 no such product). */
	private Reply ownership(Call c) {
		Product p = state.product(c.str("ProductId", ""));
		if (p == null) {
			return Reply.ok().put("CanUse", "0").put("ErrCode", "3").put("ErrDesc", "No such product").put("FeeType", "0");
		}
		Holding h = state.holdingsOf(c.user.uin).get(p.id);
		int why = cannotUse(p, h, 1);
		Reply r = Reply.ok().put("CanUse", why == 0 ? "1" : "0").put("FeeType", String.valueOf(mainFeeType(p)));
		if (why != 0) {
			return r.put("ErrCode", String.valueOf(why)).put("ErrDesc", why == 1 ? "Not owned" : "Used up or expired");
		}
		return r.put("AuthInfo", authInfo(p, h));
	}

	/** Act 608: uses UseCnt of the player's ProductId; answers a use sign that act 609 acknowledges. */
	private Reply use(Call c) {
		Product p = state.product(c.str("ProductId", ""));
		if (p == null) {
			return Reply.ok().put("CanUse", "0").put("ErrDesc", "No such product");
		}
		int count = Math.max(1, c.num("UseCnt", 1));
		Holding h = state.holdingsOf(c.user.uin).get(p.id);
		int why = cannotUse(p, h, count);
		Reply r = Reply.ok().put("FeeType", String.valueOf(mainFeeType(p)));
		if (why != 0) {
			return r.put("CanUse", "0").put("ErrDesc", why == 1 ? "Not owned" : "Used up or expired")
					.put("AuthInfo", h == null ? null : authInfo(p, h));
		}
		if ((p.feeType & 6) != 0) {
			h.remainCnt -= count;
		}
		String sign = UUID.randomUUID().toString().replace("-", "");
		state.useSigns.add(sign);
		return r.put("CanUse", "1").put("AuthInfo", authInfo(p, h)).put("UseSign", sign);
	}
}
