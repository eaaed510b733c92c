/*
 * Shows a payment confirmation screen. On a forced refresh it takes the purchase from
 * PayAfterRechargeState's pending pay or from the productInfo extra of ActivityRouter's intent. It
 * then fills in balance, account, product name, count and total price, and asks for a fresh
 * balance. The pay button takes one of three paths: a password dialog whose successful request
 * marks the account verified and pays, a pay-password check dialog that pays on success, or an
 * immediate pay. Each request registers its callback through replaceListener under TYPE_RECHARGE
 * or TYPE_PAY and raises the loading state. pay() clears focused so the back key is consumed until
 * the result arrives.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.text.DecimalFormat;

public class FrameContent1202 extends NdFrameInnerContent {
	/**
	 * Routes a tap on the pay button. The checks run in this order, so an account that isn't
	 * logged in gets the password dialog even when hasMultipleAccounts would also be true.
	 */
	class ButtonClickListener implements View.OnClickListener {

		private ButtonClickListener() {
		}

		@Override
		public void onClick(View view) {
			if (ServiceClient.getInstance().hasLoggedInAccount() == false) {
				showRechargeDialog();
			} else if (ServiceClient.getInstance().hasMultipleAccounts()) {
				showPayDialog();
			} else {
				pay();
			}
		}

	}

	/**
	 * Listener slot used by the requests of both dialogs.
	 */
	private static final int TYPE_RECHARGE = 1;

	/**
	 * Listener slot for the pay request. pay() returns early while a listener is held here, so a
	 * second tap during a pending payment does nothing.
	 */
	private static final int TYPE_PAY = 2;

	/**
	 * Two-decimal format created in updateContent. Its output length decides how many leading
	 * characters highlightPrefix colours, so it must exist before refreshProductInfo or the
	 * balance callback run.
	 */
	private DecimalFormat priceFormat;

	private TextView balanceView;

	private TextView productNameView;

	private TextView countView;

	private TextView priceView;

	private TextView accountView;

	private Button payButton;

	/**
	 * Purchase being confirmed. When it is null, refreshProductInfo and pay() return without doing
	 * anything.
	 */
	private NdBuyInfo buyInfo;

	public FrameContent1202(Context context) {
		super(context);
	}

	/**
	 * onKeyDown reports the back key as unhandled while focused is true, so it starts true and
	 * only pay() clears it.
	 */
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(Res.StringIds.pay_title);
		hasTitle = false;
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater flator) {
		return flator.inflate(Res.Layout.pay_view, null);
	}

	@Override
	protected void bindView(View view) {
		balanceView = (TextView) view.findViewById(Res.Id.balance);
		productNameView = (TextView) view.findViewById(Res.Id.product_name);
		countView = (TextView) view.findViewById(Res.Id.count);
		priceView = (TextView) view.findViewById(Res.Id.price);
		accountView = (TextView) view.findViewById(Res.Id.account);
		payButton = (Button) view.findViewById(Res.Id.pay_button);
		payButton.setOnClickListener(new ButtonClickListener());
	}

	@Override
	protected void updateContent(boolean forceRefresh, int pageIndex) {
		// All loading happens only on a forced refresh; other updates leave the screen as it is.
		if (forceRefresh) {
			priceFormat = new DecimalFormat("0.00");
			// A pending pay after recharge takes precedence over the intent extra.
			if (PayAfterRechargeState.hasPendingPay()) {
				buyInfo = PayAfterRechargeState.getBuyInfo();
			} else {
				// A failure here is only logged, and buyInfo then keeps its previous value.
				try {
					Intent intent = ActivityRouter.getIntent2();
					buyInfo = (NdBuyInfo) intent
							.getParcelableExtra("productInfo");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The cached balance, if any, is shown at once, before loadBalance fetches a new one.
			Double balanceAmount = SessionState2.getInstance()
					.getBalanceAmount();
			if (balanceAmount != null) {
				balanceView.setText(getContext().getString(
						Res.StringIds.balance_format,
						balanceAmount));
				// The highlight length comes from the two-decimal text. For example, 12.5 formats
				// as 12.50, which gives length 5, so the first five characters of the formatted
				// text are coloured.
				int length = String.valueOf(
						priceFormat.format(balanceAmount.doubleValue()))
						.length();
				highlightPrefix(balanceView, Res.drawable.balance_highlight, length);
			}
			accountView.setText(ServiceClient.getInstance().getAccountName());
			loadBalance();
			refreshProductInfo();
		}
	}

	/**
	 * Reads text from a password-masked field. Empty input, or input that fails
	 * DeviceUtil.isValidPassword, shows a toast and sends nothing.
	 */
	private void showRechargeDialog() {
		LayoutInflater flator = LayoutInflater.from(getContext());
		final View dialogView = flator.inflate(Res.Layout.input_dialog, null);
		TextView textView = (TextView) dialogView.findViewById(Res.Id.dialog_title);
		textView.setText(Res.StringIds.input_prompt);
		final EditText amountInput = (EditText) dialogView.findViewById(Res.Id.dialog_input);
		amountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(dialogView);
		builder.setPositiveButton(Res.StringIds.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = amountInput.getText().toString();
						if (text == null || text.length() == 0) {
							ToastHelper.showToast(
									getContext(),
									getContext().getString(
											Res.StringIds.empty_input));
						} else if (DeviceUtil.isValidPassword(text) == false) {
							ToastHelper.showToastByResId(
									getContext(),
									Res.StringIds.invalid_input);
						} else {
							// On code 0 this marks the account verified and continues straight
							// into pay(). Any other code shows the error toast for that code.
							NdCallbackListener rechargeListener = new NdCallbackListener<Object>() {

								@Override
								public void callback(int responseCode,
										Object data) {
									setLoading(false);
									if (responseCode == 0) {
										ServiceClient.getInstance().setVerified(true);
										pay();
									} else {
										ToastHelper.showErrorToast(
												this,
												getContext(),
												responseCode);
									}
								}

							};
							setLoading(false);
							replaceListener(TYPE_RECHARGE, rechargeListener,
									true);
							// Loading is raised only after the new listener has been registered
							// under TYPE_RECHARGE.
							setLoading(true);

							String mobileNumber = null;
							ServiceClient.getInstance().sendRecharge(mobileNumber,text,
									getContext(), rechargeListener);

							dialog.cancel();
						}
					}
				});
		builder.setNegativeButton(Res.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.show();
		// Touching outside does not close the dialog.
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Follows the same flow as showRechargeDialog, with three differences: the field is unmasked,
	 * it has no title and no format check, and the text goes to CheckPayPasswordRequest. A zero
	 * response leads to pay().
	 */
	private void showPayDialog() {
		LayoutInflater flator = LayoutInflater.from(getContext());
		final View dialogView = flator.inflate(Res.Layout.input_dialog, null);
		final EditText amountInput = (EditText) dialogView.findViewById(Res.Id.dialog_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(dialogView);
		builder.setPositiveButton(Res.StringIds.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = amountInput.getText().toString();
						if (text == null || text.length() == 0) {
							ToastHelper.showToast(
									getContext(),
									getContext().getString(
											Res.StringIds.empty_input));
						} else {
							NdCallbackListener listen = new NdCallbackListener<Object>() {
								@Override
								public void callback(int responseCode,
										Object paramT) {
									setLoading(false);
									Log.d("MainActivity", ";responseCode="
											+ String.valueOf(responseCode));
									if (responseCode == 0) {
										pay();
									} else {
										ToastHelper.showErrorToast(
												this,
												getContext(),
												responseCode);
									}

								}
							};
							setLoading(false);
							replaceListener(TYPE_RECHARGE, listen, true);
							setLoading(true);
							new CheckPayPasswordRequest().sendPayPasswordCheck(text, getContext(), listen);
							dialog.cancel();
						}
					}
				});
		builder.setNegativeButton(Res.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Before sending, focused is cleared and the frame is notified, so the back key is consumed
	 * while the payment runs. The callback restores both.
	 */
	private void pay() {
		if (buyInfo == null) {
			return;
		}
		if (getListener(TYPE_PAY) != null) {
			return;
		}

		focused = false;
		notifyFinished();

		NdCallbackListener<Double> listen = new NdCallbackListener<Double>() {
			@Override
			public void callback(int responseCode, Double restBalance) {
				// The returned balance is stored before the code is checked, so a failed payment
				// still overwrites the cached balance.
				focused = true;
				notifyFinished();
				setLoading(false);
				SessionState2.getInstance().setBalanceAmount(restBalance);
				if (responseCode == 0) {
					// A pending pay after recharge gets its index set; any other purchase is
					// recorded in VirtualPayState. In both cases the screen then pops to category
					// 1203.
					if (PayAfterRechargeState.hasPendingPay()) {
						PayAfterRechargeState.setPendingIndex(0);
					} else {
						VirtualPayState.addPending(2,
								responseCode);
					}
					ActivityRouter.popCategory(1203, null);
				} else {
					String errorMessage;
					// Failure is recorded by the same split as success: index -2, or a
					// VirtualPayState entry with -18003.
					if (PayAfterRechargeState.hasPendingPay()) {
						PayAfterRechargeState.setPendingIndex(-2);
					} else {
						VirtualPayState.addPending(2,
								-18003);
					}
					// A non-empty message from getResult takes precedence. Otherwise the code
					// picks the text: -4003 gives sold_out, -23002 gives shop_busy, and any other
					// code gives pay_failed.
					errorMessage = getResult();
					if (TextUtils.isEmpty(errorMessage)) {
						if (responseCode == -4003) {
							errorMessage = getContext().getString(
									Res.StringIds.sold_out);
						} else if (responseCode == -23002) {
							errorMessage = getContext().getString(
									Res.StringIds.shop_busy);
						} else {
							errorMessage = getContext().getString(
									Res.StringIds.pay_failed);
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setMessage(errorMessage);
					builder.setPositiveButton(Res.StringIds.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					AlertDialog dialog = builder.show();
					dialog.setCanceledOnTouchOutside(false);
				}

				// Freeing the TYPE_PAY slot lets the next tap start a new payment.
				removeListeners(TYPE_PAY);
			}

		};
		setLoading(false);
		replaceListener(TYPE_PAY, listen, true);
		setLoading(true);
		ServiceClient.getInstance().payWithBuyInfo(buyInfo, getContext(),
				listen);
	}

	/**
	 * The back key is consumed by returning true only while focused is false, that is, during a
	 * payment. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return !focused;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The total is unit price times count. For example, 1.5 × 3 formats as 4.50, and that string's
	 * length, 4, sets how much of priceView is highlighted.
	 */
	private void refreshProductInfo() {
		if (buyInfo == null) {
			return;
		}
		productNameView.setText(buyInfo.getProductName());
		countView.setText(buyInfo.getCount() + "");

		double price = buyInfo.getProductPrice();
		int count = buyInfo.getCount();
		priceView.setText(getContext().getString(Res.StringIds.price_format,
				priceFormat.format(price * count)));
		highlightPrefix(priceView, Res.drawable.price_highlight,
				String.valueOf(priceFormat.format(price * count)).length());
	}

	/**
	 * The balance listener goes through addListener rather than a typed slot. On a non-zero code
	 * or a null balance, the callback shows a toast and leaves balanceView unchanged, but it has
	 * already cached the value.
	 */
	private void loadBalance() {
		NdCallbackListener balanLisnr = new NdCallbackListener<Double>() {
			@Override
			public void callback(int responseCode, Double balance) {
				setLoading(false);
				SessionState2.getInstance().setBalanceAmount(balance);
				if ((0 != responseCode) || (null == balance)) {
					ToastHelper.showErrorToast(this,
							getContext(), responseCode);
					return;
				}
				balanceView.setText(getContext().getString(
						Res.StringIds.balance_format, balance));
				highlightPrefix(
						balanceView,
						Res.drawable.balance_highlight,
						String.valueOf(
								priceFormat.format(balance.doubleValue()))
								.length());
			}
		};
		addListener(balanLisnr);
		setLoading(true);
		ServiceClient.getInstance().fetchBalance(getContext(), balanLisnr);
	}

	/**
	 * Rewraps the view's current text and colours characters 0 to length with the given colour
	 * resource. Length must not exceed the text length, or setSpan throws.
	 */
	private void highlightPrefix(TextView view, int id, int length) {
		String amount = view.getText().toString();
		SpannableString ss = new SpannableString(amount);
		ss.setSpan(
				new ForegroundColorSpan(getContext().getResources().getColor(
						id)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(ss);
	}

}
