/*
 * Shows a customer service page with a merchant or app line, a tappable service phone number, and
 * a form whose submit action sends the name and extra texts as feedback. On navigation, the texts
 * are first filled from a fresh NdAppServProInfo, then refilled when the ServiceClient request
 * succeeds. Tapping the number opens a call confirmation, but only when the number is non-blank
 * and CALL_PHONE is granted. Submitting rejects a blank name. A successful send clears the name
 * and shows a success toast.
 */
package com.nd.commplatform.request;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppServProInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class ServicePhoneContent extends NdFrameInnerContent {

	private EditText nameInput;
	private EditText extraInput;

	private TextView merchantText;
	private TextView servicePhoneText;

	public ServicePhoneContent(Context context) {
		super(context);

	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.service_feedback, null);
	}

	@Override
	protected void bindView(View view) {
		merchantText = (TextView) findViewById(ResourceIds.Id.service_merchant_text);

		servicePhoneText = (TextView) findViewById(ResourceIds.Id.service_phone);
		// The number is read from the view at tap time, so it is whatever showServiceInfo last
		// set. A blank text or a missing CALL_PHONE permission returns silently, with no dialog.
		servicePhoneText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String phone = servicePhoneText.getText().toString();
				if (null == phone
						|| phone.trim().equals("".trim())
						|| PackageManager.PERMISSION_GRANTED != getContext()
								.getPackageManager().checkPermission(
										Manifest.permission.CALL_PHONE,
										getContext().getPackageName())) {
					return;
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getContext());
				alertDialogBuilder.setTitle(ResourceIds.StringIds.call_title);
				alertDialogBuilder.setMessage(ResourceIds.StringIds.call_message);

				alertDialogBuilder.setPositiveButton(
						ResourceIds.StringIds.call_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								Intent callIntent = new Intent(
										Intent.ACTION_CALL, Uri
												.parse("tel://" + phone));
								ActivityRouter.getActivity().startActivity(
										callIntent);
							}
						});
				alertDialogBuilder.setNegativeButton(
						ResourceIds.StringIds.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog dlg = alertDialogBuilder.show();
				dlg.setCanceledOnTouchOutside(false);
			}
		});
		nameInput = (EditText) findViewById(ResourceIds.Id.name_input);
		extraInput = (EditText) findViewById(ResourceIds.Id.extra_input);

		// The extra field is forced visible only when no user is logged in; otherwise it keeps the
		// layout's visibility. Its text is still read and sent on submit.
		if (!ServiceClient.getInstance().isLoggedIn()) {
			extraInput.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void updateContent(boolean naviTo, int updateMode) {
		if (naviTo) {
			// Filling from a fresh NdAppServProInfo gives the texts content before the request
			// below returns.
			showServiceInfo(new NdAppServProInfo());
			requestServiceInfo();
		}
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				ResourceIds.StringIds.service_title);
		hasTitle = true;
		name = getContext().getString(ResourceIds.StringIds.submit);
		// The title action runs submit(), and back navigation is off for this page.
		clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		};
		allowBack = false;
		scrollable = true;
	}

	private void requestServiceInfo() {
		ServiceClient serviceClient = ServiceClient.getInstance();
		NdCallbackListener<NdAppServProInfo> l = new NdCallbackListener<NdAppServProInfo>() {

			@Override
			public void callback(int retCode, NdAppServProInfo data) {
				setLoading(false);
				// Only code 0 with non-null data updates the page. Failures stay silent here,
				// whereas sendRequest toasts them.
				switch (retCode) {
				case 0:
					if (null == data) {
						return;
					}

					showServiceInfo(data);
					break;
				default:
					break;
				}
			}
		};
		addListener(l);
		setLoading(true);
		serviceClient.getAppServiceInfo(getContext(), l);
	}

	private void showServiceInfo(NdAppServProInfo data) {
		if (null != merchantText) {
			// A null or empty merchant formats app_info_format with the app name alone. Otherwise
			// merchant_format takes two arguments: the app name, then the merchant.
			if (null == data.getMerchant() || data.getMerchant().length() <= 0) {
				String String = getContext().getResources().getString(
						ResourceIds.StringIds.app_info_format);
				merchantText.setText(String.format(String, ServiceClient.getInstance()
						.getAppName()));
			} else {
				String String = getContext().getResources().getString(
						ResourceIds.StringIds.merchant_format);
				merchantText.setText(String.format(String, ServiceClient.getInstance()
						.getAppName(), data.getMerchant()));
			}
		}
		if (null != servicePhoneText) {
			// A null or blank phone returns early and leaves the previous phone text, but the
			// merchant line above has already been updated.
			if (null == data.getServicePhone()
					|| data.getServicePhone().trim().equals("".trim())) {
				return;
			}

			SpannableStringBuilder builder = new SpannableStringBuilder(
					data.getServicePhone());

			int strLen = data.getServicePhone().length();

			UnderlineSpan blueSpan = new UnderlineSpan();

			// The underline spans the whole number, from 0 to its length.
			builder.setSpan(blueSpan, 0, strLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			servicePhoneText.setText(builder);
		}
	}

	private void submit() {
		String name = nameInput.getText().toString();
		String extra = extraInput.getText().toString();

		// Only the trimmed name is checked and sent. The extra text goes untrimmed and may be
		// empty.
		String userReplyName = name.trim();
		if (userReplyName.equals(""))
		{
			ToastHelper.showToastByResId(getContext(),
					ResourceIds.StringIds.empty_input_hint);
			return;
		}

		sendRequest(userReplyName, extra);

	}

	private void sendRequest(String name, String extra) {
		ServiceClient serviceClient = ServiceClient.getInstance();
		NdCallbackListener l = new NdCallbackListener() {
			@Override
			public void callback(int nRetCode, Object data) {
				setLoading(false);
				switch (nRetCode) {
				case 0:
					clearInput();
					break;
				default:
					ToastHelper.showErrorToast(this, getContext(), nRetCode);
					break;
				}
			}

		};
		addListener(l);
		setLoading(true);
		serviceClient.sendFeedback(0, name, extra, getContext(), l);
	}

	private void clearInput() {
		// Only the name field is cleared; the extra field keeps its text.
		nameInput.setText("");
		String string = getContext().getResources().getString(
				ResourceIds.StringIds.submit_success);
		ToastHelper.showToast(getContext(), string);
	}

	public static void openServicePhone(Context context) {

		ActivityRouter.startViewWithCallback(context, -1, 602, null);

	}
}
