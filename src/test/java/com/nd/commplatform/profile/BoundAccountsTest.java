package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.request.ThirdAccountBindContent;
import com.nd.commplatform.request.ThirdPartyBindContent;
import com.nd.commplatform.request.ThirdPartyBindPage;
import com.nd.commplatform.request.ThirdPartyBindPage2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bind, verify and unbind a third-party account on pages 1102, 1115 and 1116. */
public class BoundAccountsTest extends ProfileTestBase {

	@Test
	public void bindsVerifiesAndUnbindsAThirdPartyAccount() {
		// The last argument 1 gives a platform bound through the form on page 1116. The web test
		// below passes 2, which leads to page 1118 instead.
		server.addThirdPlatform("3", "Bookface", 1);
		server.addThirdPartyAccount(3, "wendy", "wpass1");
		loggedInAs("alice", "secret1");

		assertEquals(0, NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.PASS_MANAGE, game));
		final Activity centre = openedCentre(game);
		waitForPage(centre, ThirdPartyBindContent.class); // page 1102
		// The item is clicked only once page 1102 shows its loaded title, so the rows read below
		// come from the platforms and bound accounts just added.
		waitForPlatforms(centre);
		centre.findViewById(R.id.platforms_item).performClick();
		waitForPage(centre, ThirdPartyBindPage2.class); // page 1115
		assertEquals("Bookface", rowText(centre, R.id.unboundPlatformGroup, R.id.platformItemName));

		// binding sends the name only: the account is bound, not yet verified
		row(centre, R.id.unboundPlatformGroup).performClick();
		submit(centre, "wendy", "wpass1");
		// Keys are "platform id:account name" and values tell whether the binding is verified.
		// "3:wendy" mapped to false means bound by name only.
		assertEquals(Collections.singletonMap("3:wendy", false), server.boundAccountsOf(uin));
		assertEquals(centre.getString(R.string.unverifiedHint), rowText(centre, R.id.boundPlatformGroup, R.id.platformItemHint));

		// its row leads to the form again, which now checks the password
		row(centre, R.id.boundPlatformGroup).performClick();
		submit(centre, "wendy", "wpass1");
		assertEquals(Collections.singletonMap("3:wendy", true), server.boundAccountsOf(uin));
		assertEquals(centre.getString(R.string.boundHint), rowText(centre, R.id.boundPlatformGroup, R.id.platformItemHint));

