/*
 * Records user actions on page resources and uploads them in batches. recordAction stores an
 * AnalyticsEvent with time, page position and network code through PlatformCacheManager; upload
 * turns up to 1000 stored events into JSON, gzips and encrypts it with DesEncryptor, and sends it
 * through HttpRequestManager. The NetHandler from setupSender matches the reply by requestId and
 * clears stored events when its Code is "200", using the requestId, response and resourceStore
 * fields set by upload.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCommplatform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatReporter {
	/**
	 * The NET_* codes combine network type and operator: tens digit 3, 5 or 6 for unknown,
	 * GSM/GPRS or CDMA/HSDPA, units digit 0 to 3 for UNKNOW, CHINA_UNICOM, CHINA_TELECOM and
	 * CHINA_MOBILE.
	 */
	interface StatConstants {
		public static int PLATFORM_ID = 4;
		public static int SOURCE_ID = 1200;
		public static int ACTION_BROWSE = 2;
		public static int ACTION_CLICK = 10;
		public static int RES_TYPE = 23;
		public static int STAT_START_PAGE = 1;
		public static int STAT_PAUSE_PAGE = 2;
		public static int STAT_EXIT_PAGE = 3;
		public static int NET_NONE = 1;
		public static int NET_WIFI = 10;
		public static int NET_CDMA_OTHER = 60;
		public static int NET_CDMA_UNICOM = 61;
		public static int NET_CDMA_TELECOM = 62;
		public static int NET_CDMA_MOBILE = 63;
		public static int NET_GSM_OTHER = 50;
		public static int NET_GSM_UNICOM = 51;
		public static int NET_GSM_TELECOM = 52;
		public static int NET_GSM_MOBILE = 53;
		public static int NET_UNKNOWN_OTHER = 30;
		public static int NET_UNKNOWN_UNICOM = 31;
		public static int NET_UNKNOWN_TELECOM = 32;
		public static int NET_UNKNOWN_MOBILE = 33;
		
		public static String SUCCESS_CODE = "200";
	}
	
	
	public enum ActionType {
		/**
		 * Codes equal StatConstants.ACTION_BROWSE and ACTION_CLICK; recordAction stores them as
		 * the stat type.
		 */
		BROWSW(2),
		CLICK(10);
		
		private int code;
		ActionType(int code) {
			this.code = code;
		}
	}
	
	public enum PageEvent {
		START_PAGE(1),
		PAUSE_PAGE(2),
		EXIT_PAGE(3);
		
		private int code;
		PageEvent(int code) {
			this.code = code;
		}
	}

	
	private static StatReporter instance;
	
	public static StatReporter getInstance() {
		if (instance == null) {
			instance = new StatReporter();
		}
		return instance;
	}
	
	
	/**
	 * 创建统计信息的JSON内容
	 */
	private JSONObject buildRequestBody(Context context) {
		JSONObject params = new JSONObject();
		try {
			String imei = getImei(context);
			params.put("IMEI", imei);
			params.put("Platform", StatConstants.PLATFORM_ID);
			params.put("Source", StatConstants.SOURCE_ID);
			params.put("SendTime", System.currentTimeMillis());
			
			JSONArray array = new JSONArray();
			// Events are sent in the order the cache returns them, and the loop stops after the
			// 1000th.
			List<AnalyticsEvent> list = PlatformCacheManager.getInstance(context).getImages();
			int appId = NdCommplatform.getInstance().getAppId();
			int count = 0;
			
			for (AnalyticsEvent event : list) {
				count++;
				JSONObject jsonObj = new JSONObject();
				
				jsonObj.put("Resid", event.getResId());
				// 23 equals StatConstants.RES_TYPE.
				jsonObj.put("ResType", 23);
				
				jsonObj.put("StatType", event.getStatType());
				jsonObj.put("Time", event.getTime());
				jsonObj.put("AppId", appId);
				jsonObj.put("Position", event.getPosition());
				jsonObj.put("Netmode", event.getNetmode());
				
				array.put(jsonObj);
				// 每次最多上报1000条
				if (count >= 1000) {
					break;
				}
			}
			params.put("Resources", array);
			return params;
		} catch (JSONException e) {
			// The unchecked exception reaches upload, whose catch-all swallows it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 获得IMEI
	 */
	private String getImei(Context context) {
		// A non-blank IMEI is kept in the imei field; a null or blank one is fetched again on the
		// next call.
		if ((imei != null) && (imei.trim().length() > 0)) {
			return imei;
		}
		imei = NetworkHelper.getDeviceId2(context);
		return imei;
	}
	
	/**
	 * 获得网络类型值
	 */
	private Integer getNetworkType(Context context) {
		
		NetworkHelper.ChinaOperator operator = NetworkHelper.getOperator(context);
		NetworkHelper.NetworkType type = NetworkHelper.getNetworkType2(context);
		int result = 0;
		
		// For example, GPRS on CHINA_MOBILE gives NET_GSM_MOBILE, 53; WIFI gives 10 whatever the
		// operator.
		switch (type) {
		case NONE:
			result = StatConstants.NET_NONE;
			break;
		case WIFI:
			result = StatConstants.NET_WIFI;
			break;
		case UNKNOW:
			switch (operator) {
			case CHINA_MOBILE:
				result = StatConstants.NET_UNKNOWN_MOBILE;
				break;
			case CHINA_UNICOM:
				result = StatConstants.NET_UNKNOWN_UNICOM;
				break;
			case CHINA_TELECOM:
				result = StatConstants.NET_UNKNOWN_TELECOM;
				break;
			case UNKNOW:
				result = StatConstants.NET_UNKNOWN_OTHER;
				break;
			}
			break;
			
		case GSM:
		case GPRS:
			switch (operator) {
			case CHINA_MOBILE:
				result = StatConstants.NET_GSM_MOBILE;
				break;
			case CHINA_UNICOM:
				result = StatConstants.NET_GSM_UNICOM;
				break;
			case CHINA_TELECOM:
				result = StatConstants.NET_GSM_TELECOM;
				break;
			case UNKNOW:
				result = StatConstants.NET_GSM_OTHER;
				break;
			}
			break;
			
		case CDMA:
		case HSDPA:
			switch (operator) {
			case CHINA_MOBILE:
				result = StatConstants.NET_CDMA_MOBILE;
				break;
			case CHINA_UNICOM:
				result = StatConstants.NET_CDMA_UNICOM;
				break;
			case CHINA_TELECOM:
				result = StatConstants.NET_CDMA_TELECOM;
				break;
			case UNKNOW:
				result = StatConstants.NET_CDMA_OTHER;
				break;
			}
			break;
		}
		return result;
	}
	
	/**
	 * requestId holds the id of the latest upload, and only callbacks with that id are handled;
	 * response is the buffer that request writes its reply into.
	 */
	private int requestId = 0;
	private ResponseBuffer response;
	private DesEncryptor encryptor;
	private PlatformCacheManager resourceStore;
	private NetHandler sender;
	private String imei;
	
	private StatReporter() {
		encryptor = new DesEncryptor();
		setupSender();
	}
	
	
	public void recordAction(Context context,
			int resId,
			ActionType actionType,
			PageEvent pageEvent) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.setResId(resId);
		event.setStatType(actionType.code);
		event.setPosition(pageEvent.code);
		event.setTime(System.currentTimeMillis());
		// The network code is taken when the action happens, not at upload time.
		event.setNetmode(getNetworkType(context));
		
		PlatformCacheManager.getInstance(context).saveImage(event);
		
	}

	
	public void upload(Context context) {
		// Kept so the reply callback can clear the stored events later.
		if (resourceStore == null) {
			resourceStore = PlatformCacheManager.getInstance(context);
		}

		GZIPOutputStream so = null;
		// Any failure here is silently dropped; nothing is cleared, so the stored events wait for
		// the next upload.
		try {
			JSONObject body = buildRequestBody(context);

			byte[] data = body.toString().getBytes();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			so = new GZIPOutputStream(bo);
			so.write(data);
			so.flush();
			// The gzip stream must be closed before toByteArray so its trailer is written; the
			// finally block closes it when write or flush throws first.
			so.close();

			data = bo.toByteArray();
			data = encryptor.encrypt(data);

			response = new ResponseBuffer();
			requestId = HttpRequestManager.getInstance().sendRequest(ServiceConfig.DATA_SERVICE_URL, data, response, null, sender, context);
		} catch (Exception e) {
		}
		finally {
			if (so != null) {
				try {
					so.close();
				} catch(IOException e) {}
			}
		}
	}
	
	/**
	 * 创建数据处理Handler
	 */
	private void setupSender() {
		sender = new NetHandler();
		sender.setStateListener(new NetHandler.OnStateListener() {
			
			public void onState(int requestId, int totleSize) {
				// Replies to older requests, or arriving after response was reset, are ignored.
				if (requestId == StatReporter.this.requestId && response != null) {
					try {
						String jsonStr = new String(response.getData(), "UTF-8");
						JSONObject json = new JSONObject(jsonStr);
						String code = json.getString("Code");
						if (code.equals(StatConstants.SUCCESS_CODE)) {
							// Any other code, or an unparsable reply, leaves the stored events in
							// place.
							resourceStore.clearImages();
						}
					} catch (JSONException e) {
						
					} catch (Exception e) {
						
					} finally {
						// Resetting response makes sure each reply is handled only once.
						response = null;
					}
				}
			}
		});
		sender.setErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int requestId, int errorType, Exception ex) {
				if (requestId == StatReporter.this.requestId) {
				}
			}
		});
		
	}

}
