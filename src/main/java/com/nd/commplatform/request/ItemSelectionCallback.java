/*
 * Receives selected list items as data and position pairs, and toggles a row view's selected
 * state.
 */
package com.nd.commplatform.request;

import android.view.View;

public interface ItemSelectionCallback<T> {
	void setItems(SelectedItem<T>[] array);
	void setItemSelected(View view, boolean selected);
	
	public final class SelectedItem<T> {
		
		public T data;
		public int position;		
	}
}
