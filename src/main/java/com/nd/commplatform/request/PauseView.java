/*
 * Shows one pause-screen ad at a time, reporting impressions and clicks, and leaves to subclasses,
 * through onAdAction, what happens when the user closes the ad or opens it. The first display
 * shows the default top-popup ad and the second the center ad. Later displays let the cached
 * launch entry choose either a fixed ad or a rotation that rebinds every 5 seconds on the view's
 * handler. Closing or clicking calls release, which stops rotation and recycles the current bitmap
 * before the callback fires.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 暂停广告的内容
 * 
 * 
 */
public abstract class PauseView extends LinearLayout {
	private static final int MSG_ROTATE_ZONE = 1;
	private static final int MSG_ROTATE_CENTER = 2;
	private ImageButton closeButton;
	private ImageView adImage;
	private TextView adTitle;
	/**
	 * Created together with the view, so rotation messages run on the looper of the thread that
	 * built it.
	 */
	private Handler rotationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ROTATE_ZONE:
				rotateZoneAd();
				break;
			case MSG_ROTATE_CENTER:
				rotateCenterAd();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Bitmap adBitmap;
	/**
	 * Cleared by release; both rotation methods check it and stop rescheduling once it is false.
	 */
	private boolean active = true;
	/**
	 * Counts rotated binds that were reported as impressions; chooseAdPage resets it, and it stops
	 * growing at 5.
	 */
	private int zoneShownCount;
	private int centerShownCount;

	public PauseView(Context context) {
		super(context);
		initView();
	}

