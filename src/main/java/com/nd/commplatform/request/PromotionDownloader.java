/*
 * Builds a download for a promoted app: the promotion's fields are copied into this object, and
 * download() either starts at once with an app detail already fetched or first asks the service
 * for it. The inner listener keeps the fetched detail in the outer object and then starts the
 * download, so only the first successful fetch goes to the server and later calls reuse the stored
 * detail.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppPromotion;

public class PromotionDownloader extends NdAppPromotion
{
	/**
	 * Null until a detail request succeeds; once set, download() skips the network request.
	 */
	private TimedRecord detail;
	private PromotionInfoListener infoListener;
	
	final class PromotionInfoListener extends NdCallbackListener<TimedRecord>
	{
		private Context context;
		/**
		 * Set while a detail request is in flight, so a second tap shows a toast instead of
		 * sending another request; it is cleared in callback whatever the result.
		 */
		private boolean requesting = false;
		
		public PromotionInfoListener()
    	{
    		super();
    	}
		
		public void requestDetail(Context context)
		{
			// The context from the most recent call is the one callback later uses for the
			// download and the toasts.
			this.context = context;
			if (requesting)
			{
				Toast.makeText(
						this.context, 
						AppResources.StringIds.requestPending, 
						Toast.LENGTH_LONG
					).show();
			}
			else
			{
				requesting = true;
				ServiceClient.getInstance().requestAppDetail(
						this.context, 
						getAppId(), 
						this
					);
			}
		}
		
		@Override
		public void callback(int responseCode, TimedRecord response) {
			requesting = false;
			if (responseCode == 0)
			{
				// Storing the detail in the outer field lets later download() calls start
				// immediately.
				detail = response;
				startDownload(context);
			}
			else
			{
				// The failure toast shows the listener's result text when there is one, and
				// otherwise the built-in failure string.
				String responseDesc = getResult();
				if (TextUtils.isEmpty(responseDesc))
					Toast.makeText(
							context, 
							AppResources.StringIds.detailRequestFailed, 
							Toast.LENGTH_LONG
						).show();
				else
					Toast.makeText(
							context, 
							responseDesc, 
							Toast.LENGTH_LONG
						).show();
			}
		}
	}
	
	public PromotionDownloader(NdAppPromotion promotion)
	{
		setAppId			(promotion.getAppId());
		setAppName			(promotion.getAppName());
		setIconChecksum		(promotion.getIconChecksum());
		// The award name is taken from the promotion's app name, and the award count is copied as
		// is.
		setAwardName		(promotion.getAppName());
		setAwardCount		(promotion.getAwardCount());
		setDesc				(promotion.getDesc());
		setExt				(promotion.getExt());
	}
	
	public void download(Context context)
	{
		if (detail != null)
			startDownload(context);
		else
		{
			// The listener is created lazily and then kept, so its requesting flag carries across
			// repeated download() calls.
			if (infoListener == null)
				infoListener = new PromotionInfoListener();
			infoListener.requestDetail(context);
		}
	}
	
	private void startDownload(Context context)
	{
		// The file name joins the detail's extra and name: extra "12" and name "game" give
		// "12_game.apk".
		DownloadStarter starter = new DownloadStarter(
				detail.getLabel(), 
				detail.getExtra() + "_" + detail.getName() + ".apk", 
				detail.getTimeout(), 
				getAppName()
			);
		starter.startDownload(context, null);
	}

}
