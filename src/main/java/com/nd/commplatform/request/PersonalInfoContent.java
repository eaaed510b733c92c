/*
 * Shows and edits the signed-in user's profile: avatar, real name, nickname, sex, birthday and
 * area. updateContent fills the form from the user info cached in SessionState2, or fetches it,
 * and also fetches the current avatar icon. A tap on the avatar opens an action sheet whose
 * options launch an image picker or the camera; onActivityResult decodes the returned image,
 * shrinks and squares it, shows it and uploads it at once. Sex, birthday and area are chosen
 * through chained single-choice dialogs that write into fields, and SaveClickListener sends those
 * fields with the typed names.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.widget.AreaCsv;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

public class PersonalInfoContent extends NdFrameInnerContent {

	/**
	 * These codes are used both as startActivityForResult request codes and as keys passed to
	 * replaceListener for the network callbacks.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_CROP = 2;
	private static final int REQUEST_PICK_IMAGE = 3;
	private static final int REQUEST_SAVE_INFO = 4;

	/**
	 * Largest width or height, in pixels, that a returned image may keep before onActivityResult
	 * scales it down and crops it square.
	 */
	public static final int MAX_AVATAR_SIZE = 200;

	/**
	 * One-based positions in the sex dialog; showSexDialog subtracts one to get list indexes 0 for
	 * male, 1 for female and 2 for unspecified.
	 */
	private static final int GENDER_MALE = 1;
	private static final int GENDER_FEMALE = 2;
	private static final int GENDER_UNKNOWN = 3;
	private static final int MIN_BIRTH_YEAR = 1900;

	/**
	 * Dispatches by view identity for the avatar area and the sex, birthday and area rows, then by
	 * view id for the two action-sheet options.
	 */
	class ActionClickListener implements OnClickListener {
		public void onClick(View view) {

			if (view == avatarContainer) {
				showAvatarDialog();
			}

			else if (view == sexText) {
				pickSex(sex);
			}

			else if (view == birthdayText) {
				selectBirthYear(bornYear);
			}

			else if (view == areaText) {
				pickProvince(provinceCode);
			}

			// The id test runs for every click after the identity tests, so this one listener also
			// serves the buttons of the action sheet opened by showAvatarDialog; each option runs
			// its launch 50 ms later through postDelayed.
			final int id = view.getId();
			if (id == ResourceIds.Id.action_option1) {
				postDelayed(new Runnable() {
					public void run() {
						pickImage();
					}
				}, 50);
			} else if (id == ResourceIds.Id.action_option2) {
				postDelayed(new Runnable() {
					public void run() {
						captureImage();
					}
				}, 50);
			}

		}

	}

	protected ActionClickListener clickListener4;

	/**
	 * Defaults used until populateInfo replaces them with the stored profile; the birth parts are
	 * kept as strings so they can be compared with dialog labels.
	 */
	private NdSex sex = NdSex.Male;;

	private String bornYear = "1980";

	private String bornMonth = "1";

	private String bornDay = "1";

	/**
	 * Area codes resolved to display names through AreaCsv; the dialogs store codes looked up from
	 * the chosen names.
	 */
	private String provinceCode = "110000";

	private String cityCode = "110000";;

	private View avatarContainer;
	/**
	 * Bitmap waiting to be uploaded; uploadAvatar reads it and the success callback clears it.
	 */
	private Bitmap pendingAvatar;
	private TextView avatarHint;
	protected ImageView avatarView;
	private TextView avatarEditHint;
	protected EditText trueNameEdit;
	protected EditText nickNameEdit;
	protected TextView sexText;
	protected TextView birthdayText;
	protected TextView areaText;

	private Uri photoUri;

	public PersonalInfoContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.personalInfoTitle);
		hasTitle = true;
		name = getContext().getString(ResourceIds.StringIds.saveLabel);
		clickListener = new SaveClickListener();
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.personalInfo, null);
	}

	@Override
	protected void bindView(View contentView) {

		// One listener instance is shared by the avatar area, the three picker rows and the action
		// sheet.
		clickListener4 = new ActionClickListener();

		avatarContainer = contentView.findViewById(ResourceIds.Id.avatarContainer);
		avatarContainer.setOnClickListener(clickListener4);

		avatarHint = (TextView) contentView.findViewById(ResourceIds.Id.avatarHint);
		avatarView = (ImageView) contentView.findViewById(ResourceIds.Id.avatarImage);

		avatarEditHint = (TextView) contentView
				.findViewById(ResourceIds.Id.avatarEditHint);
		// The edit hint stays hidden until an avatar is shown, either by loadAvatar or by
		// onActivityResult.
		avatarEditHint.setVisibility(GONE);

		avatarView  = (ImageView) contentView.findViewById(ResourceIds.Id.avatarImage);

		trueNameEdit = (EditText) contentView.findViewById(ResourceIds.Id.trueNameEdit);

		nickNameEdit = (EditText) contentView.findViewById(ResourceIds.Id.nickNameEdit);

		sexText = (TextView) contentView.findViewById(ResourceIds.Id.sexText);
		sexText.setOnClickListener(clickListener4);

		birthdayText = (TextView) contentView.findViewById(ResourceIds.Id.birthdayText);
		birthdayText.setOnClickListener(clickListener4);

		areaText = (TextView) contentView.findViewById(ResourceIds.Id.areaText);
		areaText.setOnClickListener(clickListener4);

	}

	@Override
	protected void updateContent(boolean create, int direction) {
		// Only the first update fills the form; later updates leave the user's edits alone.
		if (create) {
			NdUserInfo userInfo;
			userInfo = SessionState2.getInstance().getUserInfo();

			// Cached info is used directly; otherwise the form stays unfilled until the fetch
			// callback returns status 0.
			if (null != userInfo) {
				populateInfo(userInfo);
			} else {
				NdCallbackListener<NdUserInfo> callbackListener = new NdCallbackListener<NdUserInfo>() {
					public void onUserInfo(int status, NdUserInfo userInfo) {
						setLoading(false);
						if (0 == status) {
							populateInfo(userInfo);
						} else {
							ToastHelper
									.showErrorToast(this, getContext(), status);
						}

					}

					@Override
					public void callback(int status, NdUserInfo userInfo) {
						onUserInfo(status, userInfo);
					}
				};
				setLoading(false);
				this.replaceListener(2, callbackListener, true);
				setLoading(true);
				SessionState2.getInstance().fetchUserInfo(callbackListener,
						getContext());
			}

			// The avatar is fetched in both branches, independently of the profile data.
			loadAvatar();
		}
	}

	@Override
	public void onActivityResult(int requestType, int resultCode, Intent data) {
		// Cancelled results and results without an intent are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (null == data) {
			return;
		}

		switch (requestType) {

		case REQUEST_CAMERA:
		case REQUEST_PICK_IMAGE:

			Bitmap bitmap = null;
			Bundle extra = data.getExtras();
			if (extra != null) {
				// With return-data set, the picker or camera puts a small bitmap under "data".
				// When there is no such bitmap, the result URI is opened through the content resolver.
				bitmap = extra.getParcelable("data");
			}
			// When no inline bitmap came back, the image is decoded from the result URI; an
			// IOException leaves the bitmap null so the next fallback can run.
			if (bitmap == null) {
				Uri uri = data.getData();
				if (uri != null) {
					InputStream in = null;
					try {
						in = getContext().getContentResolver().openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						bitmap = null;
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}

			// When photoUri is set, its file is the last fallback, decoded at a quarter of its
			// size, and the file is deleted afterwards whether or not it was needed.
			if (null != photoUri) {
				bitmap = null == bitmap ? loadBitmap(photoUri.getPath())
						: bitmap;

				File photoFile = new File(photoUri.getPath());
				if (photoFile.exists()) {
					photoFile.delete();
				}
			}
			if (null != bitmap) {
				// The shorter side is scaled to 200 and the longer one kept in proportion with
				// integer division: 800x600 becomes 266x200, then cropToSquare cuts the middle
				// 200x200. An image with neither side over 200, such as 150x100, is neither scaled
				// nor squared.
				if (bitmap.getWidth() > MAX_AVATAR_SIZE
						|| bitmap.getHeight() > MAX_AVATAR_SIZE) {
					int newWidth;
					int newHeight;
					if (bitmap.getWidth() > bitmap.getHeight()) {
						newHeight = MAX_AVATAR_SIZE;
						newWidth = newHeight * bitmap.getWidth()
								/ bitmap.getHeight();
					} else {
						newWidth = MAX_AVATAR_SIZE;
						newHeight = newWidth * bitmap.getHeight()
								/ bitmap.getWidth();
					}
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
							newWidth, newHeight, false);
					Bitmap squaredBitmap = cropToSquare(scaledBitmap);
					// cropToSquare returns its argument unchanged when it is already square, so
					// the scaled bitmap is recycled only when a new cropped bitmap replaced it.
					if (squaredBitmap != scaledBitmap) {
						scaledBitmap.recycle();
					}
					bitmap = squaredBitmap;
				}
				avatarView.setImageBitmap(bitmap);
				avatarContainer.setBackgroundDrawable(null);
				avatarHint.setVisibility(GONE);
				avatarView.setVisibility(VISIBLE);
				avatarEditHint.setVisibility(VISIBLE);

				// The upload starts straight after the image is shown, with no separate confirm
				// step.
				pendingAvatar = bitmap;
				uploadAvatar();
			}
			break;

		// Hands the image at photoUri to the system crop activity, asking for a 120x120 square
		// returned inline; its result arrives with REQUEST_CAMERA and so goes through the
		// decode-and-upload path above.
		case REQUEST_CROP:
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setData(photoUri);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 120);
			intent.putExtra("outputY", 120);
			intent.putExtra("noFaceDetection", true); // no face detection
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("return-data", true);

			((Activity) getContext()).startActivityForResult(intent, REQUEST_CAMERA);
			break;
		}

	}
	
	/**
	 * The first decode reads only the bounds; the second decodes pixels with inSampleSize 4, so
	 * each side is about a quarter, e.g. 1600x1200 gives 400x300. BitmapFactory returns null when
	 * the file cannot be decoded.
	 */
	public Bitmap loadBitmap(String path){  
		int scaleSize = 4; 
		BitmapFactory.Options bfo = new BitmapFactory.Options();  
        bfo.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(path, bfo);  
        int w = bfo.outWidth;  
        bfo.inJustDecodeBounds = false;  
        bfo.inSampleSize = scaleSize;  
        return  BitmapFactory.decodeFile(path, bfo);
	}
	
	private void showAvatarDialog() {
		ActionSheetDialog2 dialog = new ActionSheetDialog2(getContext());
		dialog.setClickListener(clickListener4);
		dialog.show();
	}

	/**
	 * Encodes pendingAvatar as JPEG at quality 100 and uploads the bytes, so pendingAvatar must be
	 * non-null when this runs. On success it sets bit 1 of VirtualPayState.counter, clears
	 * pendingAvatar and stores the returned text as the checksum of the cached user info.
	 */
	private void uploadAvatar() {
		Bitmap bitmap = pendingAvatar;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		byte[] bytes = output.toByteArray();

		NdCallbackListener<String> l = new NdCallbackListener<String>() {
			public void onUploadResult(int nRet, String descr) {
				setLoading(false);
				if (0 == nRet) {
					VirtualPayState.counter |= 1;
					pendingAvatar = null;
					ToastHelper.showToastByResId(getContext(),
							ResourceIds.StringIds.avatarUploaded);

					NdUserInfo userInfo = SessionState2.getInstance()
							.getUserInfo();
					if (null != userInfo) {
						userInfo.setCheckSum(descr);
					}

				} else {
					ToastHelper.showErrorToast(this, getContext(), nRet);
				}

			}

			@Override
			public void callback(int nRet, String descr) {
				onUploadResult(nRet, descr);
			}
		};
		setLoading(false);
		this.replaceListener(REQUEST_PICK_IMAGE, l, true);
		setLoading(true);

		ServiceClient.getInstance().uploadAvatar(bytes, getContext(), l);

	}

	/**
	 * Asks for any image through ACTION_GET_CONTENT with crop extras requesting a 120x120 square
	 * returned inline under "data", which onActivityResult reads first.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);

		intent.putExtra("return-data", true);

		((Activity) getContext()).startActivityForResult(intent,
				REQUEST_PICK_IMAGE);
	}

	private void captureImage() {

		Intent inten = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		// The crop extra is added only when the SDK level is 5 or lower; the other extras are
		// always sent.
		if (DeviceUtil.getSdkInt() <= 5) {
			inten.putExtra("crop", "true");
		}
		inten.putExtra("noFaceDetection", true); // no face detection
		inten.putExtra("scale", true);
		inten.putExtra("scaleUpIfNeeded", true);

		inten.putExtra("aspectX", 1);
		inten.putExtra("aspectY", 1);
		inten.putExtra("outputX", 120);
		inten.putExtra("outputY", 120);

		inten.putExtra("return-data", true);
		((Activity) getContext()).startActivityForResult(inten, REQUEST_CAMERA);
	}

	/**
	 * Copies the profile into the editing fields and the form. The birthday is shown only when
	 * year, month and day are all non-empty and none is "0", with single-digit month and day
	 * padded: 1985, 3, 7 shows as 1985-03-07. The area shows the province name directly followed
	 * by the city name.
	 */
	private void populateInfo(NdUserInfo userInfo) {
		AreaCsv areaCsv = AreaCsv.getInstance(getContext());

		sex = userInfo.getSex();
		bornYear = userInfo.getBornYear();
		bornMonth = userInfo.getBornMonth();
		bornDay = userInfo.getBornDay();
		provinceCode = userInfo.getProvince();
		cityCode = userInfo.getCity();

		trueNameEdit.setText(userInfo.getTrueName());
		nickNameEdit.setText(userInfo.getNickName());

		sexText.setText(sexLabel(sex));

		if (bornYear.length() != 0 && (bornMonth.length() != 0)
				&& (bornDay.length() != 0)
				&& !bornYear.equalsIgnoreCase("0")
				&& !bornMonth.equalsIgnoreCase("0")
				&& !bornDay.equalsIgnoreCase("0")) {
			
			StringBuilder builder = new StringBuilder();
			
			builder.append(bornYear).append("-").append(bornMonth.length() < 2 ? "0" : "").append(bornMonth);
			builder.append("-").append(bornDay.length() < 2 ? "0" : "").append(bornDay);
			
			birthdayText.setText(builder.toString());
		}

		areaText.setText(areaCsv.getName(provinceCode) + areaCsv.getName(cityCode));

	}

	/**
	 * A failed fetch, a missing icon or an icon without an image only ends loading and leaves the
	 * placeholder visible; otherwise the icon replaces it as in onActivityResult.
	 */
	private void loadAvatar() {

		final NdCallbackListener<NdIcon> l = new NdCallbackListener<NdIcon>() {
			public void onIconLoaded(int errorcode, NdIcon icon) {
				setLoading(false);
				if (null == icon || null == icon.getImg()) {
					return;
				}

				avatarView.setImageBitmap(icon.getImg());

				avatarContainer.setBackgroundDrawable(null);
				avatarHint.setVisibility(GONE);
				avatarView.setVisibility(VISIBLE);
				avatarEditHint.setVisibility(VISIBLE);
			}

			@Override
			public void callback(int errorcode, NdIcon icon) {
				onIconLoaded(errorcode, icon);
			}
		};
		setLoading(false);
		this.replaceListener(REQUEST_CAMERA, l, true);
		setLoading(true);
		SessionState2.getInstance().fetchUserIcon(l, getContext());
	}

	/**
	 * Crops the centre square whose side is the shorter dimension, by shifting the canvas left and
	 * up before drawing: 266x200 gives size 200, left 33, top 0. The result uses RGB_565, so any
	 * alpha is dropped.
	 */
	private Bitmap cropToSquare(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == height) {
			return bitmap;
		}
		int size = width > height ? height : width;
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Bitmap result = Bitmap.createBitmap(size, size,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(result);
		canvas.translate(-left, -top);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return result;
	}

	/**
	 * Returns an empty string for any value other than Male or Female, so an unspecified sex shows
	 * as blank.
	 */
	private String sexLabel(NdSex sex2) {
		int stringId = -1;
		if (sex2 == NdSex.Male) {

			stringId = ResourceIds.StringIds.sexMale;

		} else if (sex2 == NdSex.Female) {

			stringId = ResourceIds.StringIds.sexFemale;

		}

		if (stringId < 0) {
			return "";
		}

		return getContext().getString(stringId);
	}

	/**
	 * A null sex opens no dialog.
	 */
	private void pickSex(final NdSex sex2) {
		if (sex2 == null) {
			return;
		}

		showSexDialog(sexLabel(sex2));
	}

	/**
	 * The current label is matched case-insensitively against the list to choose the preselected
	 * row.
	 */
	private void showSexDialog(String currentGender) {

		CharSequence[] labels = new CharSequence[] {
				getContext().getString(ResourceIds.StringIds.sexMale),
				getContext().getString(ResourceIds.StringIds.sexFemale),
				getContext().getString(ResourceIds.StringIds.sexUnspecified) };

		// preselect the last entry when the current label matches none
		int gender = GENDER_UNKNOWN - 1;

		for (int i = 0; i < labels.length; i++) {
			if (currentGender.equalsIgnoreCase(labels[i].toString())) {
				gender = i;
			}
		}

		final CharSequence[] labels2 = labels;

		new AlertDialog.Builder(getContext()).setSingleChoiceItems(labels,
				gender, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						// Index 0 maps to Male and 1 to Female; any other choice sets NdSex.NULL
						// and clears the label.
						sex = NdSex.NULL;
						if (which == GENDER_MALE - 1) {
							sex = NdSex.Male;
						} else if (which == GENDER_FEMALE - 1) {
							sex = NdSex.Female;
						}

						if (which <= GENDER_FEMALE - 1) {
							sexText.setText(labels2[which]);
						} else {
							sexText.setText("");
						}

					}
				}).setNegativeButton(ResourceIds.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).show().setCanceledOnTouchOutside(false);

	}

	/**
	 * A null year opens no dialog.
	 */
	private void selectBirthYear(String currentYear) {
		if (currentYear == null) {
			return;
		}

		showYearDialog(currentYear);
	}

	/**
	 * Lists years newest first, from the current year down to 1900, so a current year N gives N -
	 * 1899 entries with index 0 being N; the clamp keeps at least one entry if the device year is
	 * below 1900. A chosen year only opens the month dialog with no preselection; nothing is
	 * stored until a day is picked.
	 */
	private void showYearDialog(String currentYear) {
		int currentIndex = -1; // unknown

		int yearNow = DeviceUtil.getCurrentYear();
		yearNow = yearNow < MIN_BIRTH_YEAR ? MIN_BIRTH_YEAR : yearNow;
		final String[] years = new String[yearNow - MIN_BIRTH_YEAR
				+ 1];

		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(yearNow - i);
			if (currentYear.equalsIgnoreCase(years[i].toString())) {
				currentIndex = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceIds.StringIds.selectYearTitle);

		builder.setSingleChoiceItems(years, currentIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showMonthDialog(years[which], "");

					}
				}).setNegativeButton(ResourceIds.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).show().setCanceledOnTouchOutside(false);

	}

	/**
	 * For the current year the list is cut to the months so far, treating getCurrentMonth as
	 * zero-based: a value of 4 gives entries 01 to 05. Labels are two-digit, and both unpadded and
	 * padded forms are compared so "3" and "03" both preselect.
	 */
	public void showMonthDialog(final String year, String currentMonth) {

		final int currentYear = DeviceUtil.getCurrentYear();
		final int currentMonth0 = DeviceUtil.getCurrentMonth();

		int currentIndex = -1; // unknown
		final String[] months;
		if (String.valueOf(currentYear).equalsIgnoreCase(year)) {
			months = new String[currentMonth0 + 1];
		} else {
			months = new String[12];
		}

		DecimalFormat df = new DecimalFormat("00");
		for (int i = 0; i < months.length; i++) {
			months[i] = String.valueOf(1 + i);
			if (currentMonth.equalsIgnoreCase(months[i].toString())) {
				currentIndex = i;
			}

			months[i] = df.format(1 + i);

			if (currentMonth.equalsIgnoreCase(months[i].toString())) {
				currentIndex = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceIds.StringIds.selectMonthTitle);
		builder.setSingleChoiceItems(months, currentIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showDayDialog(year, months[which], "");

					}
				}).setNegativeButton(ResourceIds.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Month lengths come from the table plus a leap-day rule: years divisible by 100 are leap only
	 * when divisible by 400, so February has 28 days in 1900 and 29 in 2000. In the current month
	 * the list stops at today's day, and an empty year or month gives 31 entries.
	 */
	public void showDayDialog(final String year, final String month,
			String currentDay) {

		final int[] dayOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
				31 };

		int currentIndex = -1; // unknown

		int theDays = 31;

		if (year.length() > 0 && month.length() > 0) {
			int y0 = Integer.parseInt(year);
			int m0 = Integer.parseInt(month);
			boolean isLeapYearFlag = false;
			if (0 == y0 % 100) {
				if (0 == y0 % 400) {
					isLeapYearFlag = true;
				}
			} else {
				if (0 == y0 % 4) {
					isLeapYearFlag = true;
				}
			}
			theDays = dayOfMonth[m0 - 1];
			theDays += (isLeapYearFlag && 2 == m0) ? 1 : 0;
			if (y0 == DeviceUtil.getCurrentYear()
					&& m0 == DeviceUtil.getCurrentMonth() + 1) {
				theDays = DeviceUtil.getCurrentDay();
			}

		}
		final String[] days = new String[theDays];

		DecimalFormat df = new DecimalFormat("00");
		for (int i = 0; i < days.length; i++) {
			days[i] = String.valueOf(1 + i);
			if (currentDay.equalsIgnoreCase(days[i].toString())) {
				currentIndex = i;
			}
			days[i] = df.format(1 + i);
			if (currentDay.equalsIgnoreCase(days[i].toString())) {
				currentIndex = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceIds.StringIds.selectDayTitle);
		builder.setSingleChoiceItems(days, currentIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only this final choice writes the three birth fields, and the label uses
						// the padded month and day strings from the dialogs.
						bornYear = year;
						bornMonth = month;
						bornDay = days[which];

						birthdayText.setText(bornYear + "-" + bornMonth + "-"
								+ bornDay);

						dialog.cancel();

					}
				}).setNegativeButton(ResourceIds.StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).show().setCanceledOnTouchOutside(false);

	}

	/**
	 * The stored code is turned into a name so the province list can preselect it; a null code
	 * opens no dialog.
	 */
	private void pickProvince(String provinceCode2) {
		if (provinceCode2 == null) {
			return;
		}

		AreaCsv areaCsv = AreaCsv.getInstance(getContext());

		showProvinceDialog(areaCsv.getName(provinceCode2));
	}

	private void showProvinceDialog(String currentProvince) {
		final AreaCsv areaCsv = AreaCsv.getInstance(getContext());

		final String currentProvince2 = currentProvince;

		int currentIndex = -1; // unknown

		final List<String> provinces = areaCsv.getProvinces();

		for (int i = 0; i < provinces.size(); i++) {
			if (currentProvince2.equalsIgnoreCase(provinces.get(i))) {
				currentIndex = i;
			}
		}

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(
						provinces.toArray(new CharSequence[provinces.size()]),
						currentIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

								// The chosen province name goes to the city dialog with no city
								// preselected.
								showCityDialog(provinces.get(which), "");
							}
						})
				.setNegativeButton(ResourceIds.StringIds.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

							}
						}).show().setCanceledOnTouchOutside(false);

	}

	/**
	 * Codes are looked up from the chosen province and city names, so the stored codes depend on
	 * AreaCsv resolving those names.
	 */
	private void showCityDialog(final String province, String currentCity) {
		final AreaCsv areaCsv = AreaCsv.getInstance(getContext());

		final String currentCity2 = currentCity;

		int currentIndex = -1; // unknown

		final List<String> cities = areaCsv.getCities(province);

		// a province with a single blank city is selected directly
		if (cities.size() == 1 && cities.get(0).trim().length() == 0) {
			provinceCode = areaCsv.getCode(province);
			cityCode = areaCsv.getCode(cities.get(0));

			areaText.setText(province + cities.get(0));

			return;
		}

		for (int i = 0; i < cities.size(); i++) {
			if (currentCity2.equalsIgnoreCase(cities.get(i))) {
				currentIndex = i;
			}
		}

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(
						cities.toArray(new CharSequence[cities.size()]),
						currentIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								AreaCsv areaCsv = AreaCsv
										.getInstance(getContext());
								provinceCode = areaCsv.getCode(province);
								cityCode = areaCsv.getCode(cities.get(which));

								areaText.setText(province + cities.get(which));

								dialog.cancel();
							}
						})
				.setNegativeButton(ResourceIds.StringIds.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

							}
						}).show().setCanceledOnTouchOutside(false);

	}

	public static void openPersonalInfo(Context context) {
		ActivityRouter.startViewWithCallback(context,
				REQUEST_SAVE_INFO, 1108, null);

	}

	/**
	 * Reads the names and snapshots the picked fields at click time; an empty nickname shows a
	 * toast and sends nothing.
	 */
	class SaveClickListener implements OnClickListener {
		public void onClick(View v) {

			final String trueName = trueNameEdit.getText().toString();
			final String nickName = nickNameEdit.getText().toString();

			final NdSex aSex = sex;
			final String year = bornYear;
			final String month = bornMonth;
			final String day = bornDay;
			final String province = provinceCode;
			final String city = cityCode;

			if (0 == nickName.length()) {
				ToastHelper.showToastByResId(getContext(),
						ResourceIds.StringIds.nickNameRequired);

				return;
			}

			final NdUserInfo edited = new NdUserInfo();
			edited.setNickName(nickName);
			edited.setBornYear(year);
			edited.setBornMonth(month);
			edited.setBornDay(day);
			edited.setSex(aSex);
			edited.setProvince(province);
			edited.setCity(city);
			edited.setTrueName(trueName);

			// On status 0 sets bit 2 of VirtualPayState.counter and copies each non-null edited
			// value into the cached user info before clearing the history; when no user info is
			// cached it returns after the toast without clearing the history.
			NdCallbackListener<Object> l = new NdCallbackListener<Object>() {

				@Override
				public void callback(int status, Object response) {
					setLoading(false);
					if (0 == status) {

						VirtualPayState.counter |= 2;

						ToastHelper.showToastByResId(getContext(),
								ResourceIds.StringIds.profileSaved);

						NdUserInfo userInfo = SessionState2
								.getInstance().getUserInfo();
						if (null == userInfo) {
							return;
						}
						if (null != edited.getNickName()) {
							userInfo.setNickName(edited.getNickName());
						}
						if (null != edited.getBornYear()) {
							userInfo.setBornYear(edited.getBornYear());
						}
						if (null != edited.getBornMonth()) {
							userInfo.setBornMonth(edited.getBornMonth());
						}
						if (null != edited.getBornDay()) {
							userInfo.setBornDay(edited.getBornDay());
						}
						if (null != edited.getSex()) {
							userInfo.setSex(edited.getSex());
						}
						if (null != edited.getProvince()) {
							userInfo.setProvince(edited.getProvince());
						}
						if (null != edited.getCity()) {
							userInfo.setCity(edited.getCity());
						}
						if (null != edited.getTrueName()) {
							userInfo.setTrueName(edited.getTrueName());
						}

						ActivityRouter.clearHistory(null);

					} else {
						ToastHelper.showErrorToast(this, getContext(),
								status);
					}

				}

			};
			setLoading(false);
			replaceListener(REQUEST_SAVE_INFO, l, true);
			setLoading(true);
			ServiceClient.getInstance().updateUserInfo(edited,
					getContext(), l);

		}

	}

}
