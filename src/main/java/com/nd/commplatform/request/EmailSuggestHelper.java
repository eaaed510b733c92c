package com.nd.commplatform.request;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Offers the usual mail domains under an account field once the player types "@".
 */
public class EmailSuggestHelper {

	private static final String[] DOMAINS = { "qq.com", "163.com", "126.com", "sina.com",
			"sohu.com", "gmail.com", "hotmail.com", "yahoo.com" };

	/**
	 * The field holds its suggester as a listener, so the weak keys and values let both be
	 * collected with the screen. An entry also keeps attach from adding a second listener.
	 */
	private static final WeakHashMap<EditText, WeakReference<Suggester>> attached = new WeakHashMap<EditText, WeakReference<Suggester>>();

	/**
	 * Starts the suggestions on the field (once per field).
	 */
	public static void attach(EditText field) {
		if (field == null || attached.containsKey(field)) {
			return;
		}
		Suggester suggester = new Suggester(field);
		attached.put(field, new WeakReference<Suggester>(suggester));
		field.addTextChangedListener(suggester);
	}

	/**
	 * Stops the suggestions on the field, so text set by code shows none.
	 */
	public static void detach(EditText field) {
		WeakReference<Suggester> ref = attached.remove(field);
		Suggester suggester = ref != null ? ref.get() : null;
		if (suggester != null) {
			field.removeTextChangedListener(suggester);
			suggester.popup.dismiss();
		}
	}

	private static class Suggester implements TextWatcher, AdapterView.OnItemClickListener {
		private final EditText field;
		private final ListPopupWindow popup;
		private final List<String> items = new ArrayList<String>();
		private final ArrayAdapter<String> adapter;

		Suggester(EditText field) {
			this.field = field;
			popup = new ListPopupWindow(field.getContext());
			adapter = new ArrayAdapter<String>(field.getContext(),
					android.R.layout.simple_list_item_1, items);
			popup.setAdapter(adapter);
			popup.setAnchorView(field);
			popup.setOnItemClickListener(this);
		}

		public void afterTextChanged(Editable s) {
			String text = s.toString();
			int at = text.indexOf('@');
			items.clear();
			// Suggests only when a non-empty name comes before a single "@". "@q" and "a@b@c"
			// offer nothing.
			if (at > 0 && at == text.lastIndexOf('@')) {
				String name = text.substring(0, at);
				String typed = text.substring(at + 1);
				for (String domain : DOMAINS) {
					if (domain.startsWith(typed) && !domain.equals(typed)) {
						items.add(name + "@" + domain);
					}
				}
			}
			adapter.notifyDataSetChanged();
			// A field with no window token is not on screen, and the popup cannot be shown under
			// it.
			if (items.isEmpty() || field.getWindowToken() == null) {
				popup.dismiss();
			} else {
				popup.show();
			}
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The choice is read first because setText runs afterTextChanged, which clears items.
			String chosen = items.get(position);
			popup.dismiss();
			// The new text ends in a full domain, so the rerun finds no items and the popup stays
			// closed.
			field.setText(chosen);
			field.setSelection(chosen.length());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
