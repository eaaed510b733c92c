package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.example.ExampleGame;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class ThirdPartyLoginTest extends AccountTest {

	@Test
	public void signsInOnTheThirdPartyPageFromItsIcon() throws Exception {
		// The third argument is 2 here and 1 for the last of the eight platforms in the next test.
		server.addThirdPlatform("2", "Webbook", 2);
		server.addThirdPartyAccount(2, "wendy", "wpass1");
		ExampleGame game = startGame();
		final Activity login = openLoginScreen(game);
		// page 1012 opens the platform's sign-in page in a web view; denying access returns to the login screen
		WebView webView = openSignInPage(login);
		// Robolectric's web view fetches nothing, so the test sends the form itself and hands the
		// redirect target to the client as if that page had started loading.
		webView.getWebViewClient().onPageStarted(webView, signIn(webView, "deny=1"), null);
		// The login view is null until the login screen is back, so it is checked before isShown.
		waitFor(() -> login.findViewById(R.id.login) != null && login.findViewById(R.id.login).isShown());
		assertFalse(NdCommplatform.getInstance().isLogined());

		webView = openSignInPage(login);
		webView.getWebViewClient().onPageStarted(webView, signIn(webView, "name=wendy&password=wpass1"), null);
		// The result comes through a callback, so the wait is for both the screen closing and the
		// result being set.
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(NdLoginStatus.AccountLogin, NdCommplatform.getInstance().ndGetLoginStatus());
		assertEquals(server.uinOf("wendy"), NdCommplatform.getInstance().getLoginUin());
	}

	@Test
	public void createsAnAccountForAPlatformChosenFromTheFullList() {
		for (int i = 1; i <= 8; i++) {
			server.addThirdPlatform(String.valueOf(10 + i), "Partner " + i, i == 8 ? 1 : 2);
		}
		ExampleGame game = startGame();
		final Activity login = openLoginScreen(game);
		final ViewGroup icons = waitForView(login, R.id.thirdPartyContainer);
		// The icons are added after the platform list arrives, so the last child is read only once
		// there is one.
		waitFor(() -> icons.getChildCount() > 0);
		// the icons that do not fit are behind the last one, which opens the list (page 1005)
		icons.getChildAt(icons.getChildCount() - 1).performClick();
		final ViewGroup list = waitForView(login, R.id.platform_items);
		// All eight platforms are in the full list, and child 7 is its eighth row.
		waitFor(() -> list.getChildCount() == 8);
		list.getChildAt(7).findViewById(R.id.platform_button).performClick();

		// page 1008: the server suggests a name; agreeing shows the submit button
		final EditText account = waitForView(login, R.id.accountInput);
		// Waiting for the suggested name means the server has answered before the password is
		// typed.
		waitFor(() -> account.isShown() && account.getText().toString().startsWith("player"));
		((EditText) login.findViewById(R.id.passwordInput)).setText("ppass1");
		((CheckBox) login.findViewById(R.id.autoLoginBox)).setChecked(true);
		login.findViewById(R.id.right_button).performClick();
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		// The uin is looked up under the name the server suggested, read back from the field.
		assertEquals(server.uinOf(account.getText().toString()), NdCommplatform.getInstance().getLoginUin());
	}

	/** Taps the platform's icon on the login screen; returns the web view once it loaded a page. */
	private static WebView openSignInPage(Activity login) {
		final ViewGroup icons = waitForView(login, R.id.thirdPartyContainer);
		// This expects exactly one icon, so only a test with a single platform can use it.
		waitFor(() -> icons.isShown() && icons.getChildCount() == 1);
		icons.getChildAt(0).performClick();
		waitFor(() -> login.findViewById(R.id.web_container) != null && login.findViewById(R.id.web_container).isShown());
		final WebView webView = (WebView) ((ViewGroup) login.findViewById(R.id.web_container)).getChildAt(0);
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return webView;
	}

	/** The player's browser: sends the sign-in form of the page the web view loaded, returns where it leads. */
	private static String signIn(WebView webView, String form) throws Exception {
		// The form is joined with "&", so the loaded URL must already carry a query string.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + "&" + form).openConnection();
		// If redirects were followed, the target page would be fetched and the 302 with its
		// Location would never be seen.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
