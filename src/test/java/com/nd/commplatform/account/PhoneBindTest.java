package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.example.ExampleGame;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhoneBindTest extends AccountTest {

	private Integer code;
	private Object data;

	@Test
	public void theGameBindsAPhoneByTheSmsThatReachesTheDevice() {
		String uin = server.addAccount("alice", "secret1");
		server.setPhoneBindPrompt(true);
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		// Keeps the bind pages out of the login even though the server asks for a bind prompt.
		nd.ndSetShowPhoneBind(false);
		loginAndFinish(game, "alice", "secret1");
		assertEquals(0, loginResult.intValue());

		nd.ndHasBindPhoneNumber(game, listener());
		waitFor(() -> code != null);
		// The listener's data is Boolean.FALSE while the account has no bound phone.
		assertEquals(Boolean.FALSE, data);

		// a wrong code is refused with the server's message
		nd.ndBindPhoneNumber("000000", "13800001111", game, listener());
		waitFor(() -> code != null);
		// A refused code reports the server's message as the listener's data.
		assertEquals("The verification code is wrong.", data);

		// the SMS the platform sends reaches the device: that completes the bind
		nd.ndSendBindSMSCode("13800001111", game, listener());
		final Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The platform registers its SMS receiver only after ndSendBindSMSCode; a broadcast sent
		// before that would be lost.
		waitFor(() -> !shadowOf(game.getApplication()).getReceiversForIntent(sms).isEmpty());
		// The PDU must come from the server's SMS number with the text it sent, or the platform
		// ignores it.
		sms.putExtra("pdus", new Object[] { deliverPdu(server.getSmsNumber(), server.lastSmsTo("13800001111")) });
		game.sendBroadcast(sms);
		waitFor(() -> code != null);
		assertEquals(0, code.intValue());
		assertEquals("13800001111", server.phoneOf(uin));
		nd.ndHasBindPhoneNumber(game, listener());
		waitFor(() -> code != null);
		assertEquals(Boolean.TRUE, data);

		// ndEnterBindPhoneNumber opens the bind page with the number
		assertEquals(0, nd.ndEnterBindPhoneNumber(0, "13900002222", game));
		Activity page = startedActivity(game, SNSControlCenterActivity.class);
		EditText phone = waitForView(page, R.id.phone_input);
		waitFor(() -> "13900002222".equals(phone.getText().toString()));
	}

	@Test
	public void afterLoginThePlayerBindsAPhoneOnTheBindPages() {
		String uin = server.addAccount("alice", "secret1");
		server.setPhoneBindPrompt(true);
		ExampleGame game = startGame();
		NdCommplatform.getInstance().ndSetShowPhoneBind(true);
		final Activity login = openLoginScreen(game);
		typeAndLogin(login, "alice", "secret1");

		// page 4008 asks to bind; page 4001 sends a code by SMS and binds with it
		waitForView(login, R.id.bind_now_button).performClick();
		final EditText phone = waitForView(login, R.id.phone_input);
		waitFor(() -> phone.isShown());
		phone.setText("13900002222");
		login.findViewById(R.id.get_code_button).performClick();
		// The countdown appearing means the code request has gone out, so the SMS is available.
		waitFor(() -> login.findViewById(R.id.countdown_text).isShown());
		String sms = server.lastSmsTo("13900002222");
		((EditText) login.findViewById(R.id.verify_code_input)).setText(sms.replaceAll("\\D", ""));
		login.findViewById(R.id.submit_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("13900002222", server.phoneOf(uin));
		// The login finishes, and reports 0, only after the success dialog is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		// a bind in hand: the game cannot open the bind page again
		assertEquals(-1, NdCommplatform.getInstance().ndEnterBindPhoneNumber(0, "13900002222", game));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void theBindSmsReachingALoggedOutPlayerTriesAnSmsLogin() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");
		nd.ndSendBindSMSCode("13800001111", game, listener());
		final Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The receiver must be registered before logout, or the SMS would reach nobody.
		waitFor(() -> !shadowOf(game.getApplication()).getReceiversForIntent(sms).isEmpty());
		nd.ndLogout(0, game);

		// no key to send the number under: the login is refused, and the game plays on
		sms.putExtra("pdus", new Object[] { deliverPdu(server.getSmsNumber(), server.lastSmsTo("13800001111")) });
		game.sendBroadcast(sms);
		waitFor(() -> code != null);
		assertEquals(-10, code.intValue()); // 17001, no account for the phone
		assertFalse(nd.isLogined());
	}

	@SuppressWarnings("rawtypes")
	private NdCallbackListener listener() {
		// Resetting code makes each waitFor(() -> code != null) wait for this call's callback
		// only.
		code = null;
		return new NdCallbackListener<Object>() {
			@Override
			public void callback(int c, Object d) {
				// Data is set before code, so once a wait sees the code, the data is already set.
				data = d;
				code = c;
			}
		};
	}

	/** An SMS-DELIVER PDU (GSM 03.40, no SMSC, 7-bit text) from the number with the text. */
	private static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// SMSC address length 0, so the PDU starts straight at the deliver part.
		pdu.write(0);
		pdu.write(0x04);
		// The sender length counts digits, not octets, e.g. 11 for "13800001111".
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd digit count is padded with F to fill the last semi-octet.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// The digits are swapped in each pair, e.g. "13" becomes the byte 0x31.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// TP-PID 0, then TP-DCS 0, which selects the GSM 7-bit default alphabet.
		pdu.write(0);
		pdu.write(0);
		// The seven-octet service centre timestamp slot.
		pdu.writeBytes(new byte[] { 0x21, 0x30, 0x01, 0x21, 0x43, 0x65, 0x00 });
		// The user data length counts septets, which is the character count of the text.
		pdu.write(text.length());
		int bits = 0;
		int acc = 0;
		for (char c : text.toCharArray()) {
			// The 7-bit values are packed low bit first, so 8 characters fill 7 octets; acc holds
			// the bits not yet written.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// Writes the bits left over from the last character.
		if (bits > 0) {
			pdu.write(acc & 0xff);
		}
		return pdu.toByteArray();
	}
}
