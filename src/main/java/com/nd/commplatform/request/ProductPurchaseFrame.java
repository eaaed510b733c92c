/*
 * Shows the detail and purchase screen for one virtual product and lets the user choose a quantity
 * and pay. show() stores the product, app id and currency under callback id 7061 and opens
 * category 604. On start, updateContent reads and unregisters those parameters, then fills the
 * view and computes the largest allowed quantity. The plus, minus and buy handlers re-parse the
 * count field each time and clamp it between 1 and maxBuyCount. purchase() disables the controls
 * while the payment runs and, on success, subtracts the cost from the cached custom-currency
 * balance.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFeeInfo;
import com.nd.commplatform.entry.NdFeeInfoConsumer;
import com.nd.commplatform.entry.NdFeeInfoSubscribe;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;
import com.nd.commplatform.entry.NdVirtualPayResult;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.text.DecimalFormat;

public class ProductPurchaseFrame extends NdFrameInnerContent
		implements View.OnClickListener {
	/**
	 * These keys name the extras that show() stores and loadFromStore reads.
	 */
	private static final String PRODUCT_KEY = "Product";

	private static final String APP_KEY = "app";

	private static final String SPEC_KEY = "spec";

	private ImageView iconView;

	private ViewGroup iconContainer;

	private Button plusButton;

	private Button minusButton;

	private EditText countEdit;

	private TextView nameText;

	private TextView origPriceText;

	private TextView salePriceText;

	private Button buyButton;

	private TextView subscribeTimeText;

	private TextView subscribeCountText;

	private TextView limitPeriodText;

	private TextView buyLimitText;

	private TextView descText;

	private ProgressBar progressBar;

	private int appId;

	private NdProductInfo productInfo;

	private NdVirtualCurrency currency;

	/**
	 * The quantity to buy. The click handlers re-parse it from countEdit each time, and purchase
	 * sends it.
	 */
	private int buyCount;

	/**
	 * The upper bound for buyCount, set by computeBuyLimit; it stays 1 when the product has no
	 * consumer fee info.
	 */
	private int maxBuyCount = 1;

	/**
	 * The message resource for a cap that comes from price or a free product. 0 means the cap is a
	 * per-user limit, so the count-based message is used instead.
	 */
	private int limitMessageRes = 0;

	public ProductPurchaseFrame(Context context) {
		super(context);
		buyCount = 1;
	}

	public ProductPurchaseFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		buyCount = 1;
	}

	@Override
	protected void updateContent(boolean started, int viewCode) {
		if (started) {
			// Clears the pay-after-recharge flag before a new product loads. A frame that stops
			// with a payment still pending fires the virtual-pay callback once and then resets.
			PayAfterRechargeState.reset();

			loadFromStore();
			// Without product parameters nothing is bound and the views keep their inflated
			// contents.
			if (null == productInfo) {
				return;
			}

			bindProductInfo();
		}
		else {
			if (PayAfterRechargeState.hasPendingPay()) {
				VirtualPayState.fireCallback();
				PayAfterRechargeState.reset();
			}
		}
	}

	private void bindProductInfo() {
		loadIcon();

		nameText.setText(productInfo.getProductName());
		if (null == currency) {
			origPriceText.setText(String.format(
					getContext().getString(AppResources.StringIds.priceFormat),
					new DecimalFormat("0.00").format(productInfo.getOrignPrice())));
			salePriceText.setText(String.format(
					getContext().getString(AppResources.StringIds.priceFormat),
					new DecimalFormat("0.00").format(productInfo.getSalePrice())));
		}
		else {
			StringBuilder sb = new StringBuilder();
			// The same builder is emptied and reused, so the original and sale prices both read as
			// two-decimal amount, unit, then currency name.
			sb.append(new DecimalFormat("0.00").format(productInfo.getOrignPrice()));
			sb.append(currency.getUnit());
			sb.append(currency.getName());
			origPriceText.setText(sb.toString());
			sb.delete(0, sb.length());
			sb.append(new DecimalFormat("0.00").format(productInfo.getSalePrice()));
			sb.append(currency.getUnit());
			sb.append(currency.getName());
			salePriceText.setText(sb.toString());
		}

		int maxCount = computeBuyLimit();
		// A limit of 0 or below hides both the quantity panel and the buy button. A limit of
		// exactly 1 fixes the count at 1 and hides only the quantity panel.
		if (maxCount <= 0) {
			iconContainer.setVisibility(View.GONE);
			buyButton.setVisibility(View.GONE);
		}
		else {
			if (1 == maxCount) {
				countEdit.setText(String.valueOf(maxCount));
				iconContainer.setVisibility(View.GONE);
			}
		}

		NdFeeInfo feeInfo = productInfo.getFeeInfo();
		if (feeInfo != null) {
			NdFeeInfoConsumer feeInfoConsumer = feeInfo.getFeeInfoConsumer();
			if (feeInfoConsumer != null) {
				// A per-user limit of -1 leaves the buy-limit text empty, so the row can be hidden
				// further down.
				if (feeInfoConsumer.getBuyLimitPerUser() != -1) {
					buyLimitText.setText(String.format(
							getContext().getString(AppResources.StringIds.buyLimitFormat),
							feeInfoConsumer.getBuyLimitPerUser(),
							productInfo.getUnit()));
				}
				String[] limitTimePeriodSet = feeInfoConsumer
						.getLimitTimePeriod();
				StringBuilder sb = new StringBuilder();

				// Joins the time-limit periods with commas, so two entries "a" and "b" give "a,b".
				for (String limitTimeItem : limitTimePeriodSet) {
					if (sb.length() == 0)
						sb.append(String.format("%s", limitTimeItem));
					else
						sb.append(String.format(",%s", limitTimeItem));
				}
				limitPeriodText.setText(sb.toString());
			}

			NdFeeInfoSubscribe feeInfoSubscribe = feeInfo
					.getFeeInfoSubscribe();
			if (feeInfoSubscribe != null) {
				int authCntPerGoods = feeInfoSubscribe.getAuthCntPerGoods();
				// A negative authorisation count is shown as the unlimited text instead of a
				// number.
				if (authCntPerGoods >= 0) {
					subscribeCountText.setText(String.format(getContext().getString(AppResources.StringIds.subscribeCountFormat),String.valueOf(authCntPerGoods)));
				}
				else {
					subscribeCountText.setText(String.format(getContext().getString(AppResources.StringIds.subscribeCountFormat),
							getContext().getString(AppResources.StringIds.unlimitedText)));
				}

				subscribeTimeText.setText(String.format(getContext()
						.getString(AppResources.StringIds.subscribeTimeFormat), feeInfoSubscribe
						.getTimeLong()));
			}

			int feeType = productInfo.getFeeInfo().getFeeType();
			// Fee type is a bit set. Bit 2 keeps the subscription rows and bit 4 keeps the limit
			// rows, but a row whose text is empty is still hidden. For example, a type of 6 keeps
			// both groups, and a type of 2 hides both limit rows. Hiding acts on each text's
			// parent container.
			if ((feeType & 2) != 0) {
				String subscribeCountContent = subscribeCountText.getText()
						.toString().trim();
				if (subscribeCountContent.equals("")) {
					ViewGroup container = (ViewGroup) subscribeCountText
							.getParent();
					container.setVisibility(View.GONE);
				}
				String subscribeTimeContent = subscribeTimeText.getText()
						.toString().trim();
				if (subscribeTimeContent.equals("")) {
					ViewGroup container = (ViewGroup) subscribeTimeText
							.getParent();
					container.setVisibility(View.GONE);
				}
			}
			else {
				ViewGroup container = (ViewGroup) subscribeCountText
						.getParent();
				container.setVisibility(View.GONE);
				container = (ViewGroup) subscribeTimeText.getParent();
				container.setVisibility(View.GONE);
			}
			if ((feeType & 4) != 0) {
				String limitPeriodContent = limitPeriodText.getText()
						.toString().trim();
				if (limitPeriodContent.equals("")) {
					ViewGroup container = (ViewGroup) limitPeriodText
							.getParent();
					container.setVisibility(View.GONE);
				}
				String buyLimitContent = buyLimitText.getText().toString()
						.trim();
				if (buyLimitContent.equals("")) {
					ViewGroup container = (ViewGroup) buyLimitText.getParent();
					container.setVisibility(View.GONE);
				}
			}
			else {
				ViewGroup container = (ViewGroup) limitPeriodText.getParent();
				container.setVisibility(View.GONE);
				container = (ViewGroup) buyLimitText.getParent();
				container.setVisibility(View.GONE);
			}
		}
		else {
			// Without fee info, all four detail rows are hidden.
			ViewGroup container = (ViewGroup) subscribeCountText.getParent();
			container.setVisibility(View.GONE);
			container = (ViewGroup) subscribeTimeText.getParent();
			container.setVisibility(View.GONE);
			container = (ViewGroup) limitPeriodText.getParent();
			container.setVisibility(View.GONE);
			container = (ViewGroup) buyLimitText.getParent();
			container.setVisibility(View.GONE);
		}
		descText.setText(productInfo.getDesc());
		descText.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
	}

	private int computeBuyLimit() {
		// The single-pass loop lets a missing fee info or consumer break out to the default limit
		// of 1.
		do {
			NdFeeInfo feeInfo = productInfo.getFeeInfo();
			if (null == feeInfo) {
				break;
			}

			NdFeeInfoConsumer feeInfoConsumer = feeInfo.getFeeInfoConsumer();
			if (null == feeInfoConsumer) {
				break;
			}

			// Sale prices below about 0.011 count as free: the quantity is uncapped and the
			// free-limit message is used.
			double price = productInfo.getSalePrice();
			if (price - 0.01f < 0.001f) {
				// free
				limitMessageRes = AppResources.StringIds.freeLimitMessage;
				maxBuyCount = Integer.MAX_VALUE;
			}
			else {
				// paid: cap the count at 1000000 / price
				maxBuyCount = (int) (1000000 / price);
				maxBuyCount = maxBuyCount < 0 ? 1 : maxBuyCount;
				limitMessageRes = AppResources.StringIds.priceLimitMessage;
			}

			int buyLimitCount = feeInfoConsumer.getBuyLimitPerUser();
			// A per-user limit other than -1 replaces the price cap entirely and clears the
			// message resource, so showLimitToast reports the number itself.
			if (buyLimitCount != -1) {
				maxBuyCount = buyLimitCount;
				limitMessageRes = 0;
			}

			// A limit of 0 or below sets the field to 0 and returns 0, which makes bindProductInfo
			// hide the buy controls. Otherwise the count restarts at 1.
			if (maxBuyCount <= 0) {
				buyCount = 0;
				countEdit.setText(String.valueOf(buyCount));
				return 0;
			}

			buyCount = 1;
			countEdit.setText(String.valueOf(buyCount));
			return maxBuyCount;

		} while (false);

		maxBuyCount = 1;
		return maxBuyCount;
	}

	private void loadIcon() {
		String productId = productInfo.getProductId();
		String checkSum = productInfo.getCheckSum();
		ServiceClient serviceClient = ServiceClient.getInstance();
		NdCallbackListener<NdIcon> callbackListener = new NdCallbackListener<NdIcon>() {

			@Override
			public void callback(int errorCode, NdIcon ndIcon) {
				if (null == ndIcon) {
					return;
				}

				Bitmap icon = ndIcon.getImg();
				if (icon != null && productInfo != null) {
					productInfo.setCheckSum(ndIcon.getCheckSum());
					iconView.setImageBitmap(icon);
				}
			}
		};
		// Size argument 2 is passed to the fetch. A returned bitmap replaces the icon, and its
		// checksum is stored on the product.
		serviceClient.fetchIcon(productId, checkSum,
				2, super.getContext(),
				callbackListener);
	}

	@Override
	protected void setupView() {
		Context context = getContext();
		refreshPending = true;
		focused = true;
		secondaryTitle = context.getString(AppResources.StringIds.purchaseTitle);
		hasTitle = false;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater li) {
		View v = li.inflate(AppResources.Layout.productPurchase, null);
		return v;
	}

	@Override
	protected void bindView(View v) {
		iconView = (ImageView) findViewById(AppResources.Id.productIcon);
		iconContainer = (ViewGroup) findViewById(AppResources.Id.countPanel);
		plusButton = (Button) findViewById(AppResources.Id.plusButton);
		plusButton.setOnClickListener(this);
		minusButton = (Button) findViewById(AppResources.Id.minusButton);
		minusButton.setOnClickListener(this);
		countEdit = (EditText) findViewById(AppResources.Id.countEdit);
		nameText = (TextView) findViewById(AppResources.Id.productName);
		origPriceText = (TextView) findViewById(AppResources.Id.originalPrice);
		salePriceText = (TextView) findViewById(AppResources.Id.salePrice);
		buyButton = (Button) findViewById(AppResources.Id.buyButton);
		buyButton.setOnClickListener(this);
		subscribeTimeText = (TextView) findViewById(AppResources.Id.subscribeTime);
		subscribeCountText = (TextView) findViewById(AppResources.Id.subscribeCount);
		limitPeriodText = (TextView) findViewById(AppResources.Id.limitPeriod);
		buyLimitText = (TextView) findViewById(AppResources.Id.buyLimit);
		descText = (TextView) findViewById(AppResources.Id.productDesc);
		progressBar = (ProgressBar) findViewById(AppResources.Id.progressBar);
	}

	private void loadFromStore() {
		// The parameters are unregistered after reading, so each show() call is consumed by
		// exactly one start. A missing entry leaves the earlier fields unchanged.
		ContentParams cp = ActivityRouter.getCallback(7061);
		if (cp != null) {
			productInfo = (NdProductInfo) cp.getExtra(PRODUCT_KEY);
			appId = (Integer) cp.getExtra(APP_KEY);
			currency = (NdVirtualCurrency) cp.getExtra(SPEC_KEY);
		}
		ActivityRouter.unregisterCallbackById(7061);
	}

	/**
	 * Packs the product, app id and currency under id 7061 for loadFromStore, then opens category
	 * 604.
	 */
	public static void show(int appId, NdProductInfo productInfo,
			NdVirtualCurrency currency) {
		ContentParams cp = new ContentParams(7061);
		cp.putExtra(PRODUCT_KEY, productInfo);
		cp.putExtra(APP_KEY, appId);
		cp.putExtra(SPEC_KEY, currency);
		ActivityRouter.popCategory(604, cp);
	}

	private void purchase() {
		if (null == productInfo) {
			return;
		}

		// Rejects a zero or negative count with a toast before any request is made.
		if (0 >= buyCount) {
			ToastHelper.showToastByResId(getContext(),
					AppResources.StringIds.invalidCountMessage);
			return;
		}

		NdCallbackListener<NdVirtualPayResult> payListener = new NdCallbackListener<NdVirtualPayResult>() {

			@Override
			public void callback(int errorCode, NdVirtualPayResult object) {
				progressBar.setVisibility(View.GONE);
				enableControls();

				// Any failure re-enables the controls without changing the balance. Error -24003
				// also triggers a refresh of the virtual balance.
				if (errorCode != 0 || object == null) {
					if (errorCode == -24003) {
						SessionState2.getInstance().fetchVirtualBalance(
								getContext(), null, false);
					}
					return;
				}

				if (object.getErrorCode() != 0) {
					return;
				}

				// deduct the paid amount from the cached custom-currency balance
				NdVirtualCurrencyBalance balance = SessionState2.getInstance()
						.getVirtualBalance();
				if (balance != null) {
					if (balance.getCurrency().getType() == NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM) {
						// For example, a sale price of 2.50 with a count of 4 lowers the cached
						// balance by 10.0. Other currency types are left unchanged.
						balance.setBalance(balance.getBalance()
								- productInfo.getSalePrice() * buyCount);
					}
				}
			}
		};
		// The pay listener is registered with the frame before the request starts.
		addListener(payListener);

		progressBar.setVisibility(View.VISIBLE);
		// Controls stay disabled until the pay callback runs, so the count cannot change while a
		// payment is in flight.
		disableControls();
		PlatformFacade.getInstance().payVirtual(604, productInfo,
				buyCount, getContext(), payListener);
	}

	private void enableControls() {
		plusButton.setEnabled(true);
		minusButton.setEnabled(true);
		countEdit.setEnabled(true);
		buyButton.setEnabled(true);
	}

	private void disableControls() {
		plusButton.setEnabled(false);
		minusButton.setEnabled(false);
		countEdit.setEnabled(false);
		buyButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.Id.plusButton) {
			// When the field parses, plus adds 1 up to maxBuyCount and clamps with a toast at the
			// cap. For example, 3 with a cap of 5 becomes 4, while 5 stays 5 and shows the toast.
			// A parse failure just writes back the value parseCountInput chose.
			if (!parseCountInput()) {
				if (buyCount < maxBuyCount) {
					++buyCount;
					countEdit.setText(String.valueOf(buyCount));
				}
				else {
					buyCount = maxBuyCount;
					showLimitToast();
					countEdit.setText(String.valueOf(buyCount));
				}
			}
			else {
				countEdit.setText(String.valueOf(buyCount));
			}
		}
		else if (id == AppResources.Id.minusButton) {
			// Minus subtracts 1 and then clamps to the cap, so a typed 10 with a cap of 5 drops to
			// 5 with the limit toast. At 1 or below it shows the minimum message and resets to 1.
			if (!parseCountInput()) {
				if (buyCount > 1) {
					--buyCount;
					if (buyCount > maxBuyCount) {
						buyCount = maxBuyCount;
						showLimitToast();
					}

					countEdit.setText(String.valueOf(buyCount));
				}
				else {
					ToastHelper.showToast(getContext(), getContext()
							.getString(AppResources.StringIds.minCountMessage,
									productInfo.getUnit()));
					buyCount = 1;
					countEdit.setText(String.valueOf(buyCount));
				}
			}
			else {
				countEdit.setText(String.valueOf(buyCount));
			}

		}
		else if (id == AppResources.Id.buyButton) {
			// Buy corrects a count of 0 or below to 1, and a count above the cap down to the cap,
			// each with a toast. Only a count already within range goes on to purchase().
			if (!parseCountInput()) {
				if (buyCount <= 0) {
					buyCount = 1;
					countEdit.setText(String.valueOf(buyCount));
					ToastHelper.showToast(getContext(), getContext().getString(
							AppResources.StringIds.minCountMessage, productInfo.getUnit()));
				}
				else if (buyCount > maxBuyCount) {
					buyCount = maxBuyCount;
					countEdit.setText(String.valueOf(buyCount));
					showLimitToast();
				}
				else {
					countEdit.setText(String.valueOf(buyCount));
					purchase();
				}
			}
			else {
				countEdit.setText(String.valueOf(buyCount));
			}
		}
	}

	private void showLimitToast() {
		// A zero resource means a per-user cap, so the message includes the number and the product
		// unit. Otherwise the fixed free-product or price-cap message is shown.
		if (0 == limitMessageRes) {
			ToastHelper.showToast(getContext(),
					getContext()
							.getString(AppResources.StringIds.maxCountMessage,
									maxBuyCount, productInfo.getUnit()));
		}
		else {
			ToastHelper.showToast(getContext(),
					getContext().getString(limitMessageRes));
		}
	}

	/**
	 * Returns true only when parsing throws, and in that case sets buyCount to maxBuyCount. An
	 * empty field gives 0 without an error, so "abc" becomes the cap while a blank field becomes
	 * 0.
	 */
	private boolean parseCountInput() {
		boolean error = false;
		try {
			String countStr = countEdit.getEditableText().toString().trim();
			if (countStr.length() == 0) {
				buyCount = 0;
			}
			else {
				buyCount = Integer.parseInt(countStr);
			}
		}
		catch (Exception e) {
			buyCount = maxBuyCount;
			error = true;
		}
		return error;
	}
}
