/*
 * Shows the apps of one menu and opens an FAQ item for the tapped app. saveMenuSelection stores
 * the menu code and name under router callback 12001 and pops category 5005, and setupView reads
 * them back through restoreMenuSelection. The first updateContent call fetches the app list for
 * menuValue, and the adapter binds app names from menuResult by position.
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

public class MenuListView extends NdFrameInnerContent {
	
	private ListView listView;
	private View emptyView;
	
	private AppListResult menuResult;
	private HolderListAdapter<MenuHolder> adapter;
	
	private String menuValue;
	private String menuName;

	public MenuListView(Context context) {
		super(context);
	}
	@Override
	protected View createView(LayoutInflater inflater) {
		View view = inflater.inflate(ResourceIds.Layout.menuList, null, false);
		return view;
	}
	@Override
	protected void setupView() {
		// Must run before secondaryTitle is set, because the title comes from the restored
		// menuName; with nothing saved, both values stay null.
		restoreMenuSelection();
		
		refreshPending = true;
		focused = true;
		secondaryTitle = menuName;
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
	}
	@Override
	protected void bindView(View view) {
		listView = (ListView) findViewById(ResourceIds.Id.menuListView);
		emptyView = findViewById(ResourceIds.Id.emptyView);
		
		// Rows come from menuResult, and the count stays 0 until a non-empty app list arrives.
		adapter = new HolderListAdapter<MenuHolder>(super.getContext(), ResourceIds.Layout.menuListItem) {

			public void bindItem(MenuHolder holder, int position) {
				AppSummary appSummary =
						menuResult.getApps().get(position);
		
				holder.nameView.setText(appSummary.getAppName());
			}

			public MenuHolder buildHolder(View view) {
				MenuHolder holder = new MenuHolder();
				holder.nameView = (TextView) view.findViewById(ResourceIds.Id.menuItemName);
				return holder;
			}

			@Override
			public void bindHolder(MenuHolder holder, int position) {
				bindItem(holder, position);
			}

			@Override
			public MenuHolder createHolder(View view) {
				return buildHolder(view);
			}

		};
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				FeedbackFaqPage.openFaqItem(menuResult.getApps().get(position));
			}
			
		});
	}
	
	@Override
	protected void updateContent(boolean firstTime, int parameter) {
		// Only the first call fetches; later calls redraw the rows already held.
		if (firstTime) {
			loadMenus();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	private void loadMenus() {
		setLoading(true);
		NdCallbackListener<AppListResult> listener = new NdCallbackListener<AppListResult>() {

			@Override
			public void callback(
					int resultCode,
					AppListResult result) {
				setLoading(false);
				if (resultCode == 0) {
					if (result != null) {
						menuResult = result;
		
						// The count and the redraw change only when the reply holds at least one
						// app.
						if (menuResult.getApps() != null
								&& menuResult.getApps().size() > 0) {
							adapter.setCount(menuResult.getApps().size());
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					ToastHelper.showErrorToast(this,
							MenuListView.this.getContext(), resultCode);
				}
		
				// Runs after both branches, so a failure before any data arrives also shows the
				// empty view.
				if (menuResult == null || menuResult.getApps() == null
						|| menuResult.getApps().size() == 0) {
					listView.setEmptyView(emptyView);
				}
			}

		};
		// The listener is registered with the base class before the request is sent.
		addListener(listener);
		ServiceClient.getInstance().fetchAppList(getContext(), menuValue, listener);
	}

	/**
	 * @param menuValue 菜单码
	 * @param menuName 菜单名称
	 */
	public static void saveMenuSelection(String menuValue, String menuName) {
		ContentParams params = new ContentParams(12001);
		// If either value is null, the category is popped with no parameters at all rather than
		// half-filled ones.
		if (menuValue == null || menuName == null) {
			params = null;
		} else {
			params.putExtra("MenuValue", menuValue);
			params.putExtra("MenuName", menuName);
		}
		ActivityRouter.popCategory(5005, params);
	}
	private void restoreMenuSelection() {
		// The saved values are read, and then the callback is unregistered by its id.
		ContentParams params = ActivityRouter.getCallback(12001);
		if (params == null) {
			return;
		}
		menuValue = (String) params.getExtra("MenuValue");
		menuName = (String) params.getExtra("MenuName");
		ActivityRouter.unregisterCallbackById(12001);
	}

	public class MenuHolder {
		public TextView nameView;
	}
	
}
