/*
 * Lists the user's feedback entries and lets the user open one or start a new one. Each
 * updateContent call runs loadFeedbackList, which fetches the entries through ServiceClient, keeps
 * a successful non-null list in feedbackList, sets the adapter count to its size and redraws. The
 * adapter binds rows by position from that same feedbackList, and the row click handler indexes it
 * too, so the list and the count must change together. After each load, the empty view is attached
 * whenever no entries are held.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class FeedbackListView extends NdFrameInnerContent implements View.OnClickListener {
	
	private ListView listView;
	private View emptyView;
	private View newFeedbackButton;
	
	private List<MessageInfo> feedbackList;
	private HolderListAdapter<ItemHolder> adapter;

	public FeedbackListView(Context context) {
		super(context);
	}
	@Override
	protected View createView(LayoutInflater inflater) {
		View view = inflater.inflate(ResourceIds.Layout.feedbackList, null, false);
		return view;
	}
	@Override
	protected void setupView() {
		// Fills the frame settings inherited from NdFrameInnerContent; only the secondary title is
		// read from a string resource.
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.feedbackListTitle);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
	}
	@Override
	protected void bindView(View view) {
		emptyView = findViewById(ResourceIds.Id.emptyView);
		newFeedbackButton = findViewById(ResourceIds.Id.newFeedbackButton);
		newFeedbackButton.setOnClickListener(this);
		
		listView = (ListView) findViewById(ResourceIds.Id.feedbackListView);
		
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter count starts at 0, so bindItem runs only after loadFeedbackList has stored a
		// list and set the count.
		adapter = new HolderListAdapter<ItemHolder>(super.getContext(), ResourceIds.Layout.feedbackListItem) {

			public void bindItem(ItemHolder holder, int position) {
				MessageInfo info =
					feedbackList.get(position);
				
				holder.titleView.setText(info.getSummary());
				holder.contentView.setText(info.getUrl());
				// The status number picks its label through getTypeLabel; status 0 gets its own
				// text color and every other value shares a second one.
				holder.statusView.setText(getTypeLabel(info.getCount()));
				if (info.getCount() == 0) {
					holder.statusView.setTextColor(getResources().getColor(ResourceIds.drawable.feedbackStatus0Color));
				} else {
					holder.statusView.setTextColor(getResources().getColor(ResourceIds.drawable.feedbackStatusOtherColor));
				}
			}

			public ItemHolder buildHolder(View view) {
				ItemHolder holder = new ItemHolder();
				holder.titleView = (TextView) view.findViewById(ResourceIds.Id.feedbackItemTitle);
				holder.contentView = (TextView) view.findViewById(ResourceIds.Id.feedbackItemContent);
				holder.statusView = (TextView) view.findViewById(ResourceIds.Id.feedbackItemStatus);
				return holder;
			}
			
			@Override
			public void bindHolder(ItemHolder holder, int position) {
				bindItem(holder, position);
			}

			@Override
			public ItemHolder createHolder(View view) {
				return buildHolder(view);
			}

		};
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The position indexes feedbackList directly, which matches the rows because the
				// adapter count is that list's size.
				FeedbackSubmitPage.openFeedback(feedbackList.get(position).getTitle());
			}
			
		});
	}
	@Override
	protected void updateContent(boolean firstTime, int parameter) {
		// Reloads from the server on every call, first time or not; neither argument is read.
		loadFeedbackList();
	}
	@Override
	public void onClick(View v) {
		if (v == newFeedbackButton) {
			FeedbackView.openFeedbackWithFlag();
		}
	}
	/**
	 * Maps status 0, 1 and 2 to their strings; any other value returns null.
	 */
	private String getTypeLabel(int status) {
		String label = null;
		switch (status) {
		case 0:
			label = getContext().getString(ResourceIds.StringIds.feedbackStatus0);
			break;
		case 1:
			label = getContext().getString(ResourceIds.StringIds.feedbackStatus1);
			break;
		case 2:
			label = getContext().getString(ResourceIds.StringIds.feedbackStatus2);
			break;
		}
		return label;
	}
	/**
	 * load Feedback List from Server
	 */
	private void loadFeedbackList() {
		// The loading state stays on until the callback below runs, on success or failure.
		setLoading(true);
		ServiceClient.getInstance().fetchFeedbackList(super.getContext(),
				new NdCallbackListener<List<MessageInfo>>() {

					@Override
					public void callback(int resultCode,
							List<MessageInfo> feedbackList) {
						setLoading(false);
						// The count follows every list the server sends, an empty one too.
						if (resultCode == 0) {
							if (feedbackList != null) {
								// On failure or a null list, the previously loaded entries stay in
								// place.
								FeedbackListView.this.feedbackList = feedbackList;
								adapter.setCount(FeedbackListView.this.feedbackList.size());
								adapter.notifyDataSetChanged();
			
								// The list is only ever made visible here; nothing in this method
								// hides it again.
								if (FeedbackListView.this.feedbackList != null
										&& FeedbackListView.this.feedbackList.size() > 0) {
									listView.setVisibility(View.VISIBLE);
								}
							}
						} else {
							ToastHelper.showErrorToast(this,
									FeedbackListView.this.getContext(),
									resultCode);
						}
		
						// Checked after both branches, so an error with nothing loaded yet also
						// shows the empty view.
						if (FeedbackListView.this.feedbackList == null
								|| FeedbackListView.this.feedbackList.size() == 0) {
							listView.setEmptyView(emptyView);
						}
					}

				});
	}
	public static void openPage() {
		// Opens this page through the router by its category number, with no parameters.
		ActivityRouter.popCategory(5007, null);
	}
	public static void closePage() {
		// Clears the router flag for the same category.
		ActivityRouter.setCategoryFlag(5007, false, null);
	}

	/**
	 * Views of one row, made once per inflated row and kept in its tag by HolderListAdapter.
	 */
	public class ItemHolder {
		public TextView titleView;
		public TextView contentView;
		public TextView statusView;
	}
}
