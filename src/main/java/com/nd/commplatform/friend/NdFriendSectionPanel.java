/*
 * Shows a sectioned friend list with a pinned section header, a section switcher and a blank view
 * shown while there are no rows. onFinishInflate finds the three child views. setupAdapter must
 * then run before setItems or filter, because those use the adapter without a null check. setItems
 * hands the array to the adapter for indexing. When indexing ends, a callback pushes the section
 * names to the switcher, refreshes the list and reports the load as finished. Picking a section in
 * the switcher scrolls the list to that section's first row, and release cancels any indexing
 * still under way.
 */
package com.nd.commplatform.friend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;
import com.nd.commplatform.request.DataItem;
import com.nd.commplatform.request.FriendListAdapter;
import com.nd.commplatform.request.FriendSection;
import com.nd.commplatform.request.FriendSectionHolder;
import com.nd.commplatform.request.KeyExtractor;
import com.nd.commplatform.widget.NdFriendSectionListItem;
import com.nd.commplatform.widget.NdListBlankView;

public class NdFriendSectionPanel extends RelativeLayout {
	
	/**
	 * These three views stay null until onFinishInflate finds them in the inflated layout.
	 */
	private FriendHeaderListView listView;
	private FriendSectionSwitcher sectionSwitcher;
	private NdListBlankView blankView;
	
	/**
	 * Created by setupAdapter, and null until then; the same object also receives the list's
	 * scroll events.
	 */
	private FriendListAdapter<FriendSection> adapter;
	
