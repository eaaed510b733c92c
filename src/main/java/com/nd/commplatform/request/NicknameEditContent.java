/*
 * Lets the user edit the remark text for one friend and save it through ServiceClient.
 * requestEditNickname stores the friend's uin in ContentParams under id 112 and pops category 204.
 * On the first update, restoreUin reads and unregisters that uin, and loadSavedUin then fills the
 * field with the friend's current remark or opens the keyboard if there is none. The input is
 * single-line, capped at 10 characters, and has its line breaks replaced. The title button sends
 * the trimmed text only when it differs from the last saved value, shows a loading state during
 * the request, and on success records the new value, shows a toast and clears the router history.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.Res.Id;
import com.nd.commplatform.request.Res.Layout;
import com.nd.commplatform.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class NicknameEditContent extends NdFrameInnerContent {

    private EditText editText;

    /**
     * The value last known to be saved. It stays null when no friend is found, which makes any
     * text, even an empty one, count as a change on save.
     */
    private String savedNickname;
    private String uin;

    public NicknameEditContent(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(Layout.remark_edit, null);
    }

    @Override
    protected void bindView(View view) {
        editText = (EditText) findViewById(Id.remark_input);
        editText.setHint(StringIds.remark_hint);

        // Line breaks typed or pasted into the field are swapped for other characters.
        editText.setFilters(new InputFilter[] { new InputFilter() {

            private char[] blockedChars = { '\n', '\r' };
            private char[] replacementChars = { ' ', '\ufeff' };

            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                // Scans only the inserted range; input with no line break falls through to return
                // null, which tells the framework to keep the source unchanged.
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == blockedChars[0] || source.charAt(i) == blockedChars[1]) {
                        // Copies the whole range, then swaps each newline for a space and each
                        // carriage return for U+FEFF; for example, pasting "a\nb" inserts "a b".
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        for (int index = 0; index < v.length; index++) {
                            if (v[index] == blockedChars[0]) {
                                v[index] = replacementChars[0];
                            } else if (v[index] == blockedChars[1]) {
                                v[index] = replacementChars[1];
                            }
                        }

                        String replaced = new String(v);
                        // Spanned input keeps its styling: spans from the original range are
                        // copied onto the replaced text starting at offset 0.
                        if (source instanceof Spanned) {
                            SpannableString spannableString = new SpannableString(replaced);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, spannableString, 0);
                            return spannableString;
                        }

                        return replaced;
                    }
                }

                return null;

            }
        }, new InputFilter.LengthFilter(10) });

        editText.setSingleLine();
    }

    @Override
    protected void updateContent(boolean isFirstInitialization, int currentStatus) {
        if (isFirstInitialization) {
            // restoreUin must run first, because loadSavedUin looks up the friend by the uin it
            // sets.
            restoreUin();
            loadSavedUin();
        }
    }

    private void loadSavedUin() {
        if (null == uin) {
            return;
        }

        FriendSection friendSection = ServiceClient.getInstance().findFriend(uin);
        if (friendSection != null) {
            savedNickname = friendSection.getRemark();
            // A friend without a remark is stored as an empty string, so the save button's
            // unchanged check compares against "".
            savedNickname = null == savedNickname ? "" : savedNickname;
            editText.setText(savedNickname);
        }

        // An empty field, whether from no remark or no matching friend, opens the keyboard so the
        // user can type straight away.
        if (editText.getText().toString().equals("")) {
            showKeyboard();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        editText.requestFocus();
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(StringIds.remark_title);

        hasTitle = true;
        name = getContext().getString(StringIds.save);
        clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                final String newNickname = editText.getText().toString().trim();
                // Trimming first means that adding only leading or trailing spaces to the saved
                // text counts as no change, and no request is sent.
                if (newNickname.equals(savedNickname)) {
                    return;
                }

                NdCallbackListener listener = new NdCallbackListener() {
                    @Override
                    public void callback(int resultCode, Object response) {
                        setLoading(false);

                        if (resultCode == 0) {
                            // Recording the new value makes a second press with the same text a
                            // no-op.
                            savedNickname = newNickname;
                            ToastHelper.showToastByResId(getContext(), StringIds.remark_saved);
                            ActivityRouter.clearHistory(null);
                        } else {
                            ToastHelper.showErrorToast(this, getContext(), resultCode);
                        }
                    }
                };
                // The listener is registered with the content before the request starts; the
                // loading state then lasts until the callback clears it, on success or error.
                addListener(listener);
                setLoading(true);
                ServiceClient.getInstance().updateNickname(uin, newNickname, getContext(), listener);
            }

        };

        allowBack = true;
        scrollable = true;
    }

    public static void requestEditNickname(String uin) {
        ContentParams params = new ContentParams(112);
        params.putExtra("uin", uin);
        ActivityRouter.popCategory(204, params);
    }

    private void restoreUin() {
        // Reads the uin passed by requestEditNickname and unregisters id 112, so the params are
        // consumed once.
        ContentParams params = ActivityRouter.getCallback(112);
        uin = (String) params.getExtra("uin");
        ActivityRouter.unregisterCallbackById(112);
    }

}
