package com.nd.commplatform.entry;

/**
 * Where to log in to a third-party platform: the login page (or the backup page when there is
 * none), and the address the page redirects to when done.
 */
public class NdThirdPlatformConfig {
	private String url;
	private String backupUrl;
	private String redirectUrl;

	public NdThirdPlatformConfig(String url, String backupUrl, String redirectUrl) {
		this.url = url;
		this.backupUrl = backupUrl;
		this.redirectUrl = redirectUrl;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * The login page address with the given query parameters appended as they stand.
	 */
	public String getUrl(String platformType, String params) {
		// An empty url falls back to backupUrl just as a null one does.
		String base = (url == null || url.length() == 0) ? backupUrl : url;
		if (params == null || params.length() == 0) {
			return base;
		}
		// Example: base "a?x=1" with params "y=2" gives "a?x=1&y=2"; base "a" gives "a?y=2".
		return base + (base.indexOf('?') >= 0 ? "&" : "?") + params;
	}
}