		row(centre, R.id.boundPlatformGroup).performClick();
		// The positive button confirms the unbinding asked for by the row click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unbinding finishes asynchronously. Once the bound group hides, its only row is back in
		// the unbound group.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !centre.findViewById(R.id.boundPlatformGroup).isShown();
			}
		});
		assertTrue(server.boundAccountsOf(uin).isEmpty());
		assertEquals(centre.getString(R.string.unboundHint), rowText(centre, R.id.unboundPlatformGroup, R.id.platformItemHint));
	}

	@Test
	public void bindsAWebSignInPlatformOnPage1118() throws Exception {
		server.addThirdPlatform("2", "Webbook", 2);
		server.addThirdPartyAccount(2, "wendy", "wpass1");
		loggedInAs("carol", "secret3");
		NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.PASS_MANAGE, game);
		final Activity centre = openedCentre(game);
		waitForPlatforms(centre);
		centre.findViewById(R.id.platforms_item).performClick();
		waitForPage(centre, ThirdPartyBindPage2.class);
		row(centre, R.id.unboundPlatformGroup).performClick();
		// The web view sits somewhere inside page 1118, so its view tree is searched.
		final WebView web = webViewOf(waitForPage(centre, ThirdPartyBindPage.class)); // page 1118
		// The page loads its address asynchronously. Reading it before this wait would give null.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		// the player signs in on the platform's page, which sends the browser to the call-back address
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
				+ "&name=wendy&password=wpass1").openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read instead of
		// the call-back address being fetched.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// This hands the call-back address to the page's client as a real navigation would. The
		// page then returns to 1115, as the next wait expects.
		web.getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		waitForPage(centre, ThirdPartyBindPage2.class);
		// A web sign-in binds verified at once (true), unlike the form, whose first submit leaves
		// the account unverified.
		assertEquals(Collections.singletonMap("2:wendy", true), server.boundAccountsOf(uin));
		assertEquals(centre.getString(R.string.boundHint), rowText(centre, R.id.boundPlatformGroup, R.id.platformItemHint));
	}

	/**
	 * Depth-first search returning the first WebView, or null. A view that is neither a WebView
	 * nor a ViewGroup fails the loop condition at once.
	 */
	private static WebView webViewOf(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webViewOf(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theFormNeedsBothFieldsAndAWrongPasswordStaysUnverified() {
		server.addThirdPlatform("3", "Bookface", 1);
		server.addThirdPartyAccount(3, "wendy", "wpass1");
		loggedInAs("bob", "secret2");
		NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.PASS_MANAGE, game);
		final Activity centre = openedCentre(game);
		waitForPlatforms(centre);
		centre.findViewById(R.id.platforms_item).performClick();
		waitForPage(centre, ThirdPartyBindPage2.class);
		row(centre, R.id.unboundPlatformGroup).performClick();
		waitForPage(centre, ThirdAccountBindContent.class);
		// With both fields empty only the account message shows, so the account is checked before
		// the password.
		centre.findViewById(R.id.right_button).performClick();
		assertEquals(centre.getString(R.string.account_empty), ShadowToast.getTextOfLatestToast());
		((EditText) centre.findViewById(R.id.account_input)).setText("wendy");
		centre.findViewById(R.id.right_button).performClick();
		assertEquals(centre.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

		// The first submit sends the name only, so even a wrong password binds the account and
		// moves its row to the bound group.
		submit(centre, "wendy", "guess");
		row(centre, R.id.boundPlatformGroup).performClick();
		waitForPage(centre, ThirdAccountBindContent.class);
		((EditText) centre.findViewById(R.id.account_input)).setText("wendy");
		((EditText) centre.findViewById(R.id.password_input)).setText("guess");
		// Not done through submit(), which waits for a success dialog; a failed check ends in a
		// toast instead.
		centre.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return centre.getString(R.string.third_account_verify_failed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The failed check leaves the binding in place and still unverified.
		assertEquals(Collections.singletonMap("3:wendy", false), server.boundAccountsOf(uin));
	}

	/** Waits until page 1102 has loaded the platforms and the bound accounts. */
	private static void waitForPlatforms(final Activity centre) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return centre.getString(R.string.third_party_accounts)
						.equals(((TextView) centre.findViewById(R.id.platform_text)).getText().toString());
			}
		});
	}

	/** Fills in page 1116, confirms, and closes the success message (back to page 1115). */
	private static void submit(Activity centre, String name, String password) {
		waitForPage(centre, ThirdAccountBindContent.class); // page 1116
		((EditText) centre.findViewById(R.id.account_input)).setText(name);
		((EditText) centre.findViewById(R.id.password_input)).setText(password);
		// The dialog shown before the click is kept, so the wait below sees a new dialog and not
		// one left over from an earlier submit.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		centre.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dismissal's queued work so the return to page 1115 can happen.
		shadowOf(Looper.getMainLooper()).idle();
		waitForPage(centre, ThirdPartyBindPage2.class);
	}

	/**
	 * Only the first row of a group is used, which is why each test adds a single platform.
	 */
	private static View row(Activity centre, int group) {
		return ((ViewGroup) centre.findViewById(group)).getChildAt(0).findViewById(R.id.platformItemBackground);
	}

	private static String rowText(Activity centre, int group, int id) {
		return ((TextView) row(centre, group).findViewById(id)).getText().toString();
	}
}
