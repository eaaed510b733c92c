package com.nd.commplatform.entry;

import java.util.List;

/**
 * One page of a list, with the page it is and the total count of items on the server.
 */
public class NdPageList<T> {
	/**
	 * The count of all items on the server, so it can exceed list.size(). For example, 95 items in
	 * pages of 20 give totalCount 95 and at most 20 items in the list.
	 */
	private int totalCount;
	private NdPagination pagination;
	private List<T> list;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public NdPagination getPagination() {
		return pagination;
	}

	public void setPagination(NdPagination pagination) {
		this.pagination = pagination;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
