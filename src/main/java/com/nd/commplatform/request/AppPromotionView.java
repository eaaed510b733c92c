/*
 * Screen controller that fetches the promotion list through PlatformFacade, shows it in a ListView
 * and lets each row open or download the promoted app. createView must run first, since
 * loadPromotions and onClick use the views that bindViews looks up. promotionListener is the
 * pending-request marker: loadIfNeeded does nothing while it is set, and stop destroys and clears
 * it so the next loadIfNeeded fetches again. The adapter and row holders read the shared items
 * list, which the callback rebuilds on each successful load.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppPromotion;
import com.nd.commplatform.entry.NdIcon;

import java.util.ArrayList;
import java.util.List;

public class AppPromotionView implements OnClickListener {
	
	private Activity activity;
	private Button backButton;
	private ListView listView;
	private TextView emptyText;
	
	/**
	 * Wrapped promotions in response order; rebuilt on every successful response and read by the
	 * adapter by position.
	 */
	private List<PromotionDownloader> items = new ArrayList<PromotionDownloader>();
	private PromotionAdapter adapter = new PromotionAdapter();
	
	private NdCallbackListener<List<NdAppPromotion>> promotionListener;
	
	public AppPromotionView(Activity activity) {
		this.activity = activity;
	}
	
	public View createView() {
		View contentView = View.inflate(activity, R.layout.np_app_promotion, null);
		return bindViews(contentView);
	}
	
	public void loadIfNeeded() {
		// The listener stays set after a response arrives, so after one load this returns early
		// until stop runs.
		if (promotionListener != null) {
			return;
		}
		loadPromotions();
	}
	
	public void onPause() {
	}
	
	public void stop() {
		cancelRequest();
	}
	
	private void cancelRequest() {
		if (promotionListener != null) {
			promotionListener.destroy();
			promotionListener = null;
		}
	}
	
	private void loadPromotions() {
		emptyText.setText(R.string.np_tip_network_requesting);
		emptyText.setGravity(Gravity.LEFT | Gravity.TOP);
		emptyText.setOnClickListener(null);
		
		// Destroys any earlier listener before making a new one, so a retry replaces the pending
		// request's listener.
		cancelRequest();
		promotionListener = new NdCallbackListener<List<NdAppPromotion>>() {
			public void callback(int code, List<NdAppPromotion> data) {
				if (code == 0) {
					items.clear();
					for (int i = 0; i < data.size(); ++i) {
						PromotionDownloader down = new PromotionDownloader(data.get(i));
						items.add(down);
					}
					// The adapter is attached on the first successful result only; later results
					// just notify it that items changed.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					// emptyText is the list's empty view, so with zero items it shows the empty
					// message centred and not clickable.
					if(data.size() == 0) {
						showEmpty();
					}
				} else {
					// On failure emptyText shows the network error and becomes the retry target
					// handled in onClick.
					showError();
				}
			}
		};
		PlatformFacade.getInstance().queryPromotions(activity, 0, promotionListener);
	}
	
	private View bindViews(View view) {
		backButton = (Button) view.findViewById(R.id.np_app_promotion_back);
		backButton.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.np_app_promotion_list);
		emptyText = (TextView) view.findViewById(R.id.np_list_empty);
		listView.setEmptyView(emptyText);
		return view;
	}
	
	private void showError() {
		emptyText.setText(R.string.np_tip_network_error);
		emptyText.setGravity(Gravity.LEFT | Gravity.TOP);
		emptyText.setOnClickListener(AppPromotionView.this);
	}
	
	private void showEmpty() {
		emptyText.setText(R.string.np_app_promotion_empty);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setOnClickListener(null);
	}
	
	public void onClick(View view) {
		int id = view.getId();
		// Taps on emptyText only reach here after showError attached this listener; loadPromotions
		// and showEmpty detach it.
		if (id == backButton.getId()) {
			activity.finish();
		} else if (id == emptyText.getId()) {
			loadPromotions();
		}
	}
	
	final class PromotionAdapter extends BaseAdapter {
		
		public int getCount() {
			return items.size();
		}
		
		public Object getItem(int i) {
			return items.get(i);
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		public View getView(int i, View view, ViewGroup viewgroup) {
			if (null == view) {
				view = View.inflate(activity, R.layout.np_app_promotion_item, null);
				view.setTag(new PromotionItemHolder(view));
			}
			PromotionItemHolder holder = (PromotionItemHolder) view.getTag();
			holder.bind(items.get(i));
			return view;
		}
	}
	
	final class PromotionItemHolder implements OnClickListener {
		
		private ImageView iconView;
		private TextView nameText;
		private TextView descText;
		private Button actionButton;
		
		private NdCallbackListener<NdIcon> iconListener;
		private PromotionDownloader promotion;
		
		public PromotionItemHolder(View view) {
			iconView = (ImageView) view.findViewById(R.id.np_app_promotion_item_icon);
			nameText = (TextView) view.findViewById(R.id.np_app_promotion_item_text);
			descText = (TextView) view.findViewById(R.id.np_app_promotion_item_note);
			actionButton = (Button) view.findViewById(R.id.np_app_promotion_item_download);
			
			view.setOnClickListener(this);
			actionButton.setOnClickListener(this);
		}
		
		public void bind(PromotionDownloader promotion) {
			// A recycled row rebound to the same app id keeps its text and icon, so scrolling back
			// does not request the icon again.
			if (this.promotion != null && this.promotion.getAppId() == promotion.getAppId()) {
				return;
			}
			
			this.promotion = promotion;
			nameText.setText(promotion.getAppName());
			descText.setText(promotion.getDesc());
			
			// The previous item's icon listener is destroyed before a new one is made for this
			// item.
			if (iconListener != null) {
				iconListener.destroy();
				iconListener = null;
			}
			
			ServiceClient client = ServiceClient.getInstance();
			iconListener = new NdCallbackListener<NdIcon>() {
				public void callback(int code, NdIcon icon) {
					if (code == 0) {
						Bitmap bitmap = icon.getImg();
						if (bitmap != null) {
							iconView.setImageBitmap(bitmap);
						}
					}
				}
			};
			// The default icon is shown until loadAppIcon returns a bitmap. A failed or empty result
			// keeps it.
			iconView.setImageResource(R.drawable.np_default_icon);
			client.loadAppIcon(String.valueOf(this.promotion.getAppId()), this.promotion.getIconChecksum(), 1, activity, iconListener);
		}
		
		public void onClick(View view) {
			if (promotion != null) {
				int id = view.getId();
				// Both kinds of tap first report the promotion's app id to checkPromotion, with no
				// callback.
				PlatformFacade.getInstance().checkPromotion(activity.getApplicationContext(), promotion.getAppId(), null);
				// The action button calls openApp, which runs the downloader's download. A tap on
				// the row opens the app's page in the app centre.
				if (id == actionButton.getId()) {
					openApp();
				} else {
					downloadApp();
				}
			}
		}
		
		private void downloadApp() {
			PlatformFacade.getInstance().openGameMainWithKey(0, activity, promotion.getAppId());
		}
		
		private void openApp() {
			promotion.download(activity);
		}
	}
}
