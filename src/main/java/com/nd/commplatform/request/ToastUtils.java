/*
 * Shows toasts in one of three positions: plain text with a custom background, text with an image
 * placed before it, or a card with an icon, title and summary inflated from a layout. Overloads
 * that take string resource IDs resolve them through the context and delegate to the String
 * versions; the short overloads default to a short toast in the middle.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Toast位置的枚举类
     */
    public enum ToastPosition {
        /**
         * Position names; fromName must receive one of these exact lowercase names.
         */
        top, middle, bottom;

        // 获取所有Toast位置
        public static ToastPosition[] getAllValues() {
            // values() already returns a new array and the clone makes another copy, so callers
            // can change the result freely.
            return (ToastPosition[]) values().clone();
        }

        // 根据字符串，返回对应位置
        public static ToastPosition fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(ToastPosition.class, name);
        }
    }

    /**
     * 在Toast部位显示一条文字消息
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), false, ToastPosition.middle);
    }

    /**
     * 在Toast部位显示一条文字消息
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, false, ToastPosition.middle);
    }

    /**
     * 在Toast部位显示一条文字消息
     */
    public static void showToast(Context context, int resId, boolean islong, ToastPosition position) {
        showToast(context, context.getString(resId), islong, position);
    }

    /**
     * 在Toast部位显示一条文字消息
     */
    public static void showToast(Context context, String message, boolean islong, ToastPosition position) {
        int duration = islong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        // Top uses a 10 px offset from the top edge and middle centres the toast with no offset;
        // any other value, including null, falls through to bottom with a y offset of -10.
        if (ToastPosition.top.equals(position)) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
        } else if (ToastPosition.middle.equals(position)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -10);
        }

        // The background is replaced on the system toast view when there is one (a text toast has
        // none from target SDK 30), and the inner text is centered only when it is a LinearLayout.
        if (toast.getView() != null) {
            toast.getView().setBackgroundResource(ResourceIds.DrawableIds.toastBackground);
        }
        if (toast.getView() instanceof LinearLayout) {
            ((LinearLayout) toast.getView()).setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * 在Toast部位显示一张图片
     */
    public static void showImageToast(Context context, int resId, Bitmap bitmap, boolean islong, ToastPosition position) {
        // The resource ID is resolved to text through the context before delegating.
        showImageToast(context, context.getString(resId), bitmap, islong, position);
    }

    /**
     * 在Toast部位显示一张图片
     */
    public static void showImageToast(Context context, String message, Bitmap bitmap, boolean islong, ToastPosition position) {
        int duration = islong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, duration);
        // The image is added only when the system toast view is a LinearLayout (a text toast has
        // none from target SDK 30). The image goes in at index 0, so it sits before the message text.
        if (toast.getView() instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) toast.getView();
            ImageView resultIv = new ImageView(context);
            resultIv.setImageBitmap(bitmap);
            layout.addView(resultIv, 0);
        }

        // Position is applied after the image is added, using the same mapping as showToast, so
        // null here also means bottom.
        if (ToastPosition.top.equals(position)) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
        } else if (ToastPosition.middle.equals(position)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -10);
        }
        toast.show();
    }

    /**
     * 显示带图标、标题和摘要的卡片Toast
     */
    public static void showCardToast(Context context, int titlesrc, int summarysrc, Bitmap bitmap, boolean islong, ToastPosition position) {
        // Both resource IDs are resolved through the context before delegating.
        showCardToast(context, context.getString(titlesrc), context.getString(summarysrc), bitmap, islong, position);
    }

    /**
     * 显示带图标、标题和摘要的卡片Toast
     */
    public static void showCardToast(Context context, String title, String summary, Bitmap bitmap, boolean islong, ToastPosition position) {
        int duration = islong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        // The card is inflated without a parent, so the toast itself becomes the container of the
        // card view.
        View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.cardToast, null);
        ImageView resultIv = (ImageView) view.findViewById(ResourceIds.Id.cardToastIcon);
        // A null bitmap leaves the icon empty.
        resultIv.setImageBitmap(bitmap);
        TextView titleTv = (TextView) view.findViewById(ResourceIds.Id.cardToastTitle);
        titleTv.setText(title);
        TextView sumTv = (TextView) view.findViewById(ResourceIds.Id.cardToastSummary);
        sumTv.setText(summary);

        // A bare Toast is created and given the card view instead of using makeText, so the card
        // replaces the system view entirely.
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        if (ToastPosition.top.equals(position)) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
        } else if (ToastPosition.middle.equals(position)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -10);
        }
        toast.show();
    }
}
