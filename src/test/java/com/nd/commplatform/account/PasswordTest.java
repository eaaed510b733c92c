package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AccountTest {

	@Test
	public void changesThePasswordThenLogsInWithTheNewOne() {
		String uin = server.addAccount("alice", "secret1");
		// The password page (1109) is reached from the phone item, so the account needs a bound
		// phone.
		server.bindPhone(uin, "13800001111");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");

		// account security (page 1102): a player with a phone changes the password on page 1109
		assertEquals(0, nd.ndEnterSetting(NdSetEnum.PASS_MANAGE, game));
		final Activity page = startedActivity(game, SNSControlCenterActivity.class);
		final TextView status = waitForView(page, R.id.bind_phone_status);
		// The bound status is loaded after the page opens; the phone item is only tapped once it
		// shows as bound.
		waitFor(() -> page.getString(R.string.phone_bound).equals(status.getText().toString()));
		page.findViewById(R.id.bind_phone_item).performClick();
		final EditText password = waitForView(page, R.id.passwordEdit);
		EditText confirm = (EditText) page.findViewById(R.id.confirmPasswordEdit);
		password.setText("newpass9");
		confirm.setText("newpass8");
		// The confirm button appears only after the page has laid out, so wait for it before
		// clicking.
		waitFor(() -> page.findViewById(R.id.right_button).isShown());
		page.findViewById(R.id.right_button).performClick();
		// The mismatch is checked before any request is sent, so the toast is already there with
		// no wait.
		assertEquals(page.getString(R.string.passwordMismatch), ShadowToast.getTextOfLatestToast());
		confirm.setText("newpass9");
		page.findViewById(R.id.right_button).performClick();
		// Only the matching pair goes to the server; success shows the passwordChanged toast.
		waitFor(() -> page.getString(R.string.passwordChanged).equals(ShadowToast.getTextOfLatestToast()));

		// the old password no longer logs in, the new one does
		nd.ndLogout(NdCommplatform.LOGOUT_TO_RESET_AUTO_LOGIN_CONFIG, game);
		final Activity login = openLoginScreen(game);
		typeAndLogin(login, "alice", "secret1");
		// The old password is refused with the server's message and the player stays logged out.
		waitFor(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(nd.isLogined());
		typeAndLogin(login, "alice", "newpass9");
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(uin, nd.getLoginUin());
	}

	@Test
	public void aPlayerWhoForgotThePasswordSetsANewOneByACodeToTheBoundPhone() {
		String uin = server.addAccount("alice", "secret1");
		server.bindPhone(uin, "13800001111");
		ExampleGame game = startGame();
		final Activity login = openLoginScreen(game);
		((EditText) login.findViewById(R.id.userName)).setText("alice");
		TextView help = (TextView) login.findViewById(R.id.help);
		assertEquals(login.getString(R.string.loginHelp), help.getText().toString());
		help.performClick();

		// page 4005: the account's bound phone gets a code, and the code is checked
		final EditText account = waitForView(login, R.id.np_phone_bind_account);
		// The account name typed on the login screen is carried over to page 4005.
		waitFor(() -> "alice".equals(account.getText().toString()));
		((EditText) login.findViewById(R.id.np_phone_bind_phone)).setText("13800001111");
		login.findViewById(R.id.np_phone_bind_sendcode).performClick();
		// The server sends its code only after the button is pressed; wait until the SMS exists.
		waitFor(() -> server.lastSmsTo("13800001111") != null);
		((EditText) login.findViewById(R.id.np_phone_bind_code))
				.setText(server.lastSmsTo("13800001111").replaceAll("\\D", ""));
		login.findViewById(R.id.np_phone_bind_button).performClick();

		// page 4006: the new password
		final EditText password = waitForView(login, R.id.np_password_text);
		// Page 4006 is shown only after the server accepts the code.
		waitFor(() -> password.isShown());
		password.setText("newpass9");
		((EditText) login.findViewById(R.id.np_password_text2)).setText("newpass9");
		login.findViewById(R.id.np_password_button).performClick();
		waitFor(() -> login.getString(R.string.np_set_password_over).equals(ShadowToast.getTextOfLatestToast()));

		// The login screen stays open behind the reset pages, so the same activity is used to log
		// in.
		typeAndLogin(login, "alice", "secret1");
		waitFor(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		typeAndLogin(login, "alice", "newpass9");
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(uin, NdCommplatform.getInstance().getLoginUin());
	}
}
