package com.nd.commplatform.entry;

/**
 * An entry of the feedback menu.
 */
public class MenuItemInfo {
	private String menuName;
	private String menuValue;
	/**
	 * Plain holder: the name and value start null and the type starts at 0 until the setters run.
	 */
	private int menuType;

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuValue() {
		return menuValue;
	}

	public void setMenuValue(String menuValue) {
		this.menuValue = menuValue;
	}

	public int getMenuType() {
		return menuType;
	}

	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}
}
