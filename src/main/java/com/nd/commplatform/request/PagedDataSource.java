/*
 * Keeps list data as slots in a SparseArray keyed by page, and tracks the reported total and the
 * number of loaded pages. addItem takes a page response and uses the subclass hooks to find its
 * index and total. It resets or keeps the slots when the total changes, stores the page as VALID
 * and notifies the DataObserver. getItem maps a row position to a page and offset and asks
 * loadItem for the row, but only from a VALID slot. getVisibleCount caps loaded pages times
 * pageSize at the total.
 */
package com.nd.commplatform.request;

import android.util.SparseArray;
import android.widget.ListView;

public abstract class PagedDataSource<K,V> {
    private static final String TAG = "NdListDataWrapper<K, V>";

    public interface DataObserver{
        void onDataChanged(int visibleCount, boolean totalCountChanged);
        void onItemLoaded(int position);
    }


    private DataObserver listener;
    public final void setListener(DataObserver listener){
        this.listener = listener;
    }

    private static final int DEFAULT_PAGE_SIZE = 10;
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * The key is the index that getItemIndex returns for a response. getItem reads it back as
     * position / pageSize, so that index is a page number.
     */
    private SparseArray<PageSlot<K>> slots = new SparseArray<PageSlot<K>>();

    public static final int INVALID_INDEX = -1;

    /**
     * Holds INVALID_INDEX until the first addItem; resetSlots sets it back to that value.
     */
    private int totalCount = INVALID_INDEX;
    private int loadedCount = 0;

    private static final int MAX_LOADED_PAGES = 10;
    private static final int PRELOAD_PAGE_COUNT = 2;

    protected abstract boolean isInvalid(K model);

    protected abstract int getDataCount(K data);

    protected abstract int getItemIndex(K data);

    public static class PageSlot<K>{
        public PageItemState state = PageItemState.INVALID;
        public K value;
    }
    static enum PageItemState{
        INVALID,
        PENDING,
        VALID,
        INVALID_PENDING,
        INVALID_OPTIMIZE;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name.
         */
        public static PageItemState fromName(String name) {
            return Enum.valueOf(PageItemState.class, name);
        }

        public static PageItemState[] copyValues() {
            return values().clone();
        }
    }


    public PagedDataSource() {
    }

    public PagedDataSource(int pageSize) {
        super();
        this.pageSize = pageSize;
    }

    //返回经过处理后的总个数
    public final int addItem(int mode, K model) {
        // Null input, a negative index, or, when mode is non-zero, an invalid model all return
        // INVALID_INDEX; the invalid case also removes that page's slot.
        if(null == model)
            return INVALID_INDEX;

        int position = getItemIndex(model);
        if(position < 0 ){
            return INVALID_INDEX;
        }

        if(mode != 0) {
            if (isInvalid(model)){
                invalidateSlot(position, PageItemState.INVALID);
                return INVALID_INDEX;
            }
        }

        int totalWasChanged = 0;
        boolean itemLoaded;

        int count = getDataCount(model);
        if(count < 0){
            //返回值异常
            count = 0;
        }
        // When the total was unknown before or is now smaller, all slots and loadedCount are
        // cleared; when it is larger, the loaded slots are kept, so a total growing from 30 to 40
        // keeps pages 0 to 2. In every case the page is then stored and totalCount is set.
        if(count != getTotalCount()){
            if(getTotalCount() == INVALID_INDEX){
                resetSlots(true);
                totalWasChanged |= 1;
                itemLoaded = updateSlot(position, PageItemState.VALID, model);
            }else if(count > getTotalCount()){
                resetSlots(false);
                totalWasChanged |= 1;
                itemLoaded = updateSlot(position, PageItemState.VALID, model);
            }else{
                resetSlots(true);
                itemLoaded = updateSlot(position, PageItemState.VALID, model);
                totalWasChanged |= 1;
            }
            totalCount = count;
        }else{
            itemLoaded = updateSlot(position, PageItemState.VALID, model);
        }

        // onItemLoaded fires only when updateSlot returned true; onDataChanged fires for every
        // accepted response.
        if (null != listener) {
            if(itemLoaded)
            {
                this.listener.onItemLoaded(position);
            }
            this.listener.onDataChanged(getVisibleCount(), totalWasChanged != 0);
        }

        return getTotalCount();
    }

