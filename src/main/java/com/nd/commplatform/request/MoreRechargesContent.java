/*
 * Lists recharge records page by page for a chosen year and month, with a title button that opens
 * a month picker. When the content gains focus, the page loader is attached to the list view with
 * this object as its adapter callback and then refreshed. The loader calls back into the item,
 * empty-view and footer methods here, and into loadPage, which requests one page from
 * ServiceClient and hands the result back to the loader. Picking a month stores it through
 * setYearMonth, which resets the loader; tapping a record passes it on to the detail screen under
 * callback id 1002.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdReChargingRecord;
import com.nd.commplatform.ui.request.Res.Layout;
import com.nd.commplatform.ui.request.Res.StringIds;
import com.nd.commplatform.ui.request.Res.drawable;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdRechargeListItem;

import java.text.DecimalFormat;
import java.util.Vector;

public class MoreRechargesContent extends NdFrameInnerContent implements
		ListAdapterCallback<NdReChargingRecord> {

	private static final String TAG = "NDMoreRechargesView";

	protected ListView listView;
	protected DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Both start at -1, meaning no month chosen yet. month is 0-based (0 to 11) and is converted
	 * only when the request is built in loadPage.
	 */
	protected int year = -1;
	protected int month = -1;

	private static final int PAGE_SIZE = 1;

	private ListAdapterHelper<NdPageList<NdReChargingRecord>, NdReChargingRecord> pageLoader =
			new ListAdapterHelper<NdPageList<NdReChargingRecord>, NdReChargingRecord>();
	private PageListDataSource<NdReChargingRecord> pageAdapter =
			new PageListDataSource<NdReChargingRecord>();

	public MoreRechargesContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.recharge_records_title);
		hasTitle = true;
		name = getContext().getString(StringIds.choose_month);
		clickListener = new MonthPickerClickListener();
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		listView = (ListView) inflater.inflate(Layout.recharge_record_list, null, false);
		return listView;
	}

	@Override
	protected void bindView(View view) {
	}

	@Override
	protected void updateContent(boolean focused, int callId) {
		if (focused) {
			// Attaching happens on every focus, before refresh, so the loader always works with
			// this list view and adapter.
			pageLoader.attach(super.getContext(), listView, this, pageAdapter);
			pageLoader.refresh();
		}
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return new NdRechargeListItem(getContext());
	}

	@Override
	public BaseHolder createItemHolder(View view) {
		return new RechargeRecordItemController((NdRechargeListItem) view,
				new RechargeRecordModel());
	}

	@Override
	public void onItemClick(NdReChargingRecord record,
			BaseHolder holder) {
		// RechargeRecordDetailContent reads this record back from callback id 1002 under the key
		// "record".
		ContentParams params = new ContentParams(1002);
		params.putExtra("record", record);
		ActivityRouter.popCategory(1111, params);
	}

	@Override
	public void resetItem(BaseHolder holder) {
		RechargeRecordItemController pageHolder =
				(RechargeRecordItemController) holder;
		pageHolder.clear();
	}

	@Override
	public void bindItem(BaseHolder holder,
			NdReChargingRecord record) {
		RechargeRecordItemController pageHolder =
				(RechargeRecordItemController) holder;
		// Rows alternate colours by position: positions 0, 2, 4 use list_item_even, and positions
		// 1, 3, 5 use list_item_odd.
		if (pageHolder.getPosition() % 2 == 0) {
			pageHolder.itemView.setBackgroundColor(
					getContext().getResources().getColor(drawable.list_item_even));
		} else {
			pageHolder.itemView.setBackgroundColor(
					getContext().getResources().getColor(drawable.list_item_odd));
		}
		pageHolder.bind(record);
	}

	@Override
	public void showEmptyView(View view) {
		((NdListBlankView) view).showEmptyState(drawable.empty_state);
	}

	@Override
	public void setBlankText(View pageBlankView, int state) {
		((NdListBlankView) pageBlankView).showHint(StringIds.no_recharge_records);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater.inflate(Layout.list_blank, null);
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(Layout.list_footer, null);
	}

	@Override
	public void updateFooter(View footer, int pageSize, int total, boolean loading) {
		((NdListViewFooter) footer).setProgressVisible(loading);
	}

	@Override
	public void loadPage(int pageIndex) {
		NdCallbackListener<NdPageList<NdReChargingRecord>> listener =
				new NdCallbackListener<NdPageList<NdReChargingRecord>>() {
			@Override
			public void callback(int error, NdPageList<NdReChargingRecord> page) {
				// Passes the listener itself along with the error code and page, so the loader
				// receives every response through onLoadComplete.
				pageLoader.onLoadComplete(this, error, page);
			}
		};

		// Registers the new listener under key PAGE_SIZE before the request is sent.
		replaceListener(PAGE_SIZE, listener, true);

		NdPagination pagination = new NdPagination();
		// The loader's page index starts at 0 and the request's at 1, so page 0 is sent as 1.
		pagination.setPageIndex(1 + pageIndex);
		pagination.setPageSize(pageAdapter.getPageSize());
		// months are 0-based here, the request expects 1-based
		ServiceClient.getInstance().getRechargeRecords(pagination,
				year, month >= 0 ? 1 + month : month, getContext(), listener);
	}

	public void setYearMonth(int year, int month) {
		// Choosing the month already shown does nothing; only a real change stores the values and
		// resets the loader.
		if (year == this.year && month == this.month) return;
		this.year = year;
		this.month = month;
		pageLoader.reset();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public static void launch(Context context) {
		ActivityRouter.startViewWithCallback(context, 4, 1112, null);
	}

	class MonthPickerClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Offers the current month and the five before it, newest first. For example, with the
			// current month at 1 (February) in year Y, the labels are Y-2, Y-1, (Y-1)-12,
			// (Y-1)-11, (Y-1)-10 and (Y-1)-9, because month wraps from -1 to 11 and the year drops
			// by one.
			final int bumpCount = 6;
			final int initYear = getYear();
			final int initMonth = getMonth();
			final int currentYear = DeviceUtil.getCurrentYear();
			final int currentMonth = DeviceUtil.getCurrentMonth();
			// Stays 0, the current month, when the stored month is not among the six, such as the
			// initial -1.
			int initSelection = 0;
			
			int year = currentYear;
			int month = currentMonth;
			Vector<String> candidates = new Vector<String>();
			for (int i=0; i<bumpCount; i++) {
				candidates.add(getContext().getString(StringIds.year_month_format, year, 1+month));
				if (initYear == year && initMonth == month) {
					initSelection = i;
				}
				month--;
				if (month<0) {
					month = 11;
					year--;
				}
			}

			final AlertDialog optionSetting = new AlertDialog.Builder(getContext())
					.setSingleChoiceItems(candidates.toArray(new String[candidates.size()]), initSelection, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Turns the chosen index back into a month by stepping back from the current
					// one. For example, with currentMonth 1 and item 3, chosenMonth is -2, which
					// becomes 10 of the previous year after one pass of the loop. This matches how
					// the labels were built.
					int chosenMonth = currentMonth - item;
					int chosenYear = currentYear;
					while (chosenMonth < 0) {
						chosenMonth += 12;
						chosenYear--;
					}
					setYearMonth(chosenYear, chosenMonth);
					dialog.cancel();
				}
			}).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
				}
			}).show();
			// Only the list items and Cancel close the dialog; a touch outside it is ignored.
			optionSetting.setCanceledOnTouchOutside(false);
		}
	}
}
