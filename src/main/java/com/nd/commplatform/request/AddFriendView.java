/*
 * Shows a form for sending a friend request with a short message to one user. openAddFriend puts
 * that user's uin into parameters with id 104 and opens category 201, and updateContent reads
 * those parameters back through loadParams. setupView installs the send action. That action posts
 * the request through ServiceClient and handles the result code in its callback, popping back to
 * pendingPosition on success.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdRequestAddFriendResult;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AddFriendView extends NdFrameInnerContent {
    private EditText messageInput;
    /**
     * Parameters registered under id 104; the send action does nothing while this is null or holds
     * no uin.
     */
    private ContentParams requestParams;
    /**
     * Set only when the view is reached with fromBackView, and 0 until then; a successful request
     * pops back to it.
     */
    private int pendingPosition = 0;

    public AddFriendView(Context context) {
		super(context);
	}

    @Override
     protected View createView(LayoutInflater inflater) {
         return inflater.inflate(ResourceIds.Layout.add_friend_view, null);
    }

    @Override
     protected void bindView(View view) {
         messageInput = (EditText)findViewById(ResourceIds.Id.add_friend_message_input);
         messageInput.setHint(ResourceIds.StringIds.add_friend_message_hint);
         // Caps the message at 20 characters, and the filter also cuts a longer default message
         // set below.
         messageInput.setFilters(new InputFilter[] {
             new InputFilter.LengthFilter(20)
         });
         messageInput.setMinLines(4);
         messageInput.setText(DeviceUtil.getDefaultMessage(getContext()));
    }

    @Override
     protected void updateContent(boolean fromBackView, int callbackId) {
         if (fromBackView){
        	 pendingPosition = callbackId;
         }
         // Runs on every update, so a later call to openAddFriend replaces the target uin.
         loadParams();
     }

     @Override
     protected void setupView() {
         refreshPending = true;
         focused = true;
         secondaryTitle = getContext().getString(ResourceIds.StringIds.add_friend_title);

         hasTitle = true;
         name = getContext().getString(ResourceIds.StringIds.add_friend_send);
         clickListener = new View.OnClickListener() {
         	
             @Override
             public void onClick(View v) {
            	 // A click without a uin in requestParams neither shows loading nor sends
            	 // anything.
            	 if ( null != requestParams && requestParams.getExtra("uin")!=null){
            		 setLoading(true);
            		 
            		 final String uin = (String) requestParams.getExtra("uin");
            		 final NdCallbackListener listener=new NdCallbackListener() {
						
						@Override
						public void callback(int code, Object obj) {
							// Loading is cleared first, so every result code ends the loading
							// state.
							setLoading(false);
							if(code == 0){
							    NdRequestAddFriendResult addFriendResult = (NdRequestAddFriendResult)obj;
                                // Codes 1, 2 and 3 each show their own toast, and only 1 also
                                // leaves the view; any other code shows nothing in this switch.
                                switch (addFriendResult.getResultCode()) {
                                case 1:
                                    ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.add_friend_success);
                                    ActivityRouter.popView(pendingPosition);
                                    // Passes the uin to category 202 in parameters with id 105,
                                    // with the flag argument false.
                                    ContentParams param = new ContentParams(105);
                                    param.putExtra("uin", uin);
                                    ActivityRouter.setCategoryFlag(202, false, param);
                                    
                                    break;
                                case 2:
                                    ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.add_friend_requested);
                                    break;
                                case 3:
                                    ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.add_friend_already_friend);
                                    break;
                                default:
                                    break;
                                }
							}
							// Reached for every code, including 0; what it shows on success
							// depends on ToastHelper.
							ToastHelper.showErrorToast(this, getContext(), code);
						}
					};
            	 
            	 addListener(listener);
            	 // Read at click time, so edits made after bindView are what gets sent.
            	 String message = messageInput.getText().toString();
            	 ServiceClient.getInstance().requestAddFriend(uin, message, getContext(), listener);
            	 }
             }
         };
         allowBack = true;
         scrollable = false;
     }

     public static void openAddFriend(String userId) {
    	 ContentParams cp = new ContentParams(104);
	 cp.putExtra("uin", userId);
    	 ActivityRouter.popCategory(201, cp);
     }
     
     private void loadParams() {
     	requestParams = ActivityRouter.getCallback(104);
     }
}