	public PauseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		active = true;
		LayoutInflater.from(getContext()).inflate(ResourceIds.Layout.pauseView,
				this, true);
		closeButton = (ImageButton) findViewById(ResourceIds.Id.pauseClose);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Release comes first so rotation stops and the bitmap is freed before the
				// subclass reacts; (false, false) means closed without opening the ad.
				release();
				onAdAction(false, false);
			}
		});
		adImage = (ImageView) findViewById(ResourceIds.Id.pauseImage);
		adTitle = (TextView) findViewById(ResourceIds.Id.pauseTitle);

		final Handler handler = new Handler();
		// The thread only posts chooseAdPage back to a handler made on the constructing thread, so
		// ad selection runs after the constructor returns, once the layout is in place.
		new Thread() {

			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						chooseAdPage();
					}
				});
			}
		}.start();
	}

	private void chooseAdPage() {
		// Each preference flag is set only after its ad is shown, so the first display shows the
		// default ad, the second the center ad, and only later displays consult the launch entry.
		if (!Preferences
				.getInstance(getContext())
				.getBoolean("pref_key_pause_gamezone_displayed", false)) {
			showDefaultAd();
			Preferences
					.getInstance(getContext())
					.putBoolean("pref_key_pause_gamezone_displayed", true);
		} else {
			if (!Preferences
					.getInstance(getContext())
					.getBoolean("pref_key_pause_gamecenter_displayed", false)) {
				showCenterAd();
				Preferences
						.getInstance(getContext())
						.putBoolean("pref_key_pause_gamecenter_displayed", true);
			} else {
				PauseRankEntry entry = PlatformCacheManager.getInstance(
						getContext()).getLaunchItem();
				if (entry != null) {
					Log2.logInfo("Pause Page Type:" + entry.getAdType()
							+ ", Rank: " + entry.getPageRank());
					switch (entry.getAdType()) {
					case 1:
						showDefaultAd();
						break;
					case 2:
						showCenterAd();
						break;
					case 3:
						// Resetting the count gives each new rotation five fresh impression
						// reports.
						zoneShownCount = 0;
						rotateZoneAd();
						break;
					case 4:
						centerShownCount = 0;
						rotateCenterAd();
						break;
					default:
						showDefaultAd();
						break;
					}
				} else {
					showDefaultAd();
				}
			}
		}
	}

	private void showDefaultAd() {
		bindAd(PlatformCacheManager.getInstance(getContext()).getTopPopup(),
				true);
	}

	private void showCenterAd() {
		PauseAdEntry adEntry = PlatformCacheManager.getInstance(getContext())
				.getTopNotice();
		// Falls back to the top popup when no notice is cached; bindAd also handles a null result.
		if (adEntry == null) {
			adEntry = PlatformCacheManager.getInstance(getContext())
					.getTopPopup();
		}
		bindAd(adEntry, true);
	}

	private void rotateZoneAd() {
		if (!active) {
			return;
		}
		// In the background nothing is bound or reported, but the next tick is still scheduled, so
		// rotation continues once the app is back in front.
		if (DataCodec.isAppInForeground(getContext())) {
			PauseAdEntry adEntry = PlatformCacheManager.getInstance(
					getContext()).getCurrentNotice();
			if (adEntry == null) {
				adEntry = PlatformCacheManager.getInstance(getContext())
						.getTopPopup();
			}
			// For counts 0 to 4 the bind reports an impression, giving five reports. From the
			// sixth tick on, the ad is still rebound but no longer reported.
			if (zoneShownCount < 5) {
				bindAd(adEntry, true);
				zoneShownCount++;
			} else {
				bindAd(adEntry, false);
			}
		}
		// Schedules the next tick 5000 ms later; each tick schedules exactly one more until active
		// becomes false.
		rotationHandler.sendEmptyMessageDelayed(MSG_ROTATE_ZONE, 5000);
	}

	private void rotateCenterAd() {
		if (!active) {
			return;
		}
		if (DataCodec.isAppInForeground(getContext())) {
			PauseAdEntry adEntry = PlatformCacheManager.getInstance(
					getContext()).getFirstFlaggedPopup();
			if (adEntry == null) {
				adEntry = PlatformCacheManager.getInstance(getContext())
						.getTopPopup();
			}
			if (centerShownCount < 5) {
				bindAd(adEntry, true);
				centerShownCount++;
			} else {
				bindAd(adEntry, false);
			}
		}
		rotationHandler.sendEmptyMessageDelayed(MSG_ROTATE_CENTER, 5000);
	}

	private void bindAd(PauseAdEntry item, boolean shown) {
		Log2.logInfo("----------------setData(" + shown + ")");
		if (item != null) {
			Log2.logInfo("Pause Ad Rank:" + item.getItemRank()
					+ ", GameCenterTargetType:"
					+ item.getGameCenterTargetType()
					+ ", GameCenterTargetAction:"
					+ item.getGameCenterTargetAction() + ", NormalTargetType:"
					+ item.getNormalTargetType() + ", NormalTargetAction:"
					+ item.getNormalTarget());
			if (shown) {
				AdPageReporter.onAdShownOnPause(getContext(), item.getAdId());
			}
			// The previous bitmap is recycled before a new one is fetched, so only one is held at
			// a time.
			if (adBitmap != null) {
				adBitmap.recycle();
				adBitmap = null;
			}
			if (!TextUtils.isEmpty(item.getImageUrl())) {
				adBitmap = ImageDownloader.getInstance().getBitmap(
						item.getImageUrl(),
						SdCardImageCache.PageType.Pause);
			}
			if (adBitmap != null) {
				adImage.setImageBitmap(adBitmap);
			} else {
				// With no image URL or no bitmap returned, a built-in picture chosen by ad type is
				// shown instead.
				switch (item.getAdType()) {
				case 1:
					adImage.setImageResource(ResourceIds.DrawableIds.pauseAdHome);
					break;
				case 2:
					adImage.setImageResource(ResourceIds.DrawableIds.pauseAdCenter);
					break;
				default:
					adImage.setImageResource(ResourceIds.DrawableIds.pauseAdGeneric);
					break;
				}
			}
			adTitle.setText(item.getAdSummary());
		} else {
			// With no ad at all, a default picture and text are shown, and a click goes to the
			// listener's null-item fallback.
			adImage.setImageResource(ResourceIds.DrawableIds.pauseAdHome);
			adTitle.setText(ResourceIds.StringIds.pauseAdDefaultText);
		}

		// A new listener is made on every bind, so a click always acts on the ad currently shown.
		// Its callback releases the view before calling onAdAction(true, invoked).
		AdClickListener listener = new AdClickListener(item, getContext());
		listener.setCallback(new AdClickListener.ClickCallback() {

			@Override
			public void onItemClicked(View v, boolean invoked) {
				release();
				onAdAction(true, invoked);
			}
		});
		adImage.setOnClickListener(listener);
		adTitle.setOnClickListener(listener);
	}

	/**
	 * Calling this again only clears the flag once more, since the bitmap is already null. A tick
	 * that is still pending returns at its active check.
	 */
	public void release() {
		active = false;
		if (adBitmap != null) {
			adBitmap.recycle();
			adBitmap = null;
		}
	}

	/**
	 * invokeAction is true for a click on the ad and false for the close button; invokeCenter
	 * carries AdClickListener's invoked flag.
	 */
	public abstract void onAdAction(boolean invokeAction, boolean invokeCenter);

}
