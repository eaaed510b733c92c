/*
 * Runs the screen where a product is bought with virtual currency. updateContent loads the product
 * from a payment left pending after a recharge, or else from the launching intent, then shows the
 * product, total price and balance. The confirm button picks a path. Users without a bound account
 * recharge by card first, users who need a card enter a pay password that is checked first, and
 * others buy directly. Each path ends in purchaseProduct, whose result is stored in
 * VirtualPayState before the screen moves on or shows an error dialog.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;
import com.nd.commplatform.entry.NdVirtualPayResult;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.text.DecimalFormat;

public class VirtualCurrencyPayView extends NdFrameInnerContent {
	
	/**
	 * Slot for the recharge and pay-password callbacks. Both dialogs share it, so a newer request
	 * replaces the older listener.
	 */
	private static final int CARD_REQUEST = 1;
	/**
	 * Slot for the purchase callback; while a listener is held here, purchaseProduct ignores
	 * further calls.
	 */
	private static final int PAY_REQUEST = 2;
	
	private TextView balanceView;
	private View priceContainer;
	private TextView productNameView;
	private TextView totalView;
	private TextView countView;
	private TextView headerView;
	private Button confirmButton;
	private NdBuyInfo buyInfo;
	/**
	 * Formats with two decimals, so 4.5 becomes 4.50. It is created on refresh, so price and
	 * balance display depend on a refresh having run.
	 */
	private DecimalFormat priceFormat;
	
	public VirtualCurrencyPayView(final Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		// focused is true here, so Back passes through until a purchase starts.
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(AppResources.StringIds.hd);
		hasTitle = false;
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected void updateContent(boolean refresh, int serialNum) {
		// Only a refresh reloads data. A payment pending after a recharge takes precedence over
		// the intent's productInfo extra.
		if (refresh) {
			priceFormat = new DecimalFormat("0.00");
			if (PayAfterRechargeState.hasPendingPay()) {
				buyInfo = PayAfterRechargeState.getBuyInfo();
			} else {
				try {
					buyInfo = (NdBuyInfo) ActivityRouter.getIntent2().getParcelableExtra("productInfo");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			headerView.setText(ServiceClient.getInstance().getTitle());
			refreshProductInfo();
			refreshBalance();
		}
	}
	
	@Override
	protected View createView(final LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.aR, null);
	}

	@Override
	protected void bindView(final View view) {
		balanceView = (TextView)view.findViewById(AppResources.Id.fx);
		priceContainer = view.findViewById(AppResources.Id.fA);
		productNameView = (TextView)view.findViewById(AppResources.Id.fB);
		countView = (TextView)view.findViewById(AppResources.Id.fw);
		totalView = (TextView)view.findViewById(AppResources.Id.fz);
		priceContainer.setVisibility(View.VISIBLE);
		
		headerView = (TextView)view.findViewById(AppResources.Id.bR);
		confirmButton = (Button)view.findViewById(AppResources.Id.bO);
		confirmButton.setOnClickListener(new PayClickListener());
	}
	
	private void showRechargeDialog() {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View rechargeView = inflater.inflate(
				AppResources.Layout.aO, 
				null);
		final TextView label = (TextView)rechargeView.findViewById(AppResources.Id.ft);
		label.setText(AppResources.StringIds.gI);
		final EditText input = (EditText)rechargeView.findViewById(AppResources.Id.fr);
		
		// Masks the password as it is typed.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(rechargeView);
		builder.setPositiveButton(AppResources.StringIds.kM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String password = input.getText().toString();
				// Only a non-empty password that passes DeviceUtil.isValidPassword starts the
				// recharge; each failure shows its own toast.
				if (password == null || password.length() == 0) {
					ToastHelper.showToast(
							getContext(), 
							getContext().getString(AppResources.StringIds.gV));
				} else if (!DeviceUtil.isValidPassword(password)) {
					ToastHelper.showToastByResId(getContext(), AppResources.StringIds.cw);
				} else {
					final NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
						@Override
						public void callback(final int code, final Object result) {
							setLoading(false);
							
							if (code == 0) {
								// A successful recharge marks client data for refresh and
								// continues straight into the purchase.
								ServiceClient.getInstance().setNeedRefresh(true);
								purchaseProduct();
							} else {
								ToastHelper.showErrorToast(this, getContext(), code);
							}
						}
					};
					// Loading is cleared before the new callback takes the slot, then shown again
					// for the new request.
					setLoading(false);
					replaceListener(CARD_REQUEST, listener, true);
					setLoading(true);
					ServiceClient.getInstance().rechargeByCard(null, password, getContext(), listener);
					
					dialog.cancel();
				}
			}
		});
		
		builder.setNegativeButton(AppResources.StringIds.bN, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		});
		final AlertDialog alert = builder.show();
		// Touches outside the dialog do not close it; only the buttons do.
		alert.setCanceledOnTouchOutside(false);
	}
	
	private void showCardDialog() {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View cardView = inflater.inflate(
				AppResources.Layout.aO, 
				null);
		final EditText input = (EditText)cardView.findViewById(AppResources.Id.fr);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(cardView);
		builder.setPositiveButton(
				AppResources.StringIds.kM, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String cardPassword = input.getText().toString();
						if (cardPassword == null || cardPassword.length() == 0) {
							ToastHelper.showToast(
									getContext(), 
									getContext().getString(AppResources.StringIds.gV));
						} else {
							final NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
								@Override
								public void callback(final int responseCode, final Object data) {
									setLoading(false);
									
									Log.d("MainActivity", ";responseCode=" + String.valueOf(responseCode));
									if (responseCode == 0) {
										// Once the pay password passes the check, the purchase
										// starts.
										purchaseProduct();
									} else {
										ToastHelper.showErrorToast(this, getContext(), responseCode);
									}
								}
							};
							setLoading(false);
							replaceListener(CARD_REQUEST, listener, true);
							setLoading(true);
							new CheckPayPasswordRequest().sendPayPasswordCheck(cardPassword, getContext(), listener);
							
							dialog.cancel();
						}
					}
				}
			);
		builder.setNegativeButton(AppResources.StringIds.bN, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();	
			}
		});
		final AlertDialog alert = builder.show();
		alert.setCanceledOnTouchOutside(false);
	}
	
	private void purchaseProduct() {
		// Without product info there is nothing to buy.
		if (buyInfo == null) {
			return;
		}
		// A payment already in flight holds a listener in PAY_REQUEST, so repeated taps do not
		// start a second purchase.
		if (getListener(PAY_REQUEST) != null) {
			return;
		}
		// Clearing focused swallows Back while the payment runs. The result callback sets it
		// again.
		focused = false;
		notifyFinished();
		final NdCallbackListener listener = new NdCallbackListener() {
			public void onPayResult(final int code, final Double balance) {
				focused = true;
				notifyFinished();
				setLoading(false);
				if (code == 0) {
					// On success, the cached balance, if there is one, takes the balance returned
					// by the purchase.
					NdVirtualCurrencyBalance virtualBalance = SessionState2.getInstance().getVirtualBalance();
					if (virtualBalance != null) {
						virtualBalance.setBalance(balance);
					}

					// The result marks the order as bought, with error 0 and the product's serial
					// as the order serial.
					NdVirtualPayResult payResult = new NdVirtualPayResult();
					payResult.setCanBuy(true);
					payResult.setErrorCode(0);
					payResult.setOrderSerial(buyInfo.getSerial());
					VirtualPayState.setResult(payResult);
					VirtualPayState.addPending(
							PAY_REQUEST,
							0
						);
					// Index 0 marks the pending post-recharge payment as done; the failure path
					// sets -2 instead.
					if (PayAfterRechargeState.hasPendingPay()) {
						PayAfterRechargeState.setPendingIndex(0);
					}
					// Navigates to category 1303 after a successful payment.
					ActivityRouter.popCategory(1303, null);
				} else {
					VirtualPayState.addPending(
						PAY_REQUEST,
						-18003
					);
					if (PayAfterRechargeState.hasPendingPay()) {
						PayAfterRechargeState.setPendingIndex(-2);
					}
					
					// The message from getResult is shown if present. Otherwise code -4003 gets
					// its own text and all other codes get a general failure text.
					String message = getResult();
					if (TextUtils.isEmpty(message)) {
						if (code == -4003) {
							message = getContext().getString(AppResources.StringIds.gZ);
						} else {
							message = getContext().getString(AppResources.StringIds.gA);
						}
					}
					
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(message);
					builder.setPositiveButton(
						AppResources.StringIds.kM, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
					);
					final AlertDialog alert = builder.show();
					alert.setCanceledOnTouchOutside(false);
				}
				// Runs on both outcomes and frees the PAY_REQUEST slot, so a later purchase can
				// start.
				removeListeners(PAY_REQUEST);
			}
			
			@Override
			public void callback(int code, Object result) {
				// The result must be a Double or null, since it is cast before onPayResult runs.
				onPayResult(code, (Double) result);
			}
		};
		setLoading(false);
		replaceListener(PAY_REQUEST, listener, true);
		setLoading(true);
		ServiceClient.getInstance().purchase(buyInfo, getContext(), listener);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back passes through while focused and is swallowed while a payment runs.
			return !focused;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void refreshProductInfo() {
		if (buyInfo != null && !TextUtils.isEmpty(buyInfo.getProductName())) {
			priceContainer.setVisibility(View.VISIBLE);
			productNameView.setText(buyInfo.getProductName());
			countView.setText("" + buyInfo.getCount());
			double price = buyInfo.getProductPrice();
			int count = buyInfo.getCount();
			SessionState2 session = SessionState2.getInstance();
			// Total is price times count with two decimals: 1.5 and count 3 give 4.50. Unit and
			// currency name are appended, and only the number (4 characters here) is highlighted.
			String total = priceFormat.format(price * count);
			totalView.setText(
					priceFormat.format(price * count) +
					session.getCurrencyUnit(getContext()) + 
					session.getCurrencyName(getContext()));
			highlightText(totalView, AppResources.drawable.c, total.length());
		}
	}
	 
	private void refreshBalance() {
		NdVirtualCurrencyBalance balance = SessionState2.getInstance().getVirtualBalance();
		
		// CUSTOM currencies show the balance with their own unit and name; other types use a
		// format that takes only the balance.
		NdVirtualCurrency currency = SessionState2.getInstance().getVirtualBalance().getCurrency();
		if (currency.getType() == NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM) {
			balanceView.setText(getContext().getString(
					AppResources.StringIds.hi,
					balance.getBalance(),
					currency.getUnit(),
					currency.getName()
				));
		} else {
			balanceView.setText(getContext().getString(
					AppResources.StringIds.hg,
					balance.getBalance()
				));
		}

		// The highlight covers as many leading characters as the balance formatted with two
		// decimals: 12.5 gives 12.50, so 5 characters. The text must therefore start with the
		// balance in that form.
		highlightText(balanceView, AppResources.drawable.I, 
				String.valueOf(priceFormat.format(balance.getBalance())).length());
	}
	
	/**
	 * Colors characters 0 up to highlightLength with the given color resource; highlightLength
	 * must not exceed the text length, or setSpan throws.
	 */
	private void highlightText(final TextView label, final int drawableId, final int highlightLength) {
		final String sytleString = label.getText().toString();
		final SpannableString spanString = new SpannableString(sytleString);
		final ForegroundColorSpan span = new ForegroundColorSpan(getContext().getResources().getColor(drawableId));
		spanString.setSpan(span, 0, highlightLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		label.setText(spanString);
	}
	
	class PayClickListener implements View.OnClickListener {
		private PayClickListener() {}

		public void onClick(final View view) {
			// Without a bound account the user recharges first. With one, a required card leads to
			// the pay-password dialog; otherwise the purchase starts directly.
			if (!ServiceClient.getInstance().hasBoundAccount()) {
				showRechargeDialog();
			} else {
				if (ServiceClient.getInstance().isCardRequired()) {
					showCardDialog();
				} else {
					purchaseProduct();
				}
			}
		}
	}
	
}
