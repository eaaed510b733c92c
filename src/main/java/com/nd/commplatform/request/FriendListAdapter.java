/*
 * Adapts an alphabetically grouped item list to a list view with section indexing, a pinned header
 * and text filtering. setData builds an AlphabetIndex on a worker thread through IndexBuilder,
 * whose handler swaps it into index on the creating thread and calls the listener. ItemFilter
 * picks matching items from the full item list, and publishResults re-sorts that subset into the
 * same index. Every count, item and section method then reads that index. Rows and headers are
 * created and bound through the ItemRenderer.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.nd.commplatform.friend.FriendHeaderListView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter<T> extends BaseAdapter
	implements View.OnClickListener, AbsListView.OnScrollListener, Filterable, SectionIndexer, FriendHeaderListView.HeaderAdapter {
	
	private static final String tag = "NdFriendListAdapter";
	
	public static interface OnIndexReadyListener<T> {
		void onIndexed();
	}
	
	public static interface ItemRenderer<T> {
	    
		View createView(LayoutInflater inflater);
		
		FriendSectionHolder createHolder(View view);
		
		void bindItem(Object holder, T item, String initial, boolean addHeader);
	    
	    void onEmptyChanged(boolean hasFilterText);
	    
	    Object createTag(View view);
	    
	    void bindHeader(Object tag, String title, int offset);
	    
	    void onItemClicked(FriendSectionHolder sectionHolder);
		
	}
	
	final class ItemFilter extends Filter {
				
		/**
		 * One results object is reused for every run, and building it is synchronized on that
		 * object.
		 */
		final Filter.FilterResults results = new Filter.FilterResults();
		
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// Before any index arrives, every filter yields zero items.
			if (null == index) {
				results.values = null;
				results.count = 0;
				return results;
			}
			
			if (null == constraint) {
				constraint = "";
			}
			
			synchronized (results) {
				T[] values = index.getItems();
				
				String[] keys = index.getKeys();
				
				T[] filtered = values;
				int[] indices = null;
				
				int nItems = 0;
				String str = constraint.toString();
				// A non-empty query keeps an item in one of two ways. When the upper-cased query
				// equals its own upper-case initials, it keeps items whose stored initials contain
				// them. Otherwise, or if that fails, it keeps items whose raw key contains the
				// query, compared case-sensitively.
				if (values != null && !"".equals(str)) {
					ArrayList<T> matched = new ArrayList<T>();
					ArrayList<Integer> matchedIdx = new ArrayList<Integer>();
					
					
					String upperInitials = PinyinConverter.getInitialsUpper(context, str);
					boolean isInitial = str.toUpperCase().equals(upperInitials);
					
					KeyExtractor<T> extractor = index.getKeyExtractor();
					for (int i = 0; i < values.length; i ++) {
						String itemKey = extractor.extractKey(values[i]);
						// Items without a key never match.
						if (null == itemKey) {
							continue;
						}
						
						String initial = keys[i];
						if (isInitial && initial != null && initial.indexOf(upperInitials) >= 0) {
							matched.add(values[i]);
							matchedIdx.add(i);
						}else if (itemKey.indexOf(str) >= 0) {
							matched.add(values[i]);
							matchedIdx.add(i);
						}
					}
					nItems = matched.size();
					if (nItems > 0) {
						filtered = (T[])Array.newInstance(values.getClass().getComponentType(), nItems);
						matched.toArray(filtered);
						
						// Original positions are kept because AlphabetIndex reads initials by
						// them.
						indices = new int[nItems];
						for (int i = 0; i < nItems; i ++) {
							indices[i] = matchedIdx.get(i);
						}
					} else {
						filtered = null;
						indices = null;
					}
				} else if (values != null){
					nItems = values.length;
					indices = new int[nItems];
					for (int i = 0; i < nItems; i ++) {
						indices[i] = i;
					}
				}
				
				
				results.values = new Object[] {filtered, indices};
				results.count = nItems;
				
				return results;
			}
		}

		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			if (index != null) {
				// Re-sorts only the matched subset; with no match the index is left empty, so
				// getCount() is 0.
				if (results.count > 0) {
					Object[] tmp = (Object[])results.values;
					T[] filtered = (T[])tmp[0];
					int[] indices = (int[])tmp[1];
					index.clearIndex();
					index.sortByInitial(filtered, indices);
				}	else {
					index.clearIndex();
				}
			}
			
			if (itemRenderer != null) {
				// Tells the renderer whether a filter text is in effect.
				itemRenderer.onEmptyChanged(hasText(constraint));
			}
			
			notifyDataSetChanged();
		}
	}
	
	final class IndexBuilder<T> {
		private static final int MSG_INDEX_READY = 235;
		private T[] items;
		private KeyExtractor<T> keyExtractor;
		private OnIndexReadyListener<T> listener;
		private Thread worker;
		
		public IndexBuilder(OnIndexReadyListener<T> listener) {
			this.listener = listener;
		}
		
		public void start(T[] items, KeyExtractor<T> keyExtractor) {
			// Interrupting does not stop a running build, because run() never checks the flag; a
			// stale result is discarded by the handler since it no longer comes from the worker.
			stop();
			
			this.items = items;
			this.keyExtractor = keyExtractor;
			// Build and sort run off the calling thread, and only the handler touches the
			// adapter's index.
			this.worker = new Thread(new Runnable() {
				public void run() {
					AlphabetIndex<T> idx =
						new AlphabetIndex<T>(IndexBuilder.this.items, 
								IndexBuilder.this.keyExtractor);
					idx.buildIndex();
					idx.sortAll();
					// The message carries the building thread, so the handler can tell which
					// start() produced it.
					handler.sendMessage(handler.obtainMessage(MSG_INDEX_READY,
							new Object[] {Thread.currentThread(), idx}));
				}
			});
			worker.start();
		}
		
		public void stop() {
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
			}
			worker = null;
			items = null;
			keyExtractor = null;
		}
		
		/**
		 * Created without a looper, so it runs on the thread that made this IndexBuilder, and that
		 * thread needs one.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_INDEX_READY) {
					Object[] pair = (Object[])msg.obj;
					// After stop() worker is null, so results arriving after cancelIndexing are
					// dropped as well.
					if (null == worker || pair[0] != worker) {
						return;
					}
					// The old index stays in use until this point; the new one is unfiltered, and
					// refreshIfFiltering runs the current filter on it.
					index = (AlphabetIndex)pair[1];
					if (listener != null) {
						listener.onIndexed();
					}
				}
			}
		};
	}
	
	private ItemFilter filter;
	private AlphabetIndex<T> index;
	private IndexBuilder<T> indexTask;
	
	/**
	 * Trimmed text last passed to setFilterText; empty means no filter.
	 */
	private String filterText = "";
	
	private Context context;
	private ItemRenderer<T> itemRenderer;
	
	public FriendListAdapter(Context context) {
		this.context = context;
	}
	
	public void setItemRenderer(ItemRenderer<T> renderer) {
		this.itemRenderer = renderer;
	}
	
	public void setData(T[] items, KeyExtractor<T> keyExtractor, 
			OnIndexReadyListener<T> listener) {
		// Cancels any earlier build so only the newest data can replace the index.
		cancelIndexing();
		indexTask = new IndexBuilder<T>(listener);
		indexTask.start(items, keyExtractor);
	}
	
	public void setFilterText(String filterText) {
		if (null == filterText) {
			filterText = "";
		} else {
			filterText = filterText.trim();
		}
		
		// Filtering runs only when the trimmed text changed, and the filter then runs
		// asynchronously.
		if (this.filterText.equals(filterText)) {
			return;
		}
		
		this.filterText = filterText;
		getFilter().filter(this.filterText);
	}
	
	public boolean refreshIfFiltering() {
		if (hasFilterText()) {
			getFilter().filter(filterText);
			return true;
		} else {
			return false;
		}
		
	}
	
	public boolean hasFilterText() {
		return hasText(filterText);
	}
	
	static public boolean hasText(CharSequence txt) {
		// False for null or an empty String; any other CharSequence counts as text.
		return null == txt || "".equals(txt) ? false : true;
	}
	
	public void cancelIndexing() {
		if (indexTask != null) {
			indexTask.stop();
			indexTask = null;
		}
	}
	
	public Filter getFilter() {
		if (null == filter) {
			filter = new ItemFilter();
		}
		return filter;
	}

	public int getPositionForSection(int sectionIndex) {
		if (null == index) {
			return -1;
		}
		AlphabetIndex.Section[] sections =
			index.getSections();
		// -1 when there is no index, no sections, or the section is past the end.
		if (null == sections || sections.length <= sectionIndex) {
			return -1;
		}
		return sections[sectionIndex].start;
	}

	public int getSectionForPosition(int position) {
		if (null == index) {
			return -1;
		}
		
		AlphabetIndex.Section[] sections = index.getSections();
		
		if (null == sections) {
			return -1;
		}
		
		int index = -1;
		// Sections cover disjoint ranges, so at most one matches, and a position outside all of
		// them gives -1.
		for (int i = 0; i < sections.length; i ++) {
			 AlphabetIndex.Section ws = sections[i];
			if (position >= ws.start 
					&& position < ws.start + ws.count) {
				index = i;
			}
		}
		return index;
	}

	public Object[] getSections() {
		if (null == index) {
			return null;
		}
		AlphabetIndex.Section[] sec = index.getSections();
		if ( null == sec) {
			return null;
		} 
		List<String> strs = new ArrayList<String>();
		for (int i = 0; i < sec.length; i ++) {
			strs.add(String.valueOf(sec[i].initial));
		}
		String[] result = new String[strs.size()];
		strs.toArray(result);
		
		return result;
	
	}
	
    public void updateHeaderView(View headerView, int position, int offset) {
        
        Object tagObj = headerView.getTag();
        
        // The renderer's tag is created once and cached on the header view.
        if (null == tagObj && itemRenderer != null) {
        	tagObj = itemRenderer.createTag(headerView);
            if (tagObj != null) {
            	 headerView.setTag(tagObj);
            }
        }
        
        int section = getSectionForPosition(position);
        // The title is the initial of the section that holds position.
        String title = (String)getSections()[section].toString();
        
        if (tagObj != null) {
        	itemRenderer.bindHeader(tagObj, title, offset);
        }
    }

	public int getViewTypeForPosition(int position) {
		// Type 0 while empty or filtering, 2 for the last row of a section that has a next
		// section, 1 otherwise. Example with sections A(0,1), B(1,2), #(3,1): positions 0 and 2
		// give 2, while 1 and 3 give 1.
		if (getCount() == 0 || hasFilterText()) {
			return 0;
		}
		int section = getSectionForPosition(position);
		int nextSectionPos = getPositionForSection(section +    1);
		if (nextSectionPos != -1 
				&& position == nextSectionPos - 1) {
			return 2;
		}
		return 1;
	}
	
	public int getCount() {
		if (null == index) {
			return 0;
		}
		return index.size();
	}

	public Object getItem(int position) {
		if (null == index) {
			return null;
		}
		return index.getItemAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	String getSectionLabel(int position) {
		return index.getInitialAt(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (null == v && itemRenderer != null) {
			v = itemRenderer.createView(LayoutInflater.from(context));
			// The renderer's holder is stored as the tag, which getView and onClick read back.
			v.setTag(itemRenderer.createHolder(v));
		}
		
		if (v != null) {
			FriendSectionHolder holder = (FriendSectionHolder)v.getTag();
			holder.setPosition(position);
			
			Object itemObj = getItem(position);
			// The first row of each section gets a header unless a filter is active.
			boolean addHeader = hasFilterText() ? false 
					: getPositionForSection(getSectionForPosition(position)) == position;
			
			if (itemRenderer != null && itemObj != null) {
				
				itemRenderer.bindItem(holder, (T)itemObj, getSectionLabel(position), addHeader);
				// Clicks are wired only on rows that were bound to an item.
				v.setOnClickListener(this);
			} else {
				v.setOnClickListener(null);
			}
		}
		
		return v;
	}
	
	/**
	 * The list view must be a FriendHeaderListView, and each scroll updates its pinned header for
	 * the first visible row.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		((FriendHeaderListView)view).updateHeader(firstVisibleItem); 
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onClick(View v) {
		Object tag = v.getTag();
		FriendSectionHolder holder = null;
		if (null == tag || null == (holder = (FriendSectionHolder)tag)) {
			return;
		}
		
		// Forwards the row's holder, whose position was set in getView.
		itemRenderer.onItemClicked(holder);
		
	}

}
