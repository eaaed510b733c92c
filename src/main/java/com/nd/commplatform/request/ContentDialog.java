/*
 * Dialog that ignores touches outside its window and remembers the view passed to
 * setContentView(View), so callers can fetch that view later.
 */
package com.nd.commplatform.request;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ContentDialog extends Dialog {
    
    private View contentView;

    public ContentDialog(Context context){
        super(context, ResourceIds.StyleIds.dialogTheme);
        setCanceledOnTouchOutside(false);
    }
    
    public ContentDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(false);
    }
    
    @Override
    public void setContentView(View view) {
        // Only this overload records the view; content set by layout ID leaves the field
        // unchanged.
        contentView = view;
        super.setContentView(view);
    }
    
    public View getContentView() {
        return contentView;
    }
}