	private ItemClickListener itemClickListener;
	
	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;	}

	private LoadListener loadListener;
	
	public void setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public NdFriendSectionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NdFriendSectionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdFriendSectionPanel(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (FriendHeaderListView) findViewById(AppResources.Id.friendList);
		sectionSwitcher = (FriendSectionSwitcher) findViewById(AppResources.Id.sectionSwitcher);
		blankView = (NdListBlankView) findViewById(AppResources.Id.listBlank);
		// Puts the blank view in its initial state and registers it as the list's empty view, so
		// the list shows it whenever the adapter has no rows.
		blankView.showEmptyState(0);
		listView.setEmptyView(blankView);
	}

	public void setupAdapter() {
		adapter = new FriendListAdapter<FriendSection>(super.getContext());
		adapter.setItemRenderer(new FriendListAdapter.ItemRenderer<FriendSection>() {

			@Override
			public void onEmptyChanged(boolean empty) {
				// INVISIBLE hides the switcher but keeps its layout space, so the list does not
				// shift when data arrives.
				if (empty) {
					// The hint text is only swapped while the blank view is still registered as
					// the list's empty view.
					if (listView.getEmptyView() != null) {
						blankView.showHint(AppResources.StringIds.emptyHint);
					}
					sectionSwitcher.setVisibility(View.INVISIBLE);
				} else {
					if (listView.getEmptyView() != null) {
						blankView.showHint(AppResources.StringIds.defaultHint);
					}
					sectionSwitcher.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void bindItem(Object holder, FriendSection item,
					String checksum, boolean updateImage) {
				((FriendSectionHolder) holder).bind(item, updateImage, checksum);
			}

			// Fades the pinned section header; full alpha restores the original text colors
			@Override
			public void bindHeader(Object holder, String sectionText, int alpha) {
				ViewHolder tag = (ViewHolder) holder;
				tag.label.setText(sectionText);
				// mutate() gives this header its own drawable state, so changing the alpha does
				// not fade other views that share the same background resource.
				tag.background.mutate().setAlpha(alpha);
				if (alpha != 255) {
					// Only the default color is faded, so pressed or other state colors are lost
					// until alpha returns to 255. For example, alpha 128 on a default of
					// rgb(51,51,51) gives argb(128,51,51,51).
					int baseColor = tag.textColors.getDefaultColor();
					tag.label.setTextColor(Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
				} else {
					tag.label.setTextColor(tag.textColors);
				}
			}

			@Override
			public View createView(LayoutInflater inflater) {
				return (NdFriendSectionListItem) inflater.inflate(AppResources.Layout.friendSectionItem,
						null);
			}

			@Override
			public Object createTag(View view) {
				ViewHolder tag = new ViewHolder();
				tag.label = (TextView) view.findViewById(AppResources.Id.sectionLabel);
				// The original color list is kept here so that bindHeader can restore it at full
				// alpha.
				tag.textColors = tag.label.getTextColors();
				tag.background = view.getBackground();
				return tag;
			}

			@Override
			public FriendSectionHolder createHolder(View view) {
				// Each getter passes through to item, with two exceptions: getDisplayText returns
				// the emotion text, and getNickName swaps in the remark.
				return new FriendSectionHolder((NdFriendSectionListItem) view, new DataItem<FriendSection>(){

					@Override
					public String getCheckSum() {
						return item.getCheckSum();
					}

					public String getEmotion() {
						return item.getEmotion();
					}

					// Prefers the remark over the nickname
					@Override
					public String getNickName() {
						String remark = item.getRemark();
						// Unlike the sort key in setItems, this check does not trim, so a remark
						// of only spaces counts as set here.
						return (remark == null || remark.equals(""))
								? item.getNickName()
								: remark;
					}

					@Override
					public String getUin() {
						return item.getUin();
					}

					@Override
					public void setCheckSum(String checkSum) {
						item.setCheckSum(checkSum);
					}

					@Override
					public CharSequence getDisplayText() {
						return getEmotion();
					}});
			}

			@Override
			public void onItemClicked(FriendSectionHolder holder) {
				if (itemClickListener != null) {
					// The holder's position is looked up in the adapter again, and a null item
					// produces no callback.
					int position = holder.getPosition();
					FriendSection friend = (FriendSection) adapter.getItem(position);
					if (friend != null) {
						itemClickListener.onItemClick(friend);
					}
				}
			}});
		
		listView.setAdapter(adapter);
		LayoutInflater infl = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with listView as the parent only to resolve its layout params; false keeps it
		// out of the list's children.
		View head = infl.inflate(AppResources.Layout.friendSectionHeader, listView, false);
		listView.setPinnedHeaderView(head);
		listView.setOnScrollListener(adapter);
		sectionSwitcher.setOnSectionSelectedListener(new FriendSectionSwitcher.OnSectionSelectedListener() {
			
			@Override
			public void onSectionSelected(int sec) {
				if (adapter != null && listView != null) {
					// A negative position is ignored, so the list does not move.
					int pos = adapter.getPositionForSection(sec);
					if (pos >= 0) {
						listView.setSelectionFromTop(pos, 0);
					}
				}
			}
		});
	}

	public void setItems(FriendSection[] items) {
		// onLoadStart fires before the data is handed over; onLoadFinish comes only from the
		// onIndexed callback below.
		if (loadListener != null) {
			loadListener.onLoadStart();
		}
		// Puts the blank view back in its initial state while the new data is indexed.
		blankView.showEmptyState(0);
		adapter.setData(items, new KeyExtractor<FriendSection>() {
			// Sort key: the remark if set, otherwise the nickname
			@Override
			public String extractKey(FriendSection item) {
				// The trim applies only to the emptiness test, and the remark is returned
				// untrimmed. For example, "  " falls back to the nickname, while " Bo" is returned
				// as " Bo".
				String remark = item.getRemark();
				return (remark == null || remark.trim().equals(""))
					? item.getNickName()
					: remark;
			}
		}, new FriendListAdapter.OnIndexReadyListener<FriendSection>() {
			@Override
			public void onIndexed() {
				// The adapter's sections are cast to String[], so they must be strings.
				sectionSwitcher.setSections((String[]) adapter.getSections());
				// notifyDataSetChanged is called only when refreshIfFiltering returns false.
				if (!adapter.refreshIfFiltering()) {
					adapter.notifyDataSetChanged();
				}
				if (listView.getEmptyView() != null) {
					blankView.showHint(AppResources.StringIds.defaultHint);
				}
				if (loadListener != null) {
					loadListener.onLoadFinish();
				}
			}
		});
	}

	public void filter(String query) {
		adapter.setFilterText(query);
	}

	public void release() {
		// The null check lets release be called before setupAdapter.
		if (adapter != null) {
			adapter.cancelIndexing();
		}
	}


	public interface ItemClickListener {
		void onItemClick(FriendSection friend);
	}

	public interface LoadListener {
		void onLoadStart();
		void onLoadFinish();
	}
	
	/**
	 * The tag for the pinned header view, built by createTag and read by bindHeader.
	 */
	static final class ViewHolder {
		public Drawable background;
		public ColorStateList textColors;
		public TextView label;

		private ViewHolder() {}
	}
}
