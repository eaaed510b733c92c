/*
 * Runs a feedback conversation. It restores a feedback id passed by openFeedback, loads the user's
 * portrait and the message history, and lets the user choose a feedback type and send text.
 * Sending goes through notifyLoading, which locks input via canSubmit and the send button until
 * ServiceClient answers. On success, applyTypeState adjusts the screen for the chosen type and
 * appendMessage adds the sent text as a user row. The history total from the server drives
 * setViewState, which decides whether the type selector and input footer are shown. The type
 * selector sits in contentContainer and is inflated again for the current orientation each time
 * the page is selected.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.ArrayList;

public class FeedbackSubmitPage extends NdFrameInnerContent
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Kept from createView because bindView needs it to inflate the input footer.
     */
    private LayoutInflater inflater;
    private ViewGroup contentContainer;
    private View listContainer;
    private View footerView;
    private RadioGroup typeGroup;
    private EditText inputEdit;
    private Button sendButton;
    private ListView historyList;
    private MultiLayoutListAdapter historyAdapter;
    /**
     * Message list shared by the adapter and appendMessage. The history fetch replaces it whole,
     * and each successful send appends to it.
     */
    private ItemPage feedbackHistory;
    private Drawable portraitDrawable;
    private ImageView typeIconFirst;
    private ImageView typeIconSecond;
    private ImageView typeIconThird;
    private String feedbackId;
    /**
     * Holds 0, 1 or 2 from the checked radio button. It starts at 1 and is sent with every
     * submission.
     */
    private int feedbackType = 1;
    /**
     * Cleared while a submit request is pending. onClick ignores every click, type icons included,
     * until the callback sets it back to true.
     */
    private boolean canSubmit = true;
    private InputMethodManager inputMethodManager;

    public FeedbackSubmitPage(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        this.inflater = inflater;
        return inflater.inflate(AppResources.Layout.feedbackSubmit, null, false);
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(AppResources.StringIds.feedbackSubmitTitle);
        hasTitle = false;
        name = null;
        allowBack = false;
        scrollable = false;
    }

    @Override
    protected void bindView(View view) {
        contentContainer = (ViewGroup) findViewById(AppResources.Id.feedbackTypeContainer);
        // The selector layout depends on orientation; rebuildLayout repeats the same choice when
        // the page is selected again.
        if (ActivityRouter.isPortrait()) {
            contentContainer.addView(
                    inflate(getContext(), AppResources.Layout.feedbackTypePortrait, null),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT)
            );
        } else {
            contentContainer.addView(
                    inflate(getContext(), AppResources.Layout.feedbackTypeLandscape, null),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT)
            );
        }

        listContainer = findViewById(AppResources.Id.feedbackHistoryContainer);

        typeIconFirst = (ImageView) findViewById(AppResources.Id.feedbackTypeIconFirst);
        typeIconFirst.setOnClickListener(this);
        typeIconSecond = (ImageView) findViewById(AppResources.Id.feedbackTypeIconSecond);
        typeIconSecond.setOnClickListener(this);
        typeIconThird = (ImageView) findViewById(AppResources.Id.feedbackTypeIconThird);
        typeIconThird.setOnClickListener(this);

        typeGroup = (RadioGroup) findViewById(AppResources.Id.feedbackTypeGroup);
        typeGroup.setOnCheckedChangeListener(this);
        // Type choice starts disabled; setViewState enables it only when the history total is 1.
        typeGroup.setEnabled(false);

        historyList = (ListView) findViewById(AppResources.Id.feedbackHistoryList);
        // The input box and send button live in a list footer, so they scroll with the history,
        // and hiding footerView hides both.
        footerView = inflater.inflate(AppResources.Layout.feedbackInputFooter, null);
        historyList.addFooterView(footerView);
        inputEdit = (EditText) footerView.findViewById(AppResources.Id.feedbackInput);
        sendButton = (Button) footerView.findViewById(AppResources.Id.feedbackSend);
        sendButton.setOnClickListener(this);
    }

    // Re-inflates the type selector for the current orientation, keeping its state
    private void rebuildLayout() {
        View newView = null;
        if (ActivityRouter.isPortrait()) {
            newView = inflate(getContext(), AppResources.Layout.feedbackTypePortrait, null);
        } else {
            newView = inflate(getContext(), AppResources.Layout.feedbackTypeLandscape, null);
        }

        typeIconFirst = (ImageView) newView.findViewById(AppResources.Id.feedbackTypeIconFirst);
        typeIconFirst.setOnClickListener(this);
        typeIconSecond = (ImageView) newView.findViewById(AppResources.Id.feedbackTypeIconSecond);
        typeIconSecond.setOnClickListener(this);
        typeIconThird = (ImageView) newView.findViewById(AppResources.Id.feedbackTypeIconThird);
        typeIconThird.setOnClickListener(this);

        typeGroup = (RadioGroup) newView.findViewById(AppResources.Id.feedbackTypeGroup);
        // The listener is attached before check is called below, so copying the old selection
        // fires onCheckedChanged and recomputes feedbackType from the new group.
        typeGroup.setOnCheckedChangeListener(this);
        // The old group is looked up before removeAllViews detaches it, so its enabled and checked
        // state can still be copied. If nothing was checked, the id is -1 and check clears the new
        // group.
        RadioGroup oldGroup = (RadioGroup) findViewById(AppResources.Id.feedbackTypeGroup);
        typeGroup.setEnabled(oldGroup.isEnabled());
        typeGroup.check(oldGroup.getCheckedRadioButtonId());

        contentContainer.removeAllViews();
        contentContainer.addView(newView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)
        );
    }

    @Override
    public NdFrameInnerContent selectPage(int direction) {
        // Rebuilding before delegating makes the selector match the current orientation whenever
        // the page is shown again.
        this.rebuildLayout();

        return super.selectPage(direction);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids matching none of the three buttons, such as -1 after the group is cleared, leave
        // feedbackType unchanged.
        if (checkedId == AppResources.Id.feedbackTypeRadioFirst) {
            feedbackType = 0;
        } else if (checkedId == AppResources.Id.feedbackTypeRadioSecond) {
            feedbackType = 1;
        } else if (checkedId == AppResources.Id.feedbackTypeRadioThird) {
            feedbackType = 2;
        }
    }

    @Override
    public void onClick(View view) {
        if (!canSubmit) {
            return;
        }

        // Only the send button validates the text; type icons submit whatever has been typed.
        if (view == sendButton) {
            notifyLoading(true);
        } else if (view == typeIconFirst) {
            // Checking the radio button updates feedbackType through onCheckedChanged before
            // notifyLoading(false) submits. A type can therefore be sent with blank text, and
            // appendMessage then adds no row.
            this.typeGroup.check(AppResources.Id.feedbackTypeRadioFirst);
            notifyLoading(false);
        } else if (view == typeIconSecond) {
            this.typeGroup.check(AppResources.Id.feedbackTypeRadioSecond);
            notifyLoading(false);
        } else if (view == typeIconThird) {
            this.typeGroup.check(AppResources.Id.feedbackTypeRadioThird);
            notifyLoading(false);
        }
    }

    @Override
    protected void updateContent(boolean create, int bottomPosition) {
        if (create) {
            restoreFeedbackId();
            loadPortrait();
            loadHistory();
            setupHistoryAdapter();
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the back key arrives while the input method is active, focus inside the history
        // list, such as the footer's edit box, is cleared before normal dispatch continues.
        if (inputMethodManager.isActive() &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            View historyChiledFocus = historyList.getFocusedChild();
            if (historyChiledFocus != null) {
                historyChiledFocus.clearFocus();
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * With validate true, blank or whitespace-only text is rejected with a toast and nothing is
     * sent. The text is captured before the request, so the same string is appended on success,
     * after which the input is cleared. On failure the typed text stays and an error toast is
     * shown.
     */
    private void notifyLoading(final boolean validate) {
        final String content = inputEdit.getText().toString();
        if (validate && (content == null
                || content.trim().equals("".trim()))) {
            ToastHelper.showToastByResId(
                    getContext(), AppResources.StringIds.feedbackContentEmpty
            );
            return;
        }

        // The loading indicator, the disabled send button and canSubmit false together block a
        // second submission until the callback restores all three.
        this.setLoading(true);
        sendButton.setEnabled(false);
        canSubmit = false;

        NdCallbackListener listener = new NdCallbackListener() {
            public void onResult(int code, String result) {
                canSubmit = true;
                FeedbackSubmitPage.this.setLoading(false);
                sendButton.setEnabled(true);
                if (code == 0) {
                    // applyTypeState runs before appendMessage, so for types 0 and 2 the footer is
                    // already hidden and the dialog shown when the sent row is added.
                    applyTypeState(validate);

                    appendMessage(feedbackType, content);

                    inputEdit.setText(null);
                } else {
                    ToastHelper.showErrorToast(this, getContext(), code);
                }
            }

            @Override
            public void callback(int code, Object result) {
                this.onResult(code, (String) result);
            }
        };
        addListener(listener);
        ServiceClient.getInstance().submitFeedback(
                getContext(),
                feedbackId,
                feedbackType,
                content,
                listener
        );
    }

    /**
     * Adds a user row stamped with the current time; blank content adds nothing. Code 0 makes the
     * adapter show the portrait for it. It also stores the first argument as the page total,
     * creating the page and its item list if the history never loaded.
     */
    private void appendMessage(int total, String content) {
        if (content == null || content.trim().equals("".trim())) {
            return;
        }
        if (feedbackHistory == null) {
            feedbackHistory = new ItemPage();
        }
        if (feedbackHistory.getItems() == null) {
            feedbackHistory.setItems(new ArrayList<ItemInfo>());
        }
        feedbackHistory.setTotal(total);
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.setName(content);
        itemInfo.setCode(0);
        itemInfo.setDescription(DeviceUtil.formatDateTime(System.currentTimeMillis()));
        feedbackHistory.getItems().add(itemInfo);

        // The count must follow the list size, or the new row is not shown.
        historyAdapter.setCount(feedbackHistory.getItems().size());
        historyAdapter.notifyDataSetChanged();
    }

    private void loadPortrait() {
        NdCallbackListener listener = new NdCallbackListener() {
            public void onResult(int code, NdIcon result) {
                // Any result without an image, whatever its code, falls back to the default
                // portrait.
                if (result != null && result.getImg() != null) {
                    portraitDrawable = new BitmapDrawable(result.getImg());
                } else {
                    portraitDrawable = getResources().getDrawable(AppResources.DrawableIds.defaultPortrait);
                }
                // The callback may run before setupHistoryAdapter has created the adapter, hence
                // the null check; rows bound later read portraitDrawable anyway.
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void callback(int code, Object result) {
                this.onResult(code, (NdIcon) result);
            }
        };
        addListener(listener);
        NdCommplatform.getInstance().ndGetPortrait(
                ServiceClient.getInstance().getCurrentUserId(),
                null, getContext(), listener
        );
    }

    /**
     * Fetches the history for feedbackId, which is null when no id was handed over. On success it
     * replaces feedbackHistory, makes the list visible only when it has items, and passes the page
     * total to setViewState. An error code shows a toast and keeps the current history.
     */
    private void loadHistory() {
        this.setLoading(true);
        ServiceClient.getInstance().fetchFeedbackHistory(super.getContext(), this.feedbackId,
                new NdCallbackListener() {
                    public void onResult(int code, ItemPage result) {
                        setLoading(false);
                        if (code == 0) {
                            if (result != null) {
                                feedbackHistory = result;
                                if (feedbackHistory.getItems() != null && feedbackHistory.getItems().size() > 0) {
                                    historyAdapter.setCount(feedbackHistory.getItems().size());
                                    historyAdapter.notifyDataSetChanged();
                                    listContainer.setVisibility(View.VISIBLE);
                                }
                                setViewState(result.getTotal());
                            }
                        } else {
                            ToastHelper.showErrorToast(this, getContext(), code);
                        }
                    }

                    @Override
                    public void callback(int code, Object result) {
                        this.onResult(code, (ItemPage) result);
                    }
                });
    }

    /**
     * State 0 opens the input but hides and disables the type choice. State 1 shows the input and
     * an enabled type choice. State 2 closes the conversation: input and selector are hidden and
     * the list stacks from the top. Any other value, such as 3, leaves the views as they are.
     */
    private void setViewState(int state) {
        switch (state) {
            case 0:
                typeGroup.setEnabled(false);
                footerView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);
                break;
            case 1:
                typeGroup.setEnabled(true);
                footerView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                typeGroup.setEnabled(false);
                footerView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.GONE);
                historyList.setStackFromBottom(false);
                break;
        }
    }

    /**
     * Types 0 and 2 end the conversation after a send: the selector is disabled, the footer
     * hidden, and a dialog is shown whose confirm button clears the router history. Type 1 keeps
     * it open. Only when the selector is visible and the send came from a type icon (click false)
     * does it hide the selector later, refocus the input and show a toast.
     */
    private void applyTypeState(boolean click) {
        switch (feedbackType) {
            case 0:
                typeGroup.setEnabled(false);
                footerView.setVisibility(View.GONE);
                historyList.setStackFromBottom(false);
                showMessageDialog(AppResources.StringIds.feedbackDoneFirstType);
                break;
            case 1:
                if (contentContainer.isShown() && !click) {
                    hideContainerDelayed();
                    inputEdit.requestFocus();
                    ToastHelper.showToastByResId(
                            getContext(), AppResources.StringIds.feedbackDoneSecondType
                    );
                }
                break;
            case 2:
                typeGroup.setEnabled(false);
                footerView.setVisibility(View.GONE);
                historyList.setStackFromBottom(false);
                showMessageDialog(AppResources.StringIds.feedbackDoneThirdType);
                break;
        }
    }

    /**
     * Makes the dialog modal: outside touches do not cancel it, so only the confirm button closes
     * it, and that also clears the router history.
     */
    private void showMessageDialog(int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msgId);
        builder.setPositiveButton(getContext().getString(AppResources.StringIds.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {
                        dialogInterface.cancel();
                        ActivityRouter.clearHistory((ContentParams) null);
                    }
                });

        // The back key must not dismiss the dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:

                        return true;
                }

                return false;
            }
        });

        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides the type selector 5000 ms (five seconds) after the call, posting through a Handler on
     * the calling thread.
     */
    private void hideContainerDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contentContainer.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * getViewType returns each item's code, which chooses between the two row layouts. bindHolder
     * shows the portrait for code 0 and the reply icon for any other code; appendMessage always
     * adds code 0 rows.
     */
    private void setupHistoryAdapter() {
        historyAdapter = new MultiLayoutListAdapter<HistoryHolder>(
                super.getContext(),
                AppResources.Layout.feedbackHistoryItemUser,
                AppResources.Layout.feedbackHistoryItemReply
        ) {
            @Override
            public int getViewType(int position) {
                return ((ItemInfo) feedbackHistory.getItems().get(position)).getCode();
            }

            @Override
            public HistoryHolder createHolder(View src) {
                HistoryHolder tag = new HistoryHolder();
                tag.titleView = (TextView) src.findViewById(AppResources.Id.feedbackHistoryTime);
                tag.iconView = (ImageView) src.findViewById(AppResources.Id.feedbackHistoryIcon);
                // By the ids used here, titleView receives the timestamp from getDescription and
                // timeView receives the message text from getName.
                tag.timeView = (TextView) src.findViewById(AppResources.Id.feedbackHistoryContent);
                return tag;
            }

            @Override
            public void bindHolder(HistoryHolder tag, int position) {
                ItemInfo item = (ItemInfo) feedbackHistory.getItems().get(position);
                tag.titleView.setText(item.getDescription());
                if (item.getCode() == 0) {
                    tag.iconView.setImageDrawable(portraitDrawable);
                } else {
                    tag.iconView.setImageResource(AppResources.DrawableIds.feedbackReplyIcon);
                }
                tag.timeView.setText(item.getName());
            }
        };
        historyList.setAdapter(historyAdapter);
    }

    /**
     * Stores the id under request code 12000 and pops category 5002. A null id pops with null
     * params instead of a params object.
     */
    public static void openFeedback(String id) {
        ContentParams params = new ContentParams(12000);
        if (id == null) {
            params = null;
        } else {
            params.putExtra("FeedbackId", id);
        }

        ActivityRouter.popCategory(5002, params);
    }

    /**
     * Reads the id once and unregisters code 12000, so the handover is consumed. With no stored
     * params, feedbackId keeps its current value.
     */
    private void restoreFeedbackId() {
        ContentParams params = ActivityRouter.getCallback(12000);
        if (params == null) {
            return;
        }

        feedbackId = (String) params.getExtra("FeedbackId");
        ActivityRouter.unregisterCallbackById(12000);
    }

    public class HistoryHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView timeView;
    }
}
