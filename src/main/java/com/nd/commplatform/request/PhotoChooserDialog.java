/*
 * Dialog offering four tappable options from an inflated layout, placed below a 20-pixel spacer
 * row in a vertical container. Every option routes to this dialog's onClick. That method forwards
 * the tapped view to the listener set through setItemClickListener and then cancels the dialog.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

class PhotoChooserDialog extends AlertDialog implements View.OnClickListener {
    private LinearLayout container;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener itemClickListener;

    public PhotoChooserDialog(final Context context) {
        super(context);
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout linearLayout = new LinearLayout(this.context);
        this.container.addView(linearLayout, new LinearLayout.LayoutParams(-1, 20));
        final LinearLayout linearLayout2 = (LinearLayout)this.inflater.inflate(AppResources.Layout.photoChooser, null);
        linearLayout2.findViewById(AppResources.Id.photoChooserFirst).setOnClickListener(this);
        linearLayout2.findViewById(AppResources.Id.photoChooserSecond).setOnClickListener(this);
        linearLayout2.findViewById(AppResources.Id.photoChooserThird).setOnClickListener(this);
        final View button = linearLayout2.findViewById(AppResources.Id.photoChooserExtra);
        // The extra option is forced visible here regardless of what the layout declares, so all
        // four options are shown.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Gravity 1 is CENTER_HORIZONTAL, which centres the options block in the container.
        layoutParams.gravity = 1;
        this.container.addView(linearLayout2, layoutParams);
        this.setView(this.container);
    }

    public void onClick(final View view) {
        // With no listener set, a tap still closes the dialog.
        if (null != this.itemClickListener) {
            this.itemClickListener.onClick(view);
        }
        this.cancel();
    }

    public void setItemClickListener(final View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
