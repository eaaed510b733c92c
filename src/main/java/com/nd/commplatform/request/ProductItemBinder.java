/*
 * Fills one recycled goods-list row from an NdProductInfo: the price text, description, title, a
 * status badge and an icon fetched asynchronously. bind replaces the row's content and reset puts
 * placeholders back. Both first discard the icon listener left from the previous product, so the
 * row keeps at most one outstanding icon callback. computeState picks the badge from stock count,
 * time-limit periods and the gap between original and sale price.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.text.method.HideReturnsTransformationMethod;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFeeInfo;
import com.nd.commplatform.entry.NdFeeInfoConsumer;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.widget.goods.NdGoodsListItem;

import java.text.DecimalFormat;

public class ProductItemBinder extends BaseHolder {
	private NdGoodsListItem itemView;

	private NdProductInfo productInfo;

	/**
	 * The listener for the icon request in flight, or null. It is replaced on every loadIcon and
	 * destroyed by cancelIconRequest.
	 */
	private NdCallbackListener<NdIcon> iconCallback;

	private static final int STATE_NONE = 0;

	private static final int STATE_SOLD_OUT = 1;

	private static final int STATE_IN_STOCK = 2;

	private static final int STATE_TIMED = 3;

	private static final int STATE_DISCOUNT = 4;

	private NdVirtualCurrency currency;

	public ProductItemBinder(NdGoodsListItem itemView) {
		this.itemView = itemView;
	}

	public void bind(NdProductInfo productInfo, NdVirtualCurrency currency) {
		// Destroys the previous product's icon listener before the fields point to the new
		// product.
		cancelIconRequest();

		this.productInfo = productInfo;
		this.currency = currency;

		if (null != this.productInfo) {
			// Without a currency the price goes through the priceFormat string. With one, the text
			// is the two-decimal price followed by the currency's unit and name, such as 12.50
			// followed by unit and name.
			if (null == this.currency) {
				String format = itemView.getContext().getString(
						AppResources.StringIds.priceFormat);
				itemView.priceText.setText(String.format(format,
						new DecimalFormat("0.00").format(this.productInfo
								.getSalePrice())));// 价格
			}
			else {
				StringBuilder sb = new StringBuilder();
				sb.append(new DecimalFormat("0.00").format(this.productInfo
						.getSalePrice()));
				sb.append(this.currency.getUnit());
				sb.append(this.currency.getName());
				itemView.priceText.setText(sb.toString());
			}
			itemView.countText
					.setText(this.productInfo.getDesc());// 详情或者 订阅等信息
			// Hides carriage-return characters in the description text.
			itemView.countText
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());

			itemView.titleText.setText(this.productInfo.getProductName());
			loadIcon();
		}
		else {
			// A null product shows the default icon, no badge and blank texts.
			itemView.iconImage
					.setImageResource(AppResources.DrawableIds.defaultProductIcon);
			itemView.badgeImage.setImageBitmap(null);
			itemView.titleText.setText("");
			itemView.priceText.setText("");
			itemView.countText.setText("");
		}
	}

	/**
	 * Unlike bind(null), this puts the emptyItemTitle string resource in the title instead of
	 * leaving it blank.
	 */
	public void reset() {
		cancelIconRequest();

		productInfo = null;
		itemView.iconImage.setImageResource(AppResources.DrawableIds.defaultProductIcon);
		itemView.badgeImage.setImageBitmap(null);
		itemView.titleText.setText(AppResources.StringIds.emptyItemTitle);
		itemView.priceText.setText("");
		itemView.countText.setText("");
	}

	private void loadIcon() {
		// The default icon stays in place until a fetched bitmap replaces it. Without a product id
		// the method returns before any badge or fetch.
		itemView.iconImage.setImageResource(AppResources.DrawableIds.defaultProductIcon);

		if (null == productInfo) {
			return;
		}

		String productId = productInfo.getProductId();
		if (null == productId) {
			return;
		}

		String checkSum = productInfo.getCheckSum();
		if (null == checkSum) {
			// A missing checksum is sent as an empty string.
			checkSum = "";
		}

		int state = computeState(productInfo);
		switch (state) {
		case STATE_DISCOUNT:
			itemView.badgeImage
					.setImageResource(AppResources.DrawableIds.discountBadge);
			break;
		case STATE_SOLD_OUT:
			itemView.badgeImage
					.setImageResource(AppResources.DrawableIds.soldOutBadge);
			break;
		case STATE_IN_STOCK:
			itemView.badgeImage
					.setImageResource(AppResources.DrawableIds.inStockBadge);
			break;
		case STATE_TIMED:
			itemView.badgeImage
					.setImageResource(AppResources.DrawableIds.timedBadge);
			break;
		default:
			itemView.badgeImage.setImageBitmap(null);
			break;
		}

		ServiceClient serviceClient = ServiceClient.getInstance();
		iconCallback = new NdCallbackListener<NdIcon>() {

			@Override
			public void callback(int errorCode, NdIcon ndIcon) {
				if (null == ndIcon) {
					return;
				}

				Bitmap icon = ndIcon.getImg();
				// The returned checksum is stored on the product so later fetches for it pass the
				// new value.
				if (icon != null && productInfo != null) {
					productInfo
							.setCheckSum(ndIcon.getCheckSum());
					itemView.iconImage.setImageBitmap(icon);
				}
			}
		};
		serviceClient.fetchIcon(productId, checkSum,
				1, itemView.getContext(), iconCallback);
	}

	private void cancelIconRequest() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}

	/**
	 * Stock states take priority over the discount badge. A stock count of 0 means sold out, a
	 * positive count means in stock, and a negative count means timed, but only if time-limit
	 * periods exist. Only when none of these apply is the price compared: an original price of
	 * 10.00 with a sale price of 8.00 differs by 2.0, which is at least 0.001, so the result is
	 * discount.
	 */
	private int computeState(NdProductInfo productInfo) {
		int state = STATE_NONE;
		NdFeeInfo feeInfo = productInfo.getFeeInfo();
		if (feeInfo != null) {
			NdFeeInfoConsumer feeInfoConsumer = feeInfo
					.getFeeInfoConsumer();
			if (feeInfoConsumer != null) {
				int stockCount = feeInfoConsumer.getStockCount();
				if (0 == stockCount) {
					state = STATE_SOLD_OUT;
				}
				else if (stockCount > 0) {
					state = STATE_IN_STOCK;
				}
				else {
					String[] limitSet = feeInfoConsumer
							.getLimitTimePeriod();
					if (null != limitSet && limitSet.length > 0) {
						state = STATE_TIMED;
					}
				}
			}
		}
		double originalPrice = productInfo.getOrignPrice();
		double salePrice = productInfo.getSalePrice();
		if (STATE_NONE == state) {
			// This tolerance keeps floating-point noise between equal prices from counting as a
			// discount.
			double delta = 0.001f;
			if (originalPrice - salePrice >= delta) {
				state = STATE_DISCOUNT;
			}
		}
		return state;
	}
}
