/*
 * Builds an advanced stranger-search filter from three tappable fields (sex, age range and area),
 * each of which opens single-choice dialogs. Picks are stored in private fields and mirrored as
 * text in the field views. Age and area picking are chained: choosing a start age always opens the
 * end-age dialog, whose options begin at that start, and choosing a province opens that province's
 * city dialog. The view is also registered as the page's click listener in setupView. Its onClick
 * packs the stored values into an NdAdvanceSearch and hands it to
 * AdvanceSearchResultView.startSearch; unset values stay null there, and ages are sent as -1.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.entry.NdAdvanceSearch;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.widget.AreaCsv;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class AdvanceSearchFilterView extends NdFrameInnerContent implements View.OnClickListener {

	protected TextView sexText;
	protected TextView ageText;
	protected TextView areaText;

	protected ClickListener clickListener2;

	public AdvanceSearchFilterView(Context context) {
		super(context);
	}

	public AdvanceSearchFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setupView() {
		Context context = getContext();
		this.refreshPending = true;
		this.focused = true;
		this.secondaryTitle = context
				.getString(Res.StringIds.NdMainPage_text_StrangerHeader);
		this.hasTitle = true;
		this.name = context.getString(Res.StringIds.NdMainPage_AdvanceSearch);
		// Registers this view as the page-level handler, so its own onClick submits the search;
		// taps on the individual fields go to the separate ClickListener set up in bindView.
		this.clickListener = this;
		this.allowBack = true;
		scrollable = false;
	}

	@Override
	protected void updateContent(boolean initPage, int firstVisibleItem) {
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		return layoutInflater.inflate(Res.Layout.NDADVANCESEARCHFILTERVIEW, null);
	}
	/**
	 * Age list bounds: the start-age dialog offers 12 to 80 plus an unlimited entry, and the
	 * end-age dialog offers the chosen start up to 80 plus an unlimited entry.
	 */
	private static final int MIN_AGE = 12;
	private static final int MAX_AGE = 80;
	/**
	 * Current filter state, where null means unrestricted. Ages hold the decimal text of the
	 * chosen dialog entry, while province and city hold codes from AreaCsv.getCode rather than
	 * display names.
	 */
	private NdSex sex;
	private String ageBegin;
	private String ageEnd;
	private String province;
	private String city;

	@Override
	protected void bindView(View view) {
		clickListener2 = new ClickListener();
		sexText = (TextView) view.findViewById(Res.Id.NdAdvanceSearch_Sex);
		sexText.setOnClickListener(clickListener2);
		ageText = (TextView) view.findViewById(Res.Id.NdAdvanceSearch_Age);
		ageText.setOnClickListener(clickListener2);
		areaText = (TextView) view.findViewById(Res.Id.NdAdvanceSearch_Area);
		areaText.setOnClickListener(clickListener2);
	}

	/**
	 * Sends each field tap to its dialog, passing the current stored value so the dialog can
	 * preselect it; the area field starts from the province only.
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == sexText) {
				chooseSex(sex);
			} else if (v == ageText) {
				pickAgeBegin(ageBegin);
			} else if (v == areaText) {
				pickProvince(province);
			}
		}
	}

	private void chooseSex(NdSex sex) {
		showSexDialog(sexLabel(sex));
	}

	/**
	 * Yields the localized label for Male or Female and an empty string for anything else,
	 * including null, so the dialog then falls back to preselecting the unlimited entry.
	 */
	private String sexLabel(NdSex sex) {
		int nId = -1;
		if (sex == NdSex.Male)
			nId = Res.StringIds.advans_search_male;
		else if (sex == NdSex.Female)
			nId = Res.StringIds.advans_search_female;
		if (nId < 0)
			return "";
		return getContext().getString(nId);
	}

	/**
	 * 显示性别选择对话框
	 */
	private void showSexDialog(String defaultLabel) {
		final String label = defaultLabel;
		int selected = -1;
		final String[] options = new String[] {
				getContext().getString(Res.StringIds.advans_search_male),
				getContext().getString(Res.StringIds.advans_search_female),
				getContext().getString(Res.StringIds.nd_advans_search_unlimit) };// 未限性别
		// Matching is by label text, ignoring case; an empty label matches nothing, so the code
		// falls back to the last index, the unlimited option.
		for (int index = 0; index < options.length; index++) {
			if (label.equalsIgnoreCase(options[index].toString())) {
				selected = index;
			}
		}
		if (selected < 0) {
			selected = options.length - 1;
		}
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(options, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.cancel();
								// Cleared first so that picking index 2 (unlimited) leaves sex
								// null and blanks the field text.
								sex = null;
								if (item == 0)
									sex = NdSex.Male;
								else if (item == 1)
									sex = NdSex.Female;
								if (item <= 1) {
									sexText.setText(options[item]);
								} else {
									sexText.setText("");
								}
							}
						})
				.setNegativeButton(Res.StringIds.nd_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								dialog.cancel();
							}
						}).show()
				.setCanceledOnTouchOutside(false);

	}

	/**
	 * 显示年龄选择起始选择跨度，年龄低至12岁
	 */
	private void pickAgeBegin(String defaultLabel) {
		showAgeBeginDialog(defaultLabel);
	}

	/**
	 * 显示年龄起始选择对话框，年龄低至12岁， 从最小年12岁起至结束处选择年龄（含结束年龄），结束年龄可以不选（无穷大）
	 */
	@SuppressWarnings("unused")
	private void showAgeBeginDialog(String defaultLabel) {
		// A null or blank default is replaced by the unlimited label so that the last entry is
		// preselected when no start age is set.
		String beginText = defaultLabel;
		if (beginText == null || beginText.trim().equals(""))
			beginText = super.getContext().getString(
					Res.StringIds.nd_advans_search_unlimit);
		final String label = beginText;
		int selected = -1;
		final int minYear = MIN_AGE;// 最小年龄12岁
		final int maxYear = MAX_AGE + 1;
		// Worked example: maxYear 81 minus 12 plus 1 gives 70 entries, where indices 0 to 68 hold
		// "12" to "80" and index 69 holds the unlimited label.
		final String[] options = new String[(maxYear - minYear + 1)];
		for (int index = 0; index < options.length; index++) {
			if (index == options.length - 1) {
				options[index] = super.getContext().getString(
						Res.StringIds.nd_advans_search_unlimit);
			} else {
				options[index] = String.valueOf(minYear + index);
			}
			if (beginText.equalsIgnoreCase(options[index].toString())) {
				selected = index;
			}
		}
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(options, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.cancel();
								// The last entry clears the start age, so that bound is shown as
								// unlimited.
								if (item == options.length - 1) {
									ageBegin = null;
								} else {
									ageBegin = options[item];
								}
								StringBuilder sb = new StringBuilder();
								if (ageBegin != null) {
									sb.append(ageBegin);
									sb.append("-");
									if (ageEnd != null) {
										int endInt = Integer.parseInt(ageEnd);
										int beginInt = Integer
												.parseInt(ageBegin);
										// A new start above the stored end (for example start 30
										// with end 25) drops the end and shows it as unlimited,
										// which keeps begin no greater than end.
										if (beginInt > endInt) {
											ageEnd = null;
											sb.append(getContext().getString(
													Res.StringIds.nd_advans_search_unlimit));
										} else {// 设置了开始年龄和合法的结束年龄
											sb.append(ageEnd);
										}
									} else {
										sb.append(getContext()
												.getString(
														Res.StringIds.nd_advans_search_unlimit));
									}
								} else {
									// With no start, the text is "unlimited-end" if an end exists,
									// or just the unlimited label if neither bound is set.
									if (ageEnd != null) {
										sb.append(getContext().getString(
												Res.StringIds.nd_advans_search_unlimit));
										sb.append("-");
										sb.append(ageEnd);
									} else {
										sb.append(getContext()
												.getString(
														Res.StringIds.nd_advans_search_unlimit));
									}
								}

								ageText.setText(sb.toString());

								// Always chains into the end-age dialog with an empty default, so
								// its unlimited entry is preselected and its list starts at the
								// new start age, or at 12 if the start was cleared.
								showAgeEndDialog(ageBegin, "");
							}
						})
				.setNegativeButton(Res.StringIds.nd_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								dialog.cancel();
							}
						}).show()
				.setCanceledOnTouchOutside(false);
	}

	/**
	 * 显示年龄结束选择对话框，从起始年龄起至80岁
	 */
	public void showAgeEndDialog(String begin, String defaultLabel) {
		String endText = defaultLabel;
		if (null == endText || endText.trim().equals(""))
			endText = super.getContext().getString(
					Res.StringIds.nd_advans_search_unlimit);
		// 未设置起始年龄时从12岁起
		if (begin == null) {
			begin = String.valueOf(MIN_AGE);
		}

		final String label = endText;
		int minValue = Integer.parseInt(begin);
		int selected = -1;
		// Worked example: a begin of "30" gives 80 - 30 + 2 = 52 entries, where "30" to "80" sit
		// at indices 0 to 50 and the unlimited label at 51; a begin of 80 still leaves "80" plus
		// unlimited.
		final String[] options = new String[(MAX_AGE - minValue + 1 + 1)];
		for (int index = 0; index < options.length; index++) {

			if (index == options.length - 1) {
				options[index] = super.getContext().getString(
						Res.StringIds.nd_advans_search_unlimit);
			} else {
				options[index] = String.valueOf(minValue + index);
			}

			if (endText.equalsIgnoreCase(options[index].toString())) {
				selected = index;
			}

		}

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(options, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.cancel();

								// Only the end bound changes here; the start was fixed by the
								// previous dialog, so no range check is needed because every
								// offered end is at least the start.
								if (item == options.length - 1) {
									ageEnd = null;
								} else {
									ageEnd = options[item];
								}

								StringBuilder sb = new StringBuilder();
								// Formats the shown range as "begin-end", putting the unlimited
								// label in place of any missing bound.
								if (ageBegin != null) {
									sb.append(ageBegin);
									sb.append("-");
									if (ageEnd != null) {
										sb.append(ageEnd);
									} else {
										sb.append(getContext()
												.getString(
														Res.StringIds.nd_advans_search_unlimit));
									}
								} else {// 开始年龄未设置
									if (ageEnd != null) {
										sb.append(getContext()
												.getString(
														Res.StringIds.nd_advans_search_unlimit));
										sb.append("-");
										sb.append(ageEnd);
									} else {
										sb.append(getContext()
												.getString(
														Res.StringIds.nd_advans_search_unlimit));
									}
								}

								ageText.setText(sb.toString());
							}
						})
				.setNegativeButton(Res.StringIds.nd_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								dialog.cancel();
							}
						}).show()
				.setCanceledOnTouchOutside(false);
	}

	/**
	 * 显示地区选择对话框
	 */
	private void pickProvince(String defaultArea) {
		// The stored province is a code, so AreaCsv.getName turns it back into a display name that
		// the province dialog can match.
		String areaName = AreaCsv.getInstance(getContext()).getName(defaultArea);
		showProvinceDialog(areaName);
	}

	/**
	 * 显示省份对话框
	 */
	private void showProvinceDialog(String defaultLabel) {
		AreaCsv csv = AreaCsv.getInstance(getContext());
		final String label = defaultLabel;
		int selected = -1;
		// Preselection is computed before the unlimited entry is appended, so an unmatched label,
		// such as after no province was set, leaves no row checked (-1).
		final List<String> provinces = csv.getProvinces();
		for (int index = 0; index < provinces.size(); index++) {
			if (label.equalsIgnoreCase(provinces.get(index))) {
				selected = index;
			}
		}
		provinces.add(super.getContext().getString(
				Res.StringIds.nd_advans_search_unlimit));
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(provinces
						.toArray(new CharSequence[provinces.size()]),
						selected, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.cancel();
								// The appended unlimited row is always last; choosing it clears
								// both province and city together with the area text.
								if (item == provinces.size() - 1) {
									province = null;
									city = null;
									areaText.setText("");
								} else {
									AreaCsv csv = AreaCsv
											.getInstance(getContext());
									// Stores the province code, resets the city and chains
									// straight into the city dialog with no default city.
									province = csv.getCode(provinces.get(item));
									city = null;
									areaText.setText(provinces.get(item));
									showCityDialog(provinces.get(item), "");
								}
							}
						})
				.setNegativeButton(Res.StringIds.nd_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								dialog.cancel();
							}
						}).show()
				.setCanceledOnTouchOutside(false);
	}

	/**
	 * 显示城市选择对话框，若对应的城市列表项少于2个，则不显示城市选择对话框
	 */
	private void showCityDialog(final String provinceName, String defaultLabel) {
		String citylabel = defaultLabel;
		if (null == citylabel || citylabel.trim().equals("")) {
			citylabel = super.getContext().getString(
					Res.StringIds.nd_advans_search_unlimit);
		}
		AreaCsv csv = AreaCsv.getInstance(getContext());
		final String label = citylabel;
		int selected = -1;
		final List<String> cities = csv.getCities(provinceName);
		// Provinces with one city or none skip the dialog entirely: the area shows only the
		// province name and city stays null.
		if (cities.size() <= 1) {
			areaText.setText(provinceName);
			return;
		}
		// Appended before matching, so the empty default (turned into the unlimited label)
		// preselects this last row.
		cities.add(super.getContext().getString(
				Res.StringIds.nd_advans_search_unlimit));
		for (int index = 0; index < cities.size(); index++) {
			if (label.equalsIgnoreCase(cities.get(index))) {
				selected = index;
			}
		}

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(cities
						.toArray(new CharSequence[cities.size()]), selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Unlimited keeps only the province; any other pick stores the
								// city code and shows the province name directly followed by the
								// city name, with no separator.
								if (item == cities.size() - 1) { // 未限地区
									areaText.setText(provinceName);
									city = null;
								} else {
									AreaCsv csv = AreaCsv
											.getInstance(getContext());
									city = csv.getCode(cities.get(item));
									areaText.setText(provinceName
											+ cities.get(item));
								}
								dialog.cancel();
							}
						})
				.setNegativeButton(Res.StringIds.nd_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								dialog.cancel();
							}
						}).show()
				.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shows this filter page via ActivityRouter category 3005 with no parameters; the fourth row
	 * of SearchCategoryView calls this.
	 */
	public static void openSearchPage() {
		ActivityRouter.popCategory(
				3005,
				null);
	}

	/**
	 * Turns the stored state into a search: null or empty ages become -1, while sex, province code
	 * and city code pass through as stored, possibly null.
	 */
	@Override
	public void onClick(View view) {
		NdAdvanceSearch as = new NdAdvanceSearch();
		int beginAge = -1;
		if (ageBegin != null && !ageBegin.equals("")) {
			beginAge = Integer.parseInt(ageBegin);
		}
		int endAge = -1;
		if (ageEnd != null && !ageEnd.equals("")) {
			endAge = Integer.parseInt(ageEnd);
		}
		as.setAgeBegin(beginAge);
		as.setAgeEnd(endAge);
		as.setSex(sex);
		as.setProvince(province);
		as.setCity(city);
		AdvanceSearchResultView.startSearch(as);
	}
}
