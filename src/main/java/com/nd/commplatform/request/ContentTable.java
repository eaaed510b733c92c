/*
 * Gives each table subclass, from its name alone, a content URI and a UriMatcher under one fixed
 * authority for the DAOs to use.
 */
package com.nd.commplatform.request;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ContentTable implements BaseColumns {
	private static final String AUTHORITY = "com.nd.ndcommplatform.contentproviders";
	private UriMatcher uriMatcher;
	public static final int MATCH_TABLE = 1;
	public static final int MATCH_TABLE_ID = 2;

	public static final String DEFAULT_ORDER = "_id DESC";

	public ContentTable() {
		// Runs from this constructor, so a subclass's getTableName must not read its own fields,
		// which are not yet set.
		initUriMatcher();
	}

	private void initUriMatcher() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(getAuthority(), getTableName(), MATCH_TABLE);
		// "#" matches a numeric segment, so ".../pause_ad/5" yields MATCH_TABLE_ID and
		// ".../pause_ad" yields MATCH_TABLE.
		uriMatcher.addURI(getAuthority(), getTableName() + "/#", MATCH_TABLE_ID);
	}

	public String getAuthority() {
		return AUTHORITY;
	}

	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	public abstract String getTableName();

	public abstract String getCreateSql();

	public Uri getContentUri() {
		return Uri.parse("content://" + getAuthority() + "/" + getTableName());
	}
}
