/*
 * Fills a leaderboard row for one NdUserRankInfo. An anonymous DataItem supplies the texts: it
 * substitutes a self name for the current user and builds fallback score text when there is no
 * display text. bind sets those texts, then a rank badge, then requests the avatar from
 * ServiceClient. reset and showLoading clear the row and cancel any pending avatar request. When
 * an avatar arrives, its checksum is written back through the DataItem.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdUserRankInfo;
import com.nd.commplatform.widget.NdLeaderBoardListItem;

public class UserRankHolder extends BaseHolder {
	private NdLeaderBoardListItem item;
	private DataItem<NdUserRankInfo> rankHolder = new DataItem<NdUserRankInfo>() {

		@Override
		public String getUin() {
			// Inside this anonymous class, item is the inherited NdUserRankInfo and not the outer
			// row view, which is reached as UserRankHolder.this.item wherever a Context is needed.
			return item.getUin();
		}

		@Override
		public String getCheckSum() {
			return item.getCheckSum();
		}

		@Override
		public void setCheckSum(String checkSum) {
			item.setCheckSum(checkSum);
		}

		@Override
		public String getNickName() {
			String uin = getUin();
			// The current user's row shows a fixed self name instead of the stored nickname.
			if (null != uin
					&& uin.equals(ServiceClient.getInstance().getCurrentUin())) {
				return UserRankHolder.this.item.getContext().getString(
						AppResources.StringIds.selfNickName);
			}

			return item.getNickName();
		}

		@Override
		public CharSequence getDisplayText() {
			String displayText = item.getDisplayText();
			displayText = (displayText == null) ? ""
					: displayText;
			String trimmedDisplayText = displayText.trim();

			// Fallback text applies only when the display text is null or blank. For example,
			// score "120" gives the score format with 120, while score "0" or null gives the
			// no-score format with the self label for the current user or the other label for
			// anyone else.
			if ("".equals(trimmedDisplayText)) {
				String score = item.getScore();
				if (null != score && !score.trim().equals("0")) {
					trimmedDisplayText = UserRankHolder.this.item.getContext().getString(
							AppResources.StringIds.scoreFormat, score);
				} else {
					String uin = getUin();
					if (null != uin
							&& uin.equals(ServiceClient.getInstance()
									.getCurrentUin())) {
						trimmedDisplayText = UserRankHolder.this.item
								.getContext()
								.getString(
										AppResources.StringIds.noScoreFormat,
										UserRankHolder.this.item
												.getContext()
												.getString(
														AppResources.StringIds.selfLabel));
					} else {
						trimmedDisplayText = UserRankHolder.this.item
								.getContext()
								.getString(
										AppResources.StringIds.noScoreFormat,
										UserRankHolder.this.item
												.getContext()
												.getString(
														AppResources.StringIds.otherLabel));
					}
				}
			}

			return trimmedDisplayText;
		}
	};

	public UserRankHolder(NdLeaderBoardListItem listItem) {
		this.item = listItem;
	}

	public void bind(NdUserRankInfo rankInfo) {
		cancelRequest();

		rankHolder.setItem(rankInfo);

		// The rank view gets the nickname and the name view gets the display text; the score view
		// is used for the rank badge.
		item.rankView.setText(rankHolder.getNickNameSafe());
		item.nameView.setText(rankHolder.getDisplayTextSafe());
		setRankBadge(rankInfo.getUserRank());
		loadIcon(rankHolder.getUinSafe(), rankHolder.getCheckSumSafe());
	}

	private void setRankBadge(String userRank) {
		int rank = 0;
		try {
			// A rank that cannot be parsed, including null, is logged and left at 0, which clears
			// the text and badge.
			rank = Integer.parseInt(userRank);
		} catch (Exception e) {
			Log2.logErrorThrowable(e);
		}
		// Ranks 1 to 3 show a badge background with no text. Any other nonzero value, for example
		// 7 or -2, is shown as its original text with no background.
		switch (rank) {
		case 0:
			item.scoreView.setText("");
			item.scoreView.setBackgroundResource(0);
			break;
		case 1:
			item.scoreView.setText("");
			item.scoreView
					.setBackgroundResource(AppResources.DrawableIds.rankFirstBadge);
			break;
		case 2:
			item.scoreView.setText("");
			item.scoreView
					.setBackgroundResource(AppResources.DrawableIds.rankSecondBadge);
			break;
		case 3:
			item.scoreView.setText("");
			item.scoreView
					.setBackgroundResource(AppResources.DrawableIds.rankThirdBadge);
			break;
		default:
			item.scoreView.setText(userRank);
			item.scoreView.setBackgroundResource(0);
		}
	}

	public void showLoading() {
		// The reset runs first, and the loading text then replaces the default text it set.
		reset();
		item.rankView
				.setText(AppResources.StringIds.loadingText);
	}

	public void reset() {
		cancelRequest();
		rankHolder.setItem(null);
		item.rankView
				.setText(AppResources.StringIds.defaultItemText);

		item.nameView.setText("");
		item.scoreView.setText("");
		item.scoreView.setBackgroundResource(0);
		showPlaceholder();
	}

	private NdCallbackListener<NdIcon> iconCallback;

	private void cancelRequest() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}

	protected void showPlaceholder() {
		item.avatarView.setImageResource(AppResources.DrawableIds.defaultAvatar);
	}

	protected void loadIcon(final String uin, String checkSum) {
		// The placeholder is shown before the request and stays when uin is null or no bitmap
		// arrives. A missing checksum is sent as an empty string.
		showPlaceholder();

		if (null == uin) {
			return;
		}
		if (null == checkSum)
			checkSum = "";

		final ServiceClient iconLoader = ServiceClient.getInstance();

		iconCallback = new NdCallbackListener<NdIcon>() {

			@Override
			public void callback(int ndError, NdIcon icon) {
				if (null == icon) {
					return;
				}
				Bitmap bm = icon.getImg();

				if (null != bm) {
					// updateCheckSum does nothing once reset has cleared the item, while the
					// bitmap is still applied to the view.
					rankHolder.updateCheckSum(icon.getCheckSum());
					item.avatarView.setImageBitmap(bm);
				}
			}
		};

		// The avatar is requested for the device's screen layout type, taken from the row view's
		// context.
		iconLoader.loadUserIcon(uin, checkSum, DeviceUtil
				.getScreenLayoutType(item.getContext()), item.getContext(),
				iconCallback);
	}
}
