/*
 * Registration screen: collects an account and password, requires the agreement checkbox before
 * submission, and calls ServiceClient.register. The screen is built from a base layout plus an
 * orientation-specific child. rebuildView later swaps that child for the current orientation while
 * carrying over the tips, account and password text. Arguments arrive through ActivityRouter under
 * id 11006, set by showTips and read once in updateContent. fromControlCenter decides whether back
 * and scrolling are allowed, whether the exit button shows, and where success and close lead.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class RegisterContent2 extends NdFrameInnerContent {
	protected View contentView;
	protected EditText accountInput;
	protected EditText passwordInput;
    protected EditText emailInput;
	protected CheckBox agreeCheckBox;
	protected View footerView;
	private TextView tipsText;
	protected TextView agreementText;
	private Button submitButton;
	private Button closeButton;
	protected RadioGroup radioGroup;

	/**
	 * One shared listener serves the submit button, the close button and, when the link text is
	 * absent, the agreement text; onClick tells them apart by identity.
	 */
	private ButtonClickListener clickListener5;

	private String tips;
	/**
	 * True when opened from the control center. It can be set by the constructor or overwritten
	 * later by readArguments.
	 */
	private boolean fromControlCenter;
	
	public RegisterContent2(Context context) {
		super(context);
	}
	public RegisterContent2(Context context, boolean param_fromControlCenter) {
		super(context);
		fromControlCenter = param_fromControlCenter;
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = true;
		secondaryTitle = null;
		hasTitle = false;
		name = null;
		clickListener = null;
		// Back navigation and scrolling are enabled only for the control-center entry; otherwise
		// both are off.
		if (fromControlCenter) {
            allowBack = true;
            scrollable = true;
		} else {
			allowBack = false;
			scrollable = false;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.register, null);
	}

	@Override
	protected void bindView(View v) {
		clickListener5 = new ButtonClickListener();
		
        View child;
        ViewGroup parent;
        
        // The orientation decides which child layout fills the base view; selectPage repeats this
        // choice through rebuildView.
        if( ActivityRouter.isPortrait() ) {
	        // portrait layout
	        child = LayoutInflater.from(getContext()).inflate(AppResources.Layout.registerPortrait, null);
	        parent = (ViewGroup) v;
	        parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        } else {
	        // landscape layout
	        child = LayoutInflater.from(getContext()).inflate(AppResources.Layout.registerLandscape, null);
	        parent = (ViewGroup) v;
	        parent.addView(child, new LinearLayout.LayoutParams(
	        		ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT));
        }
        v.findViewById(AppResources.Id.registerExit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityRouter.clearHistory((ContentParams)null);
			}

        });
        // From the control center there is nothing to exit to, so the button is removed from
        // layout with GONE.
        if (fromControlCenter) {
            v.findViewById(AppResources.Id.registerExit).setVisibility(View.GONE);
        }
        
		tipsText = (TextView) v.findViewById(AppResources.Id.registerTips);
		accountInput = (EditText) v.findViewById(AppResources.Id.registerAccount);
		// The helper is attached again after every rebuild because the EditText instance is
		// replaced.
		EmailSuggestHelper.attach(accountInput);
        
		passwordInput = (EditText) v.findViewById(AppResources.Id.registerPassword);
		submitButton = (Button) v.findViewById(AppResources.Id.registerSubmit);
		submitButton.setOnClickListener(clickListener5);
		
		agreeCheckBox = (CheckBox) v.findViewById(AppResources.Id.registerAgree);
		agreeCheckBox.setOnCheckedChangeListener(new AgreementCheckListener());
		agreementText = (TextView) v.findViewById(AppResources.Id.registerAgreement);
		
		String s1 = getContext().getString(AppResources.StringIds.agreementHint);
		String s2 = getContext().getString(AppResources.StringIds.agreementLink);
		if (s1.indexOf(s2) >= 0) {
			SpannableString ss = new SpannableString(s1);
			int index = s1.indexOf(s2);
			ss.setSpan(new AgreementSpan(), index, index + s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementText.setText(ss);
			agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// Without the link text inside the hint, the whole TextView acts as the link through
			// the shared click listener.
			agreementText.setText(s1);
			agreementText.setOnClickListener(clickListener5);
		}
		
		closeButton = (Button) v.findViewById(AppResources.Id.registerClose);
		closeButton.setOnClickListener(clickListener5);
		
		bindEditorActions();
	}

	private void bindEditorActions() {
		if (accountInput != null && passwordInput != null) {
			accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The Enter or next action on the account field moves to the password field;
					// returning true consumes the action.
					passwordInput.requestFocus();
					return true;
				}
			});
			passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Submission from the keyboard honours the same enabled state as the button,
					// so an unchecked agreement still blocks it.
					if (submitButton.isEnabled()) {
						submitButton.performClick();
					}
					return true;
				}
			});
		}
	}
	
	@Override
	protected void updateContent(boolean whatEver, int ignored) {
		clearFocus();
		if (whatEver) {
			readArguments();
			if (tips != null && !tips.trim().equals("".trim())) {
				tipsText.setText(tips);
			}
		}
	}
	
	@Override
	public NdFrameInnerContent selectPage(int pageId) {
		// The view is rebuilt so the layout matches the current orientation, and typed text is
		// kept.
		rebuildView();
		EmailSuggestHelper.attach(accountInput);
		return super.selectPage(pageId);
	}
	
	private boolean validateInput(String account, String password) {
		// AccountValidator.check returns 0 for an acceptable account; any other value shows a
		// toast and stops submission before the password is checked.
		if ( 0 != AccountValidator.check(account)) {
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.invalidAccount);
			return false;
		}
		if (!DeviceUtil.isValidPassword(password)) {
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.invalidPassword);
			return false;
		}
		return true;
	}
	
	private void submitRegister() {
		String account = accountInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (validateInput(account, password)) {
			setLoading(true);
			// The callback clears loading and the bind-in-progress flag on every outcome.
			NdCallbackListener<Object> callback = new NdCallbackListener<Object>() {
				
				@Override
				public void callback(int code, Object info) {
					setLoading(false);
					BindPhoneManager.setBindInProgress(false);
					// On success, control-center entry reports a logged-in state change; any other
					// entry clears the history instead.
					if (0 == code) {
                        VirtualPayState.addPending(1, -31);
                        VirtualPayState.addPending(3, -31);
                        if (fromControlCenter) {
                            ActivityRouter.onLoginStateChanged(true);
                        } else {
                            ActivityRouter.clearHistory((ContentParams)null);
                        }
					} else {
						// On failure the error is shown and submit is re-enabled, because it was
						// disabled just before the call.
						ToastHelper.showErrorToast(this, getContext(), code);
						submitButton.setEnabled(true);
					}
				}
			};
			
			// Disabling the button before the request prevents a second submission while this one
			// is pending.
			submitButton.setEnabled(false);
			addListener(callback);
			ServiceClient.getInstance().register(account, password, getContext(), callback);
		}
	}
	
	/**
	 * Builds a fresh orientation layout and copies state from the old one before replacing it.
	 */
	private void rebuildView() {
		View parent = null;
		
        if( ActivityRouter.isPortrait() ) {
	        // portrait layout
	        parent = LayoutInflater.from(getContext()).inflate(AppResources.Layout.registerPortrait, null);
        } else {
	        // landscape layout
	        parent = LayoutInflater.from(getContext()).inflate(AppResources.Layout.registerLandscape, null);
        }
        parent.findViewById(AppResources.Id.registerExit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			    ActivityRouter.clearHistory((ContentParams)null);
			}

        });
        if (fromControlCenter) {
            parent.findViewById(AppResources.Id.registerExit).setVisibility(View.GONE);
        }
        
		tipsText = (TextView) parent.findViewById(AppResources.Id.registerTips);
		// findViewById on this content still finds the old views, because the new layout is not
		// attached until the end of this method. The copying therefore has to happen before
		// removeAllViews.
		TextView oldTips = (TextView) findViewById(AppResources.Id.registerTips);
		tipsText.setText(oldTips.getText().toString());
		
		accountInput = (EditText) parent.findViewById(AppResources.Id.registerAccount);
		EmailSuggestHelper.attach(accountInput);
		EditText oldAccountInput = (EditText) findViewById(AppResources.Id.registerAccount);
		accountInput.setText(oldAccountInput.getText());
		
		passwordInput = (EditText) parent.findViewById(AppResources.Id.registerPassword);
		EditText oldPasswordInput = (EditText) findViewById(AppResources.Id.registerPassword);
		passwordInput.setText(oldPasswordInput.getText());
		
		submitButton = (Button) parent.findViewById(AppResources.Id.registerSubmit);
		submitButton.setOnClickListener(clickListener5);
		
		agreeCheckBox = (CheckBox) parent.findViewById(AppResources.Id.registerAgree);
		agreeCheckBox.setOnCheckedChangeListener(new AgreementCheckListener());
		agreementText = (TextView) parent.findViewById(AppResources.Id.registerAgreement);
		
		String s1 = getContext().getString(AppResources.StringIds.agreementHint);
		String s2 = getContext().getString(AppResources.StringIds.agreementLink);
		if (s1.indexOf(s2) >= 0) {
			SpannableString ss = new SpannableString(s1);
			int index = s1.indexOf(s2);
			ss.setSpan(new AgreementSpan(), index, index + s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementText.setText(ss);
			agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			agreementText.setText(s1);
			agreementText.setOnClickListener(clickListener5);
		}
		
		closeButton = (Button) parent.findViewById(AppResources.Id.registerClose);
        closeButton.setOnClickListener(clickListener5);

        // The first child is the base layout from createView, into which bindView placed the
        // orientation child.
        ViewGroup originalParent = (ViewGroup)getChildAt(0);
        originalParent.removeAllViews();
        originalParent.addView(parent, new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT));
        
        bindEditorActions();
	}

	/**
	 * Packages tips and the control-center flag under id 11006, which readArguments later uses to
	 * retrieve them, and opens view 1014.
	 */
	public static void showTips(Context context, String tips, boolean fromControlCenter) {
		ContentParams params = new ContentParams(11006);
		params.putExtra("tips", tips);
		params.putExtra("fromControlCenter", fromControlCenter);
		ActivityRouter.startViewWithCallback(context, -1, 1014, params);
	}

	private void readArguments() {
		// The params are unregistered after reading, so they are consumed once.
		ContentParams params = ActivityRouter.getCallback(11006);
		if (params != null) {
			tips = (String) params.getExtra("tips");
			// The flag is overwritten only when the extra exists; otherwise the constructor value
			// stays.
			if (params.getExtra("fromControlCenter") != null)
				fromControlCenter = (Boolean) params.getExtra("fromControlCenter");
			ActivityRouter.unregisterCallback(params);
		}
	}
		
	class ButtonClickListener implements View.OnClickListener {

		private ButtonClickListener() {
		}

		public void onClick(View v) {
		    // The keyboard is hidden before any action so that the next screen is not covered.
		    ActivityRouter.hideKeyboard();
			if (v == agreementText) {
				ActivityRouter.popCategory(1007, null);
			} else if (v == submitButton) {
			    submitRegister();
			} else if (v == closeButton) {
			    // Close goes to login when the screen came from the control center, and to the
			    // account center otherwise.
			    if (fromControlCenter)
			        ActivityRouter.startLogin(fromControlCenter);
			    else
			        LoginContent.openAccountCenter();
			}
		}
	}
	
	class AgreementSpan extends ClickableSpan {

		private AgreementSpan() {
		}

		public void onClick(View widget) {
			System.out.println("AgreementSpan");
			ActivityRouter.popCategory(1007, null);
		}

		/**
		 * Overriding without calling super drops ClickableSpan's default link colour and
		 * underline; the link is drawn in plain blue.
		 */
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLUE);
		}
		
	}
	
	class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {

		private AgreementCheckListener() {
		}

		/**
		 * Submit is enabled and shown only while the agreement is checked, and is removed from
		 * layout when unchecked.
		 */
		public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
			submitButton.setEnabled(checked);
			notifyFinished();
			submitButton.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}
}