    public final void markPending(int position) {
        createSlot(position, PageItemState.PENDING, null);
    }

    private PageSlot<K> createSlot(int position, PageItemState status, K model) {
        PageSlot<K> slot = new PageSlot<K>();
        slot.state = status;
        slot.value = model;
        slots.put(position, slot);
        return slot;
    }

    public final void resetSlots(boolean convert) {
        if (convert) {
            slots.clear();
            loadedCount = 0;
        }

        totalCount = INVALID_INDEX;
    }

    public abstract V loadItem(K model, int offsetInPage);

    public final V getItem(int position){
        int page = getPageOf(position);
        int pos = getOffsetInPage(position);

        // Negative positions give -1 from both helpers and return null, as do missing slots and
        // slots that are not VALID, such as PENDING ones.
        if(page < 0 || pos < 0)
            return null;

        PageSlot<K> slot = slots.get(page);
        if(null == slot)
        {
            return null;
        }
        if(slot.state == PageItemState.VALID)
        {
            return loadItem(slot.value, pos);
        }else{
            return null;
        }
    }


    public final int getTotalCount()
    {
        return totalCount;
    }

    //返回页面可见的item个数
    public final int getVisibleCount(){
        // For example, 3 pages of 10 with a total of 25 give 25. With the total still
        // INVALID_INDEX the count drops to -1 and is clamped to 0.
        int count = loadedCount * pageSize;
        if(count > totalCount)
            count = totalCount;
        if(count < 0)
            count = 0;
        return count;
    }


    public final boolean isComplete()
    {
        // This is true for a total of 0 before any load, and false while the total is unknown.
        return getVisibleCount() == totalCount;
    }

    public final int getLoadedPageCount()
    {
        // -1 marks a complete list; otherwise the result counts whole visible pages, so 20 visible
        // rows with a page size of 10 give 2.
        if(isComplete()){
            return -1;
        }else{
            return getVisibleCount() / pageSize;
        }
    }


    /**
     * A VALID write increments loadedCount unless it replaces a slot that was already VALID.
     * Returns true only after more than MAX_LOADED_PAGES have been counted.
     */
    private boolean updateSlot(int position,PageItemState itemState, K model) {
        PageSlot<K> oldSlot = slots.get(position);
        boolean wasValid = null != oldSlot && PageItemState.VALID == oldSlot.state;
        PageSlot<K> slot = createSlot(position, itemState, model);
        if (PageItemState.VALID == slot.state && !wasValid) {
            loadedCount ++;
        }
        return loadedCount > MAX_LOADED_PAGES ? true : false;
    }

    public final void refreshPage(int position, ListView lv) {

    }


    /**
     * INVALID_PENDING keeps the slot but drops its value, INVALID removes the slot, and other
     * states leave it unchanged. Returns true only when a VALID slot was counted down from
     * loadedCount.
     */
    private boolean invalidateSlot(int position,PageItemState optimize) {
        boolean changed = false;
        PageSlot<K> slot = slots.get(position);
        if (null != slot) {
            PageItemState oldState = slot.state;

            if (optimize == PageItemState.INVALID_PENDING) {
                slot.value = null;
                slot.state = optimize;
            }else if(optimize == PageItemState.INVALID) {
                slots.remove(position);
            }
            if (oldState == PageItemState.VALID && loadedCount > 0) {
                loadedCount--;
                changed = true;
            }
        }
        return changed;
    }

    public final PageSlot<K> getSlot(int position){
        return slots.get(position);
    }

    /**
     * This sets slots to null, so no method that touches slots may be called afterwards.
     */
    public void release() {
        this.slots.clear();
        this.slots = null;
    }

    public final int getPageSize() {
        return pageSize;
    }

    /**
     * With a page size of 10, position 23 is page 2 at offset 3; negative positions give -1.
     */
    public final int getPageOf(int position) {
        if (position < 0)
            return -1;

        return position / pageSize;
    }

    public final int getOffsetInPage(int position) {
        if (position < 0)
            return -1;

        return position % pageSize;
    }
}
