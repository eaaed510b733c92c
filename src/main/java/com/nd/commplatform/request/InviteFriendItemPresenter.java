/*
 * Binds a third-party user to an invite list row: the nickname, either a clickable invite button
 * or an invited label, and an avatar loaded in the background. bind stores the user in an
 * InviteStateHolder and then updates the views, and reset clears them. A tap on the invite button
 * passes the bound user to the SelectionListener. The nested ImageLoader starts a worker thread
 * for each load and posts the result back through a Handler, which drops any result whose id no
 * longer matches after a cancel. Decoded drawables go into a static WeakHashMap that all loaders
 * share.
 */
package com.nd.commplatform.request;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.nd.commplatform.entry.ThirdPlatformUserInfo;
import com.nd.commplatform.widget.NdInviteFriendListItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.WeakHashMap;

public class InviteFriendItemPresenter extends BaseHolder implements
		View.OnClickListener {
	public interface SelectionListener<T> {
		void onSelected(T selected);
	}

	private NdInviteFriendListItem listItem;
	private InviteStateHolder inviteState = new InviteStateHolder();
	private SelectionListener<ThirdPlatformUserInfo> listener;
	/**
	 * Each row has one loader, tied to that row's avatar view for as long as the presenter lives.
	 */
	private ImageLoader imageLoader;

	public InviteFriendItemPresenter(NdInviteFriendListItem listItem) {
		this.listItem = listItem;
		imageLoader = new ImageLoader(this.listItem.avatarView);
	}

	public void setListener(SelectionListener<ThirdPlatformUserInfo> listener) {
		this.listener = listener;
	}

	public void bind(ThirdPlatformUserInfo inviteinfo) {
		inviteState.setUser(inviteinfo);

		listItem.nameView.setText(inviteState.getNickName());

		// A user who has not been invited gets the clickable invite button, and an invited user
		// gets a plain label. With no user set, isInvite reads false, so the row shows the button.
		boolean canInvite = !inviteState.isInvite();
		updateButton(canInvite);

		String avatarUrl = inviteState.getIconUrl();
		imageLoader.load(avatarUrl);
	}
	
	private void updateButton(boolean canInvite) {
		listItem.subtitleView.setVisibility(View.VISIBLE);
		if (canInvite) {
			listItem.subtitleView
					.setBackgroundResource(AppResources.DrawableIds.inviteButtonBackground);
			listItem.subtitleView.setText(AppResources.StringIds.inviteAction);
			listItem.subtitleView.setOnClickListener(this);
		} else {
			// Clearing the listener makes taps on the label do nothing, because a recycled row may
			// still carry the listener from an earlier user who could be invited.
			listItem.subtitleView.setBackgroundDrawable(null);
			listItem.subtitleView.setText(AppResources.StringIds.invitedLabel);
			listItem.subtitleView.setOnClickListener(null);
		}
	}

	public void reset() {
		// Dropping the user means a later onClick finds null and skips the listener.
		inviteState.setUser(null);
		listItem.nameView
				.setText(AppResources.StringIds.defaultItemText);
		listItem.subtitleView.setVisibility(View.GONE);
		imageLoader.clear();
	}

	public void onClick(View v) {
		if (null != listener) {
			ThirdPlatformUserInfo info = inviteState.getUser();
			if (null != info)
				listener.onSelected(info);
		}
	}

	static class ImageLoader {
		private static final int MSG_LOADED = 0;
		private static final int MSG_FAILED = 1;
		private Thread loadThread;
		private ImageView imageView;
		/**
		 * Holds 1 until the current url's result has been delivered and 0 afterwards; load uses 0
		 * to skip fetching the same url again.
		 */
		private int loadState = 1;
		/**
		 * Changes on every cancel; a result tagged with an older value is ignored.
		 */
		private int loadId;
		private String url;
		/**
		 * All loaders share this cache, which looks up by URL string equality. Because it is a
		 * WeakHashMap, an entry can vanish once its key is no longer strongly referenced, so a hit
		 * is never guaranteed.
		 */
		private static WeakHashMap<String, Drawable> drawableCache = new WeakHashMap<String, Drawable>();
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the looper of the thread that created the loader. A message whose arg1
				// differs from loadId comes from a cancelled load and is discarded.
				if (msg.arg1 != loadId) {
					return;
				}
				switch (msg.what) {
				case MSG_LOADED:
					// The state becomes 0 even for a null drawable. In that case the placeholder
					// stays, and the same url is not fetched again until a cancel.
					loadState = 0;
					Drawable d = (Drawable) msg.obj;
					if (null != d) {
						imageView.setImageDrawable(d);
					}
					break;
				default:
					if (url != null) {
						Log2.logDebug("Load Fail:" + url);
					}
					break;
				}
			}
		};

		public ImageLoader(ImageView imageView) {
			this.imageView = imageView;
		}

		private static Drawable getCached(String url) {
			return drawableCache.get(url);
		}

		private static void putCached(String url, Drawable d) {
			drawableCache.put(new String(url), d);
		}

		public boolean load(final String imageUrl) {
			// Returns true when no new load starts. A null url leaves the current image and any
			// running load as they are.
			if (null == imageUrl) {
				Log2.logDebug("load error: null url.");
				return true;
			}
			if (null != imageUrl && imageUrl.equals(url) && 0 == loadState) {
				return true;
			}
			// Cancelling first increments loadId, so a result still arriving for the previous url
			// is dropped instead of replacing the placeholder.
			cancelLoad();
			showPlaceholder();
			startLoad(imageUrl);
			return false;
		}

		private void startLoad(String imageUrl) {
			url = imageUrl;
			// Captures the id at start; the worker tags its message with it so the handler can
			// tell whether this load is still current.
			final int id = loadId;
			loadThread = new Thread() {
				@Override
				public void run() {
					Message message;
					message = handler.obtainMessage();

					try {
						// The cache lookup also runs on the worker thread, so even a cache hit
						// reaches the view asynchronously through the handler.
						Drawable d = getCached(imageUrl);
						if (null == d) {
							d = fetchDrawable(imageUrl);
							putCached(imageUrl, d);
						}
						message.what = MSG_LOADED;
						message.obj = d;

					} catch (MalformedURLException e) {
						// A failed fetch sends MSG_FAILED with no drawable; the handler only logs
						// it, and the placeholder remains.
						message.what = MSG_FAILED;
					} catch (IOException e) {
						message.what = MSG_FAILED;
					}

					message.arg1 = id;
					handler.sendMessage(message);
				};
			};

			loadThread.start();
		}

		private static Drawable fetchDrawable(String url) throws IOException {
			InputStream is = (InputStream) new URL(url).getContent();
			return Drawable.createFromStream(is, "name");
		}

		public void clear() {
			cancelLoad();
			showPlaceholder();
		}

		private void showPlaceholder() {
			imageView.setImageResource(AppResources.DrawableIds.defaultAvatar);
		}

		private void cancelLoad() {
			// Clearing url and loadState makes the next load of the same url fetch again. Removing
			// queued messages stops results that were already posted from being handled.
			url = null;
			loadState = 1;
			loadId++;
			handler.removeMessages(MSG_LOADED);
			handler.removeMessages(MSG_FAILED);
			if (loadThread != null && loadThread.isAlive()) {
				// Interrupt does not stop a blocking read; a late result carries an older loadId
				// and the handler drops it.
				loadThread.interrupt();
			}
			loadThread = null;
		}
	}
}
