/*
 * Provides a feedback form with a category chooser, a contact number field, a detail field, a
 * submit button and contact info for the chosen category. Each updateContent calls loadOptions,
 * which fetches a GroupInfo; its groups become the category labels and its entries fill infoById.
 * Picking a category shows the entry found by that group's priority. submitFeedback checks the
 * inputs and sends them with the chosen group's sender and the app's version code. The result
 * handler clears the form and then either clears history or closes FeedbackListView, chosen by
 * fromFeedbackView, which restoreState reads from parameters 12003 set by openFeedbackWithFlag.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.HashMap;
import java.util.List;

public class FeedbackView extends NdFrameInnerContent implements View.OnClickListener {

	private AlertDialog.Builder dialogBuilder;
	/**
	 * Entries from loaded options, keyed by ContactEntry.getLevel(); showInfoAt looks them up by
	 * PendingMessage.getPriority().
	 */
	private HashMap<Integer, ContactEntry> infoById = 
		new HashMap<Integer, ContactEntry>();
	
	private View categoryRow;
	private TextView categoryText;
	private EditText contactInput;
	private EditText detailInput;
	private Button submitButton;

	private TextView phoneText;
	private TextView noteText;
	private TextView hintText;
	
	private View infoContainer;
	
	private final int textLimit = 500;
	
	private String[] optionLabels;
	/**
	 * Index into both optionLabels and the groups of listResult, 0 by default.
	 */
	private int selectedIndex;
	
	/**
	 * Last fetched options; submitFeedback and showInfoAt read the group at selectedIndex from it.
	 */
	private GroupInfo listResult;
	
	// 返回方向的判定标志
	private boolean fromFeedbackView;
	
	public FeedbackView(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.feedback_view, null, false);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.feedback_title);
		hasTitle = false;
		name = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected void bindView(View view) {
		categoryRow = findViewById(ResourceIds.Id.feedback_category_row);
		categoryRow.setOnClickListener(this);
		
		categoryText = (TextView)findViewById(ResourceIds.Id.feedback_category_text);
		
		contactInput = (EditText)findViewById(ResourceIds.Id.feedback_contact_input);
		contactInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The action key on the contact field moves focus to the detail field instead of
				// submitting.
				detailInput.requestFocus();
				return true;
			}
		});
		
		detailInput = (EditText)findViewById(ResourceIds.Id.feedback_detail_input);
		detailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Goes through onClick, so the same checks as a button tap apply.
				submitButton.performClick();
				return true;
			}
		});
		
		submitButton = (Button)findViewById(ResourceIds.Id.feedback_submit_button);
		submitButton.setOnClickListener(this);

		phoneText = (TextView)findViewById(ResourceIds.Id.feedback_phone_text);
		phoneText.setOnClickListener(this);
		noteText = (TextView)findViewById(ResourceIds.Id.feedback_note_text);
		hintText = (TextView)findViewById(ResourceIds.Id.feedback_hint_text);
		infoContainer = (View)findViewById(ResourceIds.Id.feedback_info_container);
		
		dialogBuilder = new AlertDialog.Builder(getContext());
	}

	@Override
	protected void updateContent(boolean fromBackView, int callbackId) {
		if (fromBackView){
			// Only a return from another view restores the flag, while options reload on every
			// update.
			restoreState();
		}
		loadOptions();
	}

	public void onClick(View target) {
		if (target == categoryRow) {
			showOptions();
		} else if (target == submitButton) {
			submitFeedback();
		} else if (target == phoneText)
		{
			callPhone();
		}
	}

	private void callPhone() {
		final String phoneStr = phoneText.getText().toString();
	    // The dialog appears only for non-blank text; phoneText holds the owner of the current
	    // contact entry.
	    if(phoneStr!=null && !(phoneStr.trim().equals("".trim())))
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    	builder.setTitle(ResourceIds.StringIds.call_dialog_title);
	    	builder.setMessage(ResourceIds.StringIds.call_dialog_message);
			//确定
	    	builder.setPositiveButton(ResourceIds.StringIds.dialog_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// After confirmation, the call is placed directly to the shown number.
					Intent intent = new Intent("android.intent.action.CALL",
			                Uri.parse("tel://" + phoneStr));
					ActivityRouter.getActivity().startActivity(intent);

				}});
			//取消
	    	builder.setNegativeButton(ResourceIds.StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.cancel();
	            }
	        });
	        Dialog dialoged = builder.show();
	        // A touch outside does not dismiss the prompt.
	        dialoged.setCanceledOnTouchOutside(false);			
	    }
	    return;

	}
	
	private void submitFeedback() {
		// The checks run in order, and each failure shows one toast and returns: raw phone length,
		// empty detail, then length without '-'.
		String phone = contactInput.getText().toString();
		//最小手机号码长度是10
		if (phone == null || phone.length() < 10) {
			ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.feedback_contact_too_short);
			return;
		}
		
		String detail = detailInput.getText().toString();
		if (detail == null || detail.length() == 0) {
			ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.feedback_detail_empty);
			return;
		}
		// The phone number, with '-' removed, must be 10 to 16 characters long. For example,
		// "123-456-7890" has 10 characters left and passes.
		if ((10 > phone.replace("-", "".trim()).length()) || (phone.replace("-", "".trim()).length() > 16)){
			ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.feedback_detail_length_invalid);
			return;			
		}
			

		// A disabled button means a request is in flight, so a second submit waits until the
		// callback enables it again.
		if (! submitButton.isEnabled()) {
			return;
		}
		submitButton.setEnabled(false);

		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				// Re-enabled for every result code.
				submitButton.setEnabled(true);
				if (code == 0) {
					ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.feedback_submit_success);
					contactInput.setText(null);
					detailInput.setText(null);
					if (fromFeedbackView){
						// After openFeedbackWithFlag the history is cleared; otherwise the
						// feedback list page is closed.
						ActivityRouter.clearHistory(null);
					}else{
						FeedbackListView.closePage();
					}
                } else {
                	ToastHelper.showErrorToast(this, getContext(), code);
                }
			}
		};
		// Registered under id 2, apart from id 1 used by loadOptions.
		putListener(2, listener);
       try
        {
        // Submits only after options have loaded and the index is within the loaded list. If the
        // listResult check fails, the button is enabled again.
        if (listResult != null && listResult.getGroups() != null && selectedIndex < listResult.getGroups().size() && listResult.getGroups().get(selectedIndex) != null){
        	
            // Sends the chosen group's sender, the raw phone text including any '-', this app's
            // versionCode as a string, and the detail.
            ServiceClient.getInstance().submitFeedback(getContext(), listResult.getGroups().get(selectedIndex).getSender(), phone, 
            		String.valueOf(this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(),0).versionCode),
            		detail, listener);
        } else {
            submitButton.setEnabled(true);
        }
        } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
        }
	}
	
	private void showOptions() {
		// Nothing happens until options have loaded with an entry at selectedIndex.
		if (optionLabels == null || optionLabels.length <= selectedIndex) {
			return;
		}
		dialogBuilder.setCancelable(true);
		// The shared builder gets fresh items each time, with the current choice checked.
		dialogBuilder.setSingleChoiceItems(optionLabels, selectedIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
					categoryText.setText(optionLabels[selectedIndex]);
					showInfoAt(selectedIndex);
					dialog.cancel();
				}
			});
		dialogBuilder.show();
	}

	private void loadOptions() {
		// Cleared at the start of the callback for every result code.
		setLoading(true);
		
		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				setLoading(false);
				if (code == 0) {
					GroupInfo info = (GroupInfo)obj;
					if (info == null)
                    {						
						// A success with no data still shows the error toast, passing code 0.
						ToastHelper.showErrorToast(this, getContext(), code);
						return;
                    }
		            listResult = info;
                    
					List<PendingMessage> list = info.getGroups();
					// An empty list leaves the earlier labels, selection and info as they were.
					if (list != null && list.size() > 0) {
							optionLabels = new String[list.size()];
							for (int i = 0; i < list.size(); i++) {
								PendingMessage group = list.get(i);
								optionLabels[i] = group.getReceiver();
							}
							// Keeps the earlier selectedIndex across reloads unless the list is
							// now too short for it.
							if (selectedIndex >= list.size()) {
								selectedIndex = 0;
							}
							categoryText.setText(optionLabels[selectedIndex]);

							// The map is not cleared, so across reloads each level keeps its last
							// stored entry.
							for (ContactEntry entry : info.getEntries()) {
								infoById.put(entry.getLevel(), entry);
							}
							
							showInfoAt(selectedIndex);
						}
				}
			}
		};
		
		putListener(1, listener);
        ServiceClient.getInstance().fetchFeedbackOptions(super.getContext(), listener);
	}
	
	private void showInfoAt(int index) {
		// Before any entries exist, the info container keeps its earlier visibility.
		if (infoById == null || infoById.isEmpty()) {
			return;
		}
		
		PendingMessage group = listResult.getGroups().get(index);
		// The group's priority picks the entry, and with no match the whole info block is hidden.
		ContactEntry contact = infoById.get(group.getPriority());
		
		if (contact != null) {
			infoContainer.setVisibility(View.VISIBLE);
			showInfo(contact);
		} else {
			infoContainer.setVisibility(View.GONE);
		}
	}
	
	private void showInfo(ContactEntry contact) {
		
		// Each of the three parts shows only when its text is non-empty, so one entry can show any
		// mix of them.
		if (! TextUtils.isEmpty(contact.getOwner())) 
		{
			findViewById(ResourceIds.Id.feedback_phone_container).setVisibility(View.VISIBLE);
	        SpannableStringBuilder ssb = new SpannableStringBuilder(contact.getOwner());
	        // Underlines the whole number.
	        ssb.setSpan(new UnderlineSpan(), 0, contact.getOwner().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
			phoneText.setText(ssb);
		}
		else
		{
			
			findViewById(ResourceIds.Id.feedback_phone_container).setVisibility(View.GONE);
		}
		
		if (! TextUtils.isEmpty(contact.getRemark())) 
		{
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(contact.getRemark());
		}
		else
		{
			hintText.setVisibility(View.GONE);				
		}
     
		if (! TextUtils.isEmpty(contact.getLocation()))
		{
			noteText.setVisibility(View.VISIBLE);
			// The location is formatted into the feedback_tip string.
			noteText.setText(getResources().getString(ResourceIds.StringIds.feedback_tip, contact.getLocation()));
		}
		else
		{
			noteText.setVisibility(View.GONE);				
		}
	}

	public static void openMyFeedback() {
		// Opens category 5003 without parameters, so no flag is passed.
		ActivityRouter.popCategory(5003, null);
	}
	
	public static void openFeedbackWithFlag() {
		ContentParams cp = new ContentParams(12003);
		// restoreState reads this true value when the view comes back with fromBackView.
		cp.putExtra("FROM_MYFBVIEW", Boolean.valueOf(true));
		ActivityRouter.popCategory(5003, cp);
	}
	
	private void restoreState() {
		ContentParams cp = ActivityRouter.getCallback(12003);
		if (cp != null) {
			// The extra is cast to Boolean and unboxed, then the callback is unregistered so later
			// returns do not read it again.
			fromFeedbackView = (Boolean) cp.getExtra("FROM_MYFBVIEW");
			ActivityRouter.unregisterCallbackById(12003);
		}							
	}

}
