package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AccountTest {

	@Test
	public void registersFromTheLoginScreenThenLogsInWithTheNewAccount() {
		// "dave" is taken in advance so the register form can be shown refusing a taken name.
		server.addAccount("dave", "secret1");
		ExampleGame game = startGame();
		final Activity login = openLoginScreen(game);
		login.findViewById(R.id.register).performClick();
		// the server suggests a free name
		final EditText account = waitForView(login, R.id.accountInput);
		// The suggested name arrives from the server after the form opens.
		waitFor(() -> account.getText().toString().startsWith("player"));

		// the agreement opens from its link, and back returns to the form
		TextView agreement = (TextView) login.findViewById(R.id.agreementLabel);
		Spanned text = (Spanned) agreement.getText();
		// The link is a ClickableSpan inside the label, not a separate view, so its onClick is
		// called directly.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
		TextView agreementText = waitForView(login, R.id.agreementText);
		waitFor(() -> agreementText.isShown());
		assertTrue(agreementText.getText().length() > 0);
		// Back from the agreement returns to the form, not out of the login screen.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> account.isShown());

		// a taken name shows the server's message
		account.setText("dave");
		((EditText) login.findViewById(R.id.passwordInput)).setText("secret33");
		login.findViewById(R.id.submitButton).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A taken name is refused by the server, and its message is shown as it is.
		assertEquals("That account name is taken.", ShadowToast.getTextOfLatestToast());

		// names are lower-case letters and digits, or e-mail addresses
		account.setText("Carol");
		login.findViewById(R.id.submitButton).performClick();
		// A name with an upper-case letter is refused before any request, so the toast is checked
		// without waiting.
		assertEquals(login.getString(R.string.invalidAccount), ShadowToast.getTextOfLatestToast());

		account.setText("carol");
		((EditText) login.findViewById(R.id.nicknameInput)).setText("Caz");
		login.findViewById(R.id.submitButton).performClick();
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(server.uinOf("carol"), NdCommplatform.getInstance().getLoginUin());
		// The nickname typed at registration becomes the login nickname.
		assertEquals("Caz", NdCommplatform.getInstance().getLoginNickName());

		// the new account logs in with its password
		NdCommplatform.getInstance().ndLogout(1, game);
		loginAndFinish(game, "carol", "secret33");
		assertEquals(0, loginResult.intValue());
		assertEquals(server.uinOf("carol"), NdCommplatform.getInstance().getLoginUin());
	}
}
