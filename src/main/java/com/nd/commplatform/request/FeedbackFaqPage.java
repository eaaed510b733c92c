/*
 * Shows one FAQ entry that is handed over through ActivityRouter. openFaqItem stores the item
 * under request code 12002 and pops category 5006. When the page is created, loadFaqItem reads the
 * item back and unregisters the callback, and updateContent fills the title and content views from
 * it.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.widget.NdFrameInnerContent;

public class FeedbackFaqPage extends NdFrameInnerContent {
    private AppSummary faqItem;

    public FeedbackFaqPage(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(AppResources.Layout.feedbackFaqDetail, null, false);
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(AppResources.StringIds.feedbackFaqTitle);
        hasTitle = false;
        name = null;
        allowBack = false;
        scrollable = true;
    }

    @Override
    protected void bindView(View view) {
    }

    @Override
    protected void updateContent(boolean create, int bottomPosition) {
        if (create) {
            loadFaqItem();
            // With no stored params, for example after openFaqItem(null), faqItem stays null and
            // both text views keep their layout contents.
            if (faqItem == null) {
                return;
            }

            TextView textView = (TextView) findViewById(AppResources.Id.faqTitle);
            // The title view shows getAppName() and the content view below shows getAppId().
            textView.setText(faqItem.getAppName());
            textView = (TextView) findViewById(AppResources.Id.faqContent);
            textView.setText(faqItem.getAppId());
        }
    }

    /**
     * A null item pops category 5006 with null params instead of a params object, so no item is
     * handed over.
     */
    public static void openFaqItem(AppSummary faqItem) {
        ContentParams params = new ContentParams(12002);
        if (faqItem == null) {
            params = null;
        } else {
            params.putExtra("FeedbackFAQItem", faqItem);
        }

        ActivityRouter.popCategory(5006, params);
    }

    private void loadFaqItem() {
        ContentParams params = ActivityRouter.getCallback(12002);
        if (params == null) {
            return;
        }

        faqItem = (AppSummary) params.getExtra("FeedbackFAQItem");
        // Unregistering right after reading makes the handover one-shot: a later create with no
        // new openFaqItem finds no params and returns early.
        ActivityRouter.unregisterCallbackById(12002);
    }
}
