/*
 * Adapts NdPageList pages to PagedDataSource. A page with a null list counts as invalid, items are
 * read by index, the total count comes from the page list and the slot index comes from its
 * pagination.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdPageList;

import java.util.List;

public class PageListDataSource<T> extends PagedDataSource<
		NdPageList<T>, T> {

	public PageListDataSource(int pageSize) {
		super(pageSize);
	}

	public PageListDataSource() {
		super();
	}

	@Override
	protected boolean isInvalid(NdPageList<T> pageList) {
		if (null == pageList.getList()) {
			return true;
		}
		return false;
	}

	@Override
	public T loadItem(NdPageList<T> pageList, int i) {
		if (null == pageList) {
			return null;
		}
		List<T> list = pageList.getList();
		if (null == list) {
			return null;
		} else {
			// An index past the end of a short page yields null, which the list adapter treats as
			// a row to hide.
			if (list.size() <= i) {
				return null;
			}
			return list.get(i);
		}
	}

	@Override
	protected int getDataCount(NdPageList<T> pageList) {
		if (null == pageList) {
			return -1;
		}
		return pageList.getTotalCount();
	}
	
	// pagination index is one-based; page slots are zero-based
	@Override
	protected int getItemIndex(NdPageList<T> pageList) {
		return pageList.getPagination().getPageIndex() -1;
	}
}
