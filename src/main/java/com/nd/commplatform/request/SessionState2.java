/*
 * A single process-wide object caches data about the current user: profile, currency balance,
 * module switches, third-party account type, and the last account key. Each fetch method returns
 * the cached value when there is one; otherwise it asks ServiceClient and stores the result inside
 * the callback before passing it on. reset clears all of these and sets ready back to true.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdModuleSwitchInfo;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;

import java.util.List;

/**
 *
 *  用户信息缓存类
 *
 */
public class SessionState2 {
	private static SessionState2 instance = null;
	public static SessionState2 getInstance() {
		if (null == instance) {
			instance = new SessionState2();
		}
		return instance;
	}
	
	private NdUserInfo userInfo;
	/**
	 * True at construction and after reset; fetchVirtualBalance replaces it with ServiceClient's
	 * balance readiness on success.
	 */
	boolean ready;
	private String lastAccountKey;
	
	private SessionState2() {
		userInfo = null;
		ready = true;
	}
	
	/**
	 *
	 *  获得用户信息
	 */
	public NdUserInfo getUserInfo() {
		return userInfo;
	}
	
	/**
	 *
	 *  设置用户信息
	 */
	public void setUserInfo(NdUserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	private NdVirtualCurrencyBalance virtualBalance;
	
	/**
	 *
	 *  获得虚拟货币信息
	 */
	public NdVirtualCurrencyBalance getVirtualBalance() {
		return virtualBalance;
	}
	
	/**
	 *
	 *  设置虚拟货币信息
	 */
	public void setVirtualBalance(NdVirtualCurrencyBalance virtualBalance) {
		this.virtualBalance = virtualBalance;
	}
	
	/**
	 * The app's virtual currency, as the balance request last gave it; nothing reads it back.
	 */
	public void setCurrencyConfig(NdVirtualCurrency currencyConfig) {
	}

	private Double balanceAmount;
	
	/**
	 *
	 *  获得余额
	 */
	public Double getBalanceAmount() {
		return balanceAmount;
	}
	/**
	 *
	 *  设置余额
	 */
	public void setBalanceAmount(Double balanceAmount) {
		this.balanceAmount = balanceAmount;
	}
	
	/**
	 *
	 *  获得货币单位
	 */
	public String getCurrencyUnit(Context context) {
		// The resource default is used when there is no balance, no currency, or a blank unit.
		String strCurrencyUnit = context.getString(ResourceIds.StringIds.defaultCurrencyUnit);
		if (virtualBalance != null) {
			NdVirtualCurrency vc = virtualBalance.getCurrency();
			if (vc != null && !vc.getUnit().trim().equals("")) {
				strCurrencyUnit = vc.getUnit(); 
			}
		}
		return strCurrencyUnit;
	}
	
	/**
	 *
	 *  获得货币名称
	 */
	public String getCurrencyName(Context context) {
		String name = context.getString(ResourceIds.StringIds.defaultCurrencyName);
		if (virtualBalance != null) {
			NdVirtualCurrency vc = virtualBalance.getCurrency();
			if (vc != null && !vc.getName().trim().equals("")) {
				name = vc.getName(); 
			}
		}
		return name;
	}
	

	/**
	 *
	 *  缓存是否已准备完毕
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 *
	 *  设置缓存准备完毕标记
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 *
	 *  获得用户信息
	 */
	public void fetchUserInfo(NdCallbackListener<NdUserInfo> listener, Context context) {
		loadUserInfo(context, listener);
	}
	
	/**
	 *
	 *  获得用户图标
	 */
	public void fetchUserIcon(NdCallbackListener<NdIcon> listener, Context context) {
		loadUserIcon(context, listener);
	}
	
	private List<NdModuleSwitchInfo> moduleSwitches;
	
	/**
	 * A cached list is delivered at once; otherwise each call sends its own request until a
	 * response has been stored.
	 */
	public void fetchModuleSwitches(Context context, NdCallbackListener<List<NdModuleSwitchInfo>> listener) {
		if(moduleSwitches != null){
			if(listener != null){
				listener.callback(0, moduleSwitches);
			}
		}else{
			loadModuleSwitches(context, listener);
		}
	}
	
	private void loadModuleSwitches(Context context, final NdCallbackListener<List<NdModuleSwitchInfo>> listener){
        int uin = 0;
		ServiceClient client = ServiceClient.getInstance();
		uin = client.getAppId();
		
		NdCallbackListener<List<NdModuleSwitchInfo>> l = 
				new NdCallbackListener<List<NdModuleSwitchInfo>>() {
			
			@Override
			public void callback(int index, List<NdModuleSwitchInfo> object) {
				// On failure nothing is cached and the caller's listener is not called.
				if (0 != index || null == object) {
					return;
				}
				
				moduleSwitches = object;
				
				if (null != listener) {
					listener.callback(0, moduleSwitches);
				}
			}
		};
		
		client.getModuleSwitches(uin, context, l);
	}
	
	/**
	 *
	 *  获得虚拟货币余额
	 */
	public void fetchVirtualBalance(Context context, final NdCallbackListener<NdVirtualCurrencyBalance> listener, boolean reset) {
		// Clearing the balance before the request means getVirtualBalance returns null until the
		// response arrives.
		if (reset) {
			ready = true;
			virtualBalance = null;
		}
		ServiceClient.getInstance().getVirtualCurrencyBalance(context, new NdCallbackListener<NdVirtualCurrencyBalance>() {
			@Override
			public void callback(int index, NdVirtualCurrencyBalance object) {
				switch (index) {
				case 0:
				{
					ready = ServiceClient.getInstance().isBalanceReady();
					virtualBalance = object;
					if (listener != null) {
						listener.callback(0, object);
					}
				}
				break;
					// Errors are passed on with their index and leave the cached balance and ready
					// flag unchanged.
					default:
					if (listener != null) {
						listener.callback(index, object);
					}
					break;
				}
			}
		});
	}
	
	private void loadUserInfo(Context context, final NdCallbackListener<NdUserInfo> listener) {
		if (userInfo == null) {
			String sessionKey = ServiceClient.getInstance().getUserId();
			int attributeSelected = 0x7;
			NdCallbackListener<NdUserInfo> l = new NdCallbackListener<NdUserInfo>() {
				@Override
				public void callback(int index, NdUserInfo object) {
					// The result is cached whatever the index, so a failed response can store null
					// and the next call requests again.
					userInfo = object;
					if (listener != null) {
						listener.callback(index, object);
					}
				}
			};
			ServiceClient.getInstance().getUserInfo(sessionKey, attributeSelected, context, l);
		}
		else {
			if (listener != null) {
				listener.callback(0, userInfo);
			}
		}
	}
	
	private void loadUserIcon(Context context, NdCallbackListener<NdIcon> listener) {
		int dimension = DeviceUtil.getIconDimension(context);
		loadIconForUser(dimension, context, listener);
	}
	
	private void loadIconForUser(int dimension, Context context, NdCallbackListener<NdIcon> listener) {
		ServiceClient client = ServiceClient.getInstance();
		String sessionId = client.getUserId();
		// The cached profile's checksum goes with the icon request; without a profile it is null.
		String checksum = null;
		if (userInfo != null) {
			checksum = userInfo.getCheckSum();
		}
		client.getUserIcon(sessionId, checksum, dimension, context, listener);
	}

	private NdThirdAccountTypeInfo thirdAccountType;
	
	public void setThirdAccountType(NdThirdAccountTypeInfo thirdAccountType) {
		this.thirdAccountType = thirdAccountType;
	}
	
	public NdThirdAccountTypeInfo getThirdAccountType() {
		return thirdAccountType;
	}
	
	public void reset() {
		this.userInfo = null;
		this.ready = true;
		this.virtualBalance = null;
		this.lastAccountKey = null;
		this.moduleSwitches = null;
		this.thirdAccountType = null;
	}
	
	/**
	 * Two nulls count as the same, and null against a non-null key counts as different; for
	 * example, last "a" and new null gives "a".equals(null), which is false.
	 */
	private boolean isSameKey(String newKey) {
		boolean isSame = true;
		if (null != newKey) {
			isSame = newKey.equals(lastAccountKey);
		}
		else if (null != lastAccountKey) {
			isSame = lastAccountKey.equals(newKey);
		}
		return isSame;
	}
	
	/**
	 * Returns true when the key is unchanged; on a change it stores the new key, so the first
	 * non-null key after reset returns false.
	 */
	public boolean updateKey(String newKey) {
		boolean isSameKey = isSameKey(newKey);
		if (false == isSameKey) {
			lastAccountKey = newKey;
		}
		return isSameKey;
	}
}
