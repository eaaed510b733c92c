/*
 * Builds a vertical splash screen with a banner image in the top half and, in the bottom half, an
 * optional notice view above a loading bar. Two background tasks query cached entries for the same
 * moment. One downloads the primary and background bitmaps of the first banner that has both, or
 * else falls back to bundled drawables. The other builds an image or text view from the first
 * usable notice. Both report through BannerHandler, which adds the loading bar and the notice only
 * once the image step has run, whatever order the tasks finish in. Callers drive the bar with
 * start, pause and stop, and detaching cancels the tasks and recycles the bitmaps.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.gc.widget.LoadingBar;

public class SplashBannerView extends LinearLayout {

	public interface OnBannerClickListener {
		/**
		 * Called just before the notice link is opened, and only for notices that carry a
		 * non-blank link.
		 */
		void onClick2();
	}

	/**
	 * Banner limits in dp; setupLayout converts them to pixels in imageMaxWidth and
	 * imageMaxHeight.
	 */
	private final int bannerMaxWidth = 310;
	private final int bannerMaxHeight = 150;

	private final int textMaxWidth = 310;
	private final int textMaxHeight = 60;

	/**
	 * Pixel caps applied to the banner ImageView only when the loaded bitmap exceeds them, and
	 * always for the bundled fallback.
	 */
	private int imageMaxWidth;
	private int imageMaxHeight;

	// ui
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	private LinearLayout textLayout;
	private LinearLayout loadingLayout;
	private LinearLayout.LayoutParams childParams;
	private LoadingBar loadingBar;
	private ImageView imageView;
	/**
	 * Written by the text task and read on the main thread by addCurrentView once BannerHandler
	 * decides the notice may be shown.
	 */
	private View currentView;

	/**
	 * Created in loadContent before either task starts, so every onPostExecute has a target to
	 * post to.
	 */
	private BannerHandler handler;
	private AsyncTask<Void, Void, Bitmap[]> imageTask;
	private AsyncTask<Void, Void, View> textTask;

	private Bitmap imageBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap textBitmap;

	private OnBannerClickListener clickListener;

	public SplashBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout must exist before loadContent starts the tasks, because their onPostExecute
		// callbacks write into imageView and the containers.
		init();
	}

	public SplashBannerView(Context context) {
		super(context);

		init();
	}

	public void setOnBannerClickListener(OnBannerClickListener listener) {
		this.clickListener = listener;
	}

	private void init() {
		setupLayout();
		loadContent();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling with AsyncTask.cancel stops a pending onPostExecute from running after the
		// view has left the window; the bitmaps are recycled only after that.
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}

		if (textTask != null) {
			textTask.cancel(true);
			textTask = null;
		}

		if (imageBitmap != null) {
			imageBitmap.recycle();
		}
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}

		if (textBitmap != null) {
			textBitmap.recycle();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * layout: <br>
	 * [ SplashBannerView, VERTICAL ]<br>
	 * -- [ headerLayout, VERTICAL ] {weight : 1}<br>
	 * -- -- [ imageView ] <br>
	 * -- [ contentLayout, VERTICAL ] {weight : 1}<br>
	 * -- -- [ textLayout, VERTICAL ] {weight : 1}<br>
	 * -- -- [ loadingLayout, VERTICAL ] {weight : 1}<br>
	 * -- -- -- [ loadingBar ] <br>
	 */
	private void setupLayout() {
		setOrientation(LinearLayout.VERTICAL);

		// One params object shared by every container: FILL_PARENT with weight 1 splits the height
		// equally, giving header and content half each, and text and loading a quarter each inside
		// content.
		childParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		childParams.weight = 1.0f;

		headerLayout = createContainer();
		contentLayout = createContainer();
		textLayout = createContainer();
		loadingLayout = createContainer();

		addView(headerLayout, childParams);
		addView(contentLayout, childParams);

		// Bottom gravity keeps the banner image against the boundary with the notice area.
		headerLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		contentLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);

		contentLayout.addView(textLayout, childParams);
		contentLayout.addView(loadingLayout, childParams);

		textLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		loadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		loadingBar = new LoadingBar(getContext());

		imageView = new ImageView(getContext());

		imageMaxWidth = ScreenUtils.dpToPx(getContext(), bannerMaxWidth);
		imageMaxHeight = ScreenUtils.dpToPx(getContext(), bannerMaxHeight);

		// WRAP_CONTENT lets a small banner keep its natural size; only oversized ones get the caps
		// in onPostExecute.
		LinearLayout.LayoutParams imageViewParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


		headerLayout.addView(imageView, imageViewParam);
	}

	private void loadContent() {
		handler = new BannerHandler();
		final PlatformCacheManager cacheManager = PlatformCacheManager.getInstance(getContext());
		final ImageDownloader downloader = ImageDownloader.getInstance();

		// One timestamp is shared by both queries, so the banner and the notice are chosen for the
		// same moment.
		final long startTimeMillis = System.currentTimeMillis();

		imageTask = new AsyncTask<Void, Void, Bitmap[]>() {

			@Override
			protected Bitmap[] doInBackground(Void... params) {
				// The first banner with both bitmaps wins; a half-downloaded pair is recycled
				// before the next entry is tried, and an empty query ends in null.
				for (StartAdEntry banner : cacheManager
						.queryBanners(startTimeMillis)) {
					Bitmap bitmap = downloader.getBitmap(
							banner.getPrimaryImageUrl(),
							SdCardImageCache.PageType.Start);

					Bitmap background = downloader.getBitmap(
							banner.getBackgroundImageUrl(),
							SdCardImageCache.PageType.Start);

					if (bitmap != null && background != null) {
						Bitmap[] result = new Bitmap[] { bitmap, background };
						return result;
					} else {
						if (bitmap != null) {
							bitmap.recycle();
						}
						if (background != null) {
							background.recycle();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap[] result) {
				// Cleared first so that on a null result the fields hold only the fallback bitmap.
				backgroundBitmap = null;
				imageBitmap = null;

				if (result != null) {
					imageBitmap = result[0];
					// The caps apply if either side is too large: a bitmap wider than
					// imageMaxWidth but short enough is still scaled down with FIT_END.
					if (imageBitmap.getWidth() > imageMaxWidth
							|| imageBitmap.getHeight() > imageMaxHeight) {
						imageView.setAdjustViewBounds(true);
						imageView.setMaxHeight(imageMaxHeight);
						imageView.setMaxWidth(imageMaxWidth);
						imageView.setScaleType(ImageView.ScaleType.FIT_END);
					}

					imageView.setImageBitmap(imageBitmap);
					backgroundBitmap = result[1];
				} else {

					// The bundled fallback is always capped, whatever its size.
					imageView.setAdjustViewBounds(true);
					imageView.setMaxHeight(imageMaxHeight);
					imageView.setMaxWidth(imageMaxWidth);
					imageView.setScaleType(ImageView.ScaleType.FIT_END);

					imageView.setImageResource(AppResources.DrawableIds.bannerDefault);

					backgroundBitmap = BitmapFactory.decodeResource(
							getResources(),
							AppResources.DrawableIds.bannerDefaultBackground);
				}

				// decodeResource can return null, in which case the view's background is left
				// unchanged.
				if (backgroundBitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(
							backgroundBitmap);
					drawable.setTileModeXY(
							Shader.TileMode.REPEAT,
							Shader.TileMode.REPEAT);

					drawable.setDither(true);
					setBackgroundDrawable(drawable);
				}

				// Sent on both paths so imageLoaded is set even with the fallback; without it, a
				// pending loading bar and notice would never be added.
				handler.obtainMessage(BannerHandler.MSG_SHOW_IMAGE)
						.sendToTarget();
			}
		};

		textTask = new AsyncTask<Void, Void, View>() {

			@Override
			protected View doInBackground(Void... params) {
				// An image URL takes precedence over text, and blank strings are skipped; the
				// first notice that yields a view is returned.
				for (ActivityStartAdEntry notice : cacheManager
						.queryTextNotices(startTimeMillis)) {
					final String text = notice.getActivityText();
					String image = notice.getActivityImageUrl();

					if (image != null && image.trim().length() > 0) {
						// Kept in a field so onDetachedFromWindow can recycle it.
						textBitmap = downloader.getBitmap(image,
								SdCardImageCache.PageType.Start);
						if (textBitmap != null) {
							currentView = createImageView();
							((ImageView) currentView)
									.setImageBitmap(textBitmap);
						}
					} else if (text != null && text.trim().length() > 0) {
						currentView = createTextView();
						((TextView) currentView).setText(text);
						((TextView) currentView).setTextColor(notice.getTextColorValue());
					}
					if (currentView != null) {
						final String link = notice.getActivityLink();
						// A click handler is attached only when the link is non-blank; otherwise
						// the notice is display only.
						if (link != null && link.trim().length() > 0) {
							currentView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (clickListener != null) {
										clickListener.onClick2();
									}
									NdCommplatform.getInstance().ndEnterUrlView(getContext(),
											link);
								}
							});
						}
						return currentView;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(View result) {
				// MSG_SHOW_TEXT is posted only when a notice view was built; with no view, the
				// text area stays empty.
				if (result != null) {
					handler.obtainMessage(BannerHandler.MSG_SHOW_TEXT)
							.sendToTarget();
				}
			}

		};

		// The two tasks finish in an unspecified order; BannerHandler's pending flags reconcile
		// it.
		imageTask.execute();
		textTask.execute();
	}

	/**
	 * 16 sp centred text, capped at 310 by 60 dp, the same numbers as textMaxWidth and
	 * textMaxHeight.
	 */
	private TextView createTextView() {
		TextView view = new TextView(getContext());
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setGravity(Gravity.CENTER);
		
		view.setMaxWidth(ScreenUtils.dpToPx(getContext(), 310));
		view.setMaxHeight(ScreenUtils.dpToPx(getContext(), 60));

		return view;
	}

	private ImageView createImageView() {
		ImageView view = new ImageView(getContext());
		// FIT_CENTER with adjustViewBounds scales a notice image down into the 310 by 60 dp box
		// while keeping its aspect ratio.
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setAdjustViewBounds(true);
		view.setMaxWidth(ScreenUtils.dpToPx(getContext(), 310));
		view.setMaxHeight(ScreenUtils.dpToPx(getContext(), 60));

		return view;
	}

	/**
	 * The loading bar and the notice view are only added once the banner
	 * image has been set; requests arriving earlier are remembered.
	 */
	class BannerHandler extends Handler {

		private static final int MSG_START = 0x0;
		private static final int MSG_REMOVE_LOADING = 0x1;
		private static final int MSG_SHOW_IMAGE = 0x2;
		private static final int MSG_SHOW_TEXT = 0x3;

		/**
		 * imageLoaded turns true on MSG_SHOW_IMAGE; until then startPending and tipPending
		 * remember requests that arrived early.
		 */
		private boolean imageLoaded = false;
		private boolean startPending = false;
		private boolean tipPending = false;

		private BannerHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START:
				if (imageLoaded) {
					showLoading();
				} else {
					startPending = true;
				}
				break;
			case MSG_REMOVE_LOADING:
				loadingLayout.removeView(loadingBar);
				break;
			// Replays any start or notice request that arrived while the image was still loading.
			case MSG_SHOW_IMAGE:
				imageLoaded = true;
				if (startPending) {
					showLoading();
				}
				if (tipPending) {
					addCurrentView();
				}
				break;
			case MSG_SHOW_TEXT:
				if (imageLoaded) {
					addCurrentView();
				} else {
					tipPending = true;
				}
				break;
			default:
				break;
			}
		}
		
		private void showLoading() {
			// Adds the bar with a 30 dp top margin; the parent check keeps a second start from
			// adding it twice, which Android rejects for a view that already has a parent.
			LayoutParams loadingLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			loadingLayoutParam.topMargin = ScreenUtils.dpToPx(getContext(), 30);
			
			if (loadingBar.getParent() == null) {
				loadingLayout.addView(loadingBar, loadingLayoutParam);
			}
		}
	}

	private void addCurrentView() {
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Adds whatever view the text task last stored in currentView.
		textLayout.addView(currentView, layoutParams);
	}

	private LinearLayout createContainer() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		return layout;
	}

	public void start() {
		// MSG_START is posted only while the bar is not yet in the layout and not stopped; the
		// bar's own start call runs either way.
		if (loadingLayout.getChildCount() <= 0 && !loadingBar.isStop()) {
			handler.obtainMessage(BannerHandler.MSG_START).sendToTarget();
		}
		loadingBar.start();
	}
	
	public void release() {
	}

	public void pause() {
		loadingBar.pause();
	}

	public void stop() {
		// Removal is queued on the handler, so the bar leaves the layout after this call returns,
		// while loadingBar.stop takes effect at once.
		if (loadingLayout.getChildCount() >= 0) {
			handler.obtainMessage(BannerHandler.MSG_REMOVE_LOADING)
					.sendToTarget();
		}
		loadingBar.stop();
	}
}
