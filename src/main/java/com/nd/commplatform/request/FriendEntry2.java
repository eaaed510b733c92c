/*
 * Wraps a friend record with the enabled and selected flags a selection list needs. wrapPageList
 * turns a server page of friends into a page of these wrappers and copies its pagination and total
 * count.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求-选择列表中的条目项
 */
public class FriendEntry2<T extends NdFriendUserInfo> {
	/**
	 * 数据项
	 */
	public T info = null;

	/**
	 * 是否不可用，由 {@link #setEnabled(boolean)} 设置，默认为 true
	 */
	private boolean disabled = true;

	/**
	 * 是否已经被选中
	 */
	protected boolean selected = false;

	public FriendEntry2(T info) {
		this.info = info;
	}
	
	/**
	 * Returns null for a null page. A page whose list is null gets no list set. Each friend's
	 * nickname is rewritten in place through DeviceUtil.getDisplayName, so the source page is
	 * changed as well.
	 */
	public static <T extends NdFriendUserInfo> NdPageList<FriendEntry2<T>> wrapPageList(NdPageList<T> page) {
		if (null == page) {
			return null;
		}
		
		final NdPageList<FriendEntry2<T>> newPage = new  NdPageList<FriendEntry2<T>>();
		newPage.setPagination(page.getPagination());
		newPage.setTotalCount(page.getTotalCount());
		
		final List<T> list = page.getList();
		if (null != list) {
			final int len = list.size();
			final List<FriendEntry2<T>> newList = new ArrayList<FriendEntry2<T>>();
			for (int index = 0; index < len; index++) {
				final T item = list.get(index);
				final NdBaseUserInfo ndBaseUserInfo = item.getBaseUserInfo();
				ndBaseUserInfo.setNickName(DeviceUtil.getDisplayName(
						ndBaseUserInfo.getUin(), ndBaseUserInfo.getNickName()));
				newList.add(new FriendEntry2<T>(item));
			}
			
			newPage.setList(newList);
		}
		
		return newPage;
	}

	public boolean isEnabled() {
		// A new entry returns false here until setEnabled(true) is called.
		return !disabled;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setEnabled(boolean enabled) {
		this.disabled = !enabled;
	}
}
