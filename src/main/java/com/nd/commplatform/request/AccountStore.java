package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The accounts logged in on this device, most recent first, each with its auto-login sign
 * (AccountRecord, stored encrypted); and the device's account list the server last returned.
 */
public class AccountStore {

	/**
	 * All accounts live under one preferences file and one key as a single JSON array.
	 */
	private static final String PREFS_NAME = "nd_account_store";
	private static final String KEY_ACCOUNTS = "accounts";

	/** Account list the server returned for this device (act 92); null until fetched. */
	private static List<String> cachedAccounts = null;

	private final Context context;
	/**
	 * Most recent first. moveToFront keeps each record in the list once.
	 */
	private final List<AccountRecord> records = new ArrayList<AccountRecord>();

	/**
	 * Keeps the application context so the store does not hold on to the caller's Activity. If the
	 * JSON is malformed, records read before the bad entry are kept and the rest are dropped.
	 */
	private AccountStore(Context context) {
		this.context = context.getApplicationContext();
		String json = getPrefs(this.context).getString(KEY_ACCOUNTS, null);
		if (json == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				records.add(new AccountRecord(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not a singleton: each call reads the preferences again. Every static helper loads, edits and
	 * writes its own copy.
	 */
	public static AccountStore getInstance(Context context) {
		return new AccountStore(context);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public AccountRecord getRecord(String name) {
		for (AccountRecord record : records) {
			// The first record whose matchName gives a non-null result wins.
			if (record.matchName(name) != null) {
				return record;
			}
		}
		return null;
	}

	private void moveToFront(AccountRecord record) {
		records.remove(record);
		records.add(0, record);
	}

	private void persist() {
		JSONArray array = new JSONArray();
		for (AccountRecord record : records) {
			array.put(record.toJson());
		}
		// commit writes synchronously, so a later getInstance reads the new list.
		getPrefs(context).edit().putString(KEY_ACCOUNTS, array.toString()).commit();
	}

	/**
	 * Stores the account first in the list with the given auto-login sign.
	 */
	public static void saveAccount(Context context, String name, String sign) {
		// Null or empty names are never stored.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		AccountStore store = getInstance(context);
		AccountRecord record = store.getRecord(name);
		if (record == null) {
			record = new AccountRecord(name, "");
		}
		// A null sign is stored as "", the same as having no auto-login sign.
		record.setSign(sign == null ? "" : sign);
		store.moveToFront(record);
		store.persist();
	}

	/**
	 * Stores the account first in the list, keeping its sign or dropping it.
	 */
	public static void saveAccount(Context context, String name, boolean keepSign) {
		// With keepSign false, or for an unknown name, the account is saved with an empty sign.
		AccountRecord record = keepSign ? getInstance(context).getRecord(name) : null;
		saveAccount(context, name, record == null ? "" : record.getSign());
	}

	/**
	 * After a failed login: the account stays in the list; its sign is dropped unless keepSign.
	 */
	public static void updateAccountState(Context context, String name, boolean keepSign) {
		AccountStore store = getInstance(context);
		AccountRecord record = store.getRecord(name);
		// An unknown name, or keepSign set, leaves the stored data untouched.
		if (record == null || keepSign) {
			return;
		}
		record.setSign("");
		store.persist();
	}

	/**
	 * Removes the account; with save the list is written at once.
	 */
	public static void removeAccount(Context context, String name, boolean save) {
		AccountStore store = getInstance(context);
		AccountRecord record = store.getRecord(name);
		if (record == null) {
			return;
		}
		store.records.remove(record);
		if (save) {
			store.persist();
		}
	}

	/**
	 * Removes every stored account.
	 */
	public static void clear(Context context) {
		// Clears only the stored accounts. clear() with no argument clears only the server's list.
		getPrefs(context.getApplicationContext()).edit().remove(KEY_ACCOUNTS).commit();
	}

	/**
	 * The stored account names, most recent first, at most max of them; with putFirst the given
	 * name, when stored, comes first.
	 */
	public static ArrayList<String> loadAccountNames(Context context, String first, boolean putFirst,
			int max) {
		ArrayList<String> names = new ArrayList<String>();
		for (AccountRecord record : getInstance(context).records) {
			names.add(record.getName());
		}
		// Only the first equal name is moved. When first is not stored the order stays as it is.
		// For example, [a, b, c] with first c and max 2 gives [c, a].
		if (putFirst && names.remove(first)) {
			names.add(0, first);
		}
		// A max of 0 or below gives an empty list.
		while (names.size() > max) {
			names.remove(names.size() - 1);
		}
		return names;
	}

	/**
	 * Stores the caller's list reference, in memory only. Nothing is written to the preferences.
	 */
	public static void saveAccountList(ArrayList<String> accounts) {
		cachedAccounts = accounts;
	}

	public static boolean hasCachedAccounts() {
		// An empty list counts as nothing cached.
		return cachedAccounts != null && cachedAccounts.size() > 0;
	}

	public static List<String> getCachedAccounts() {
		return cachedAccounts;
	}

	/**
	 * Forgets the server's account list.
	 */
	public static void clear() {
		cachedAccounts = null;
	}
}
