/*
 * Builds a share screen where the user writes a message, can attach one photo from the gallery or
 * camera, and picks which linked third-party accounts to post it to. Callers use the static send
 * methods, which store arguments under key 113 and route to the view. setupView reads those
 * arguments back and installs the send handler. On first display, updateContent fills the text and
 * starts a chain: account types load, then platforms load, then the account lists are built. The
 * selectedTypes list is shared by the checkboxes, the send handler and refreshSelectionState,
 * which shows or hides the send button title. On later displays, the lists are rebuilt only when
 * the number of validated accounts has changed.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.entry.ResPageInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 发表  分享

public class SharePublishView extends NdFrameInnerContent {
    
    // 消息内容
    private EditText contentInput;
    
    // 分享内容
    private String shareTitle;
    /**
     * Taken from the input only when send is tapped; nothing else writes it.
     */
    private String contentText;
    /**
     * Stays 0 when the arguments carry no "infoType" entry; loadShareInfo passes it with infoId to
     * the share-info request.
     */
    private int infoType;
    private String infoId;
    /**
     * When set, loadShareInfo uses it as the starting text and makes no server request.
     */
    private String sharedExtras;
    
    /**
     * Text supplied by sendPhotoShare; it is shown only when hasPhotoFlag is set.
     */
    private String sharedText;
    /**
     * Photo bytes sent with the share, where null means no photo. They start as the caller's
     * bytes, are replaced by PNG data after a pick or capture, and are cleared by delete.
     */
    private byte[] photoData;
    /**
     * Set only when the "flag" argument is exactly "1", which sendPhotoShare supplies.
     */
    private boolean hasPhotoFlag;
    
    // 照相机点击
    protected PhotoClickListener clickListener3;
    // 相册选择
    private static final int REQUEST_PICK_IMAGE = 3;
    // 拍照
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    /**
     * The last picture shown. It is kept so that a later result without a bitmap still re-encodes
     * this one into photoData.
     */
    private Bitmap photoBitmap;
    private View photoContainer;
    private TextView photoPlaceholder;
    protected ImageView photoImage;
    private TextView photoLabel;
    
    // 第三方账户类型列表
    private List<NdThirdPartyPlatform> platforms;
    /**
     * Null until the account-type request returns. Until then, refreshes after the first display
     * do nothing.
     */
    private List<NdThirdAccountTypeInfo> accountTypes;
    // 发表账户列表
    private List<Integer> selectedTypes = new ArrayList<Integer>();
    // 验证账户数量
    private int validatedCount = 0;
    /**
     * Validated account types already seen. updateContent checks it so that each newly validated
     * type is added to selectedTypes once.
     */
    private List<Integer> boundTypes = new ArrayList<Integer>();
    // 已绑第三方homepage
    private LinearLayout boundContainer;
    // 可绑第三方homepage
    private LinearLayout unboundContainer;
    /**
     * Holds unboundContainer; the two are shown and hidden together.
     */
    private ViewGroup unboundSection;
    // 所有可绑的第三方
    private LinearLayout platformContainer;
    /**
     * Holds platformContainer; refreshAccountViews hides it when no platform is left without an
     * account.
     */
    private ViewGroup platformSection;
    
    /**
     * Upper limit on the encoded photo size, checked just before sending: 1024000 bytes.
     */
    private int maxPhotoBytes = 1024000;

    public SharePublishView(Context context) {
        super(context);
    }
    //contentView
    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated without a parent; the controls are looked up afterwards in bindView.
        return inflater.inflate(Res.Layout.share_publish, null);
    }
    //初始化控件
    @Override
    protected void bindView(View contentView) {
        // 消息内容
        contentInput = (EditText) findViewById(Res.Id.share_content);
        contentInput.setHint(Res.StringIds.share_content_hint);
        
        // 【以下为相册上传】
        
        // 照相机点击
        this.clickListener3 = new PhotoClickListener();
        
        // Tapping the photo area opens the chooser. The same listener also handles the chooser's
        // items and the delete control, told apart by view id.
        photoContainer = contentView.findViewById(Res.Id.photo_container);
        photoContainer.setOnClickListener(clickListener3);
        photoPlaceholder = (TextView) contentView.findViewById(Res.Id.photo_placeholder);
        photoImage = (ImageView) contentView.findViewById(Res.Id.photo_image);
        photoLabel = (TextView) contentView.findViewById(Res.Id.photo_label);
        // The label stays hidden until a picture is shown.
        photoLabel.setVisibility(View.GONE);
        
        // Hides every account section until data arrives.
        bindViews();
    }
    
    // 选择菜单
    private void showPhotoChooser() {
        // 自定义dialog-actionsheet显示样式
        PhotoChooserDialog dialog = new PhotoChooserDialog(getContext());
        
        // 监听事件
        dialog.setItemClickListener(clickListener3);
        
        // Taps on dialog items come back to clickListener3.onClick, which acts on the item's id.
        dialog.show();
    }
    //从相册获取图片
    private void launchGalleryPicker() {
        // Asks for a 1:1 crop of 120x120 with return-data, so the result may carry a small bitmap
        // in the "data" extra. onActivityResult falls back to the result Uri when it does not. The
        // context must be an Activity for the cast below; otherwise it throws ClassCastException.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("return-data", true);
        
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }
    //拍照
    private void launchCamera() {
        Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The crop extra is added only when the SDK version is 5 or lower; the other extras are
        // always added.
        int sdkVersion = DeviceUtil.getSdkVersion();
        if (sdkVersion <= 5)
            localIntent.putExtra("crop", "true");
        
        localIntent.putExtra("noFaceDetection", true);
        localIntent.putExtra("scale", true);
        localIntent.putExtra("scaleUpIfNeeded", true);
        localIntent.putExtra("aspectX", 1);
        localIntent.putExtra("aspectY", 1);
        localIntent.putExtra("outputX", 120);
        localIntent.putExtra("outputY", 120);
        localIntent.putExtra("return-data", true);
        // Request code 1 marks a capture, but onActivityResult handles codes 1 and 3 the same way.
        int v = REQUEST_CAPTURE_IMAGE;
        
        ((Activity) getContext()).startActivityForResult(localIntent, v);
    }
    
    class PhotoClickListener implements OnClickListener {
        private PhotoClickListener() {}

        public void onClick(View v) {
            // There is no else here: after opening the chooser, the id checks below still run.
            // They handle taps coming from the dialog's items and from delete.
            if (v == photoContainer) {
                showPhotoChooser();
            }
            int id = v.getId();
            if (id == Res.Id.choose_album) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        launchGalleryPicker();
                    }
                };
                
                // The picker starts 50 ms later, posted on this view's queue, rather than from
                // inside the click callback.
                postDelayed(runnable, 50);
            } else if (id == Res.Id.choose_camera) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        launchCamera();
                    }
                };
                
                postDelayed(runnable, 50);
            } else if (id == Res.Id.photo_delete) {
                // Hides the whole photo area and drops both the bitmap and its bytes, so a later
                // send goes without a photo.
                photoContainer.setVisibility(View.GONE);
                photoBitmap = null;
                
                photoData = null;
            }
        }
    }
    //获得相册返回数据  或者  获得拍照返回数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result, or one with no intent, leaves the current photo as it was.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return ;
        }
        if (null == data) {
            return ;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
            case REQUEST_PICK_IMAGE:
                Bitmap bitmap = null;
                Bundle extras = data.getExtras();
                // Some pickers return extras without a "data" bitmap. Then the Uri fallback is
                // tried.
                if (extras != null) {
                    // The "data" extra holds the bitmap returned when the picker honoured
                    // return-data.
                    bitmap = (Bitmap)extras.getParcelable("data");
                }
                if (bitmap == null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            InputStream in = getContext().getContentResolver().openInputStream(uri);
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                // The stream is closed in finally, even if decoding throws.
                                if (in != null) in.close();
                            }
                        } catch (IOException e) {
                            // A read failure is treated the same as no picture.
                            bitmap = null;
                        }
                    }
                }
                // Only a newly decoded bitmap changes the preview; a null result keeps the
                // previous preview.
                if (null != bitmap) {
                    photoImage.setImageBitmap(bitmap);
                    photoContainer.setBackgroundDrawable(null);
                    photoPlaceholder.setVisibility(View.GONE);
                    photoImage.setVisibility(View.VISIBLE);
                    photoLabel.setVisibility(View.VISIBLE);
                    photoBitmap = bitmap;
                }
                // 没有可用的图片时不生成照片数据
                if (photoBitmap == null) {
                    // When the result had no bitmap but an earlier picture exists, the code below
                    // re-encodes the earlier one.
                    break;
                }
                // 从拍照返回结果 展示 待发布
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. The resulting byte
                // length is what the send handler compares with maxPhotoBytes.
                photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                                    bos);
                // 照片数据
                photoData = bos.toByteArray();
                break;
        }
    }
    
    // 页面显示时调用
    @Override
    protected void updateContent(boolean initialized, int version) {
        // On the first call (initialized true), this fills the text and starts loading accounts.
        // On later calls it only checks whether validated accounts changed.
        if (initialized) {
            // Photo entry: the text and bytes came from sendPhotoShare, and no share info is
            // fetched.
            if (hasPhotoFlag) {
                // 图片发布
                contentInput.setText(sharedText == null?"":sharedText);
                // 照片 与照片 待上传
                if(photoData != null){
                    // The passed bytes are decoded into photoBitmap, so the preview shows them and
                    // a later empty pick result re-encodes them.
                    photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                    photoImage.setImageBitmap(photoBitmap);
                    // 待发布图片设置可见
                    photoContainer.setBackgroundDrawable(null);
                    photoPlaceholder.setVisibility(View.GONE);
                    photoImage.setVisibility(View.VISIBLE);
                    photoLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // 加载分享内容
                loadShareInfo();
            }
            
            
            // 帐号列表
            loadAccountTypes();
        }
        else {
            // For example, with 2 validated accounts before and 3 after returning from a binding
            // page, count 3 differs from 2. The new type is added to boundTypes and selectedTypes,
            // and the lists are rebuilt. A change that leaves the count equal triggers no rebuild.
            if (accountTypes != null) {
                // 当前验证账户数量
                int count = countValidatedTypes();
                if (validatedCount != count) {
                    validatedCount = count;
                    
                    // 当前若已验证，则自动选中，并重新布局
                    for (NdThirdAccountTypeInfo item : accountTypes) {
                        if (item.isValidated()) {
                            Integer accountType = item.getAccountType();
                            // Types already in boundTypes are skipped, so a type is auto-selected
                            // at most once here.
                            if (!boundTypes.contains(accountType)) {
                                boundTypes.add(accountType);
                                
                                selectedTypes.add(accountType);
                            }
                        }
                    }
                    
                    refreshAccountViews();
                }
            }
        }
    }
    //标题栏设置
    @Override
    protected void setupView() {
        // Must run before the title fields below, because secondaryTitle reads shareTitle.
        readSharedArgs();
        
        this.refreshPending = true;
        this.focused        = true;
        this.secondaryTitle = shareTitle;
        // hasTitle starts false; refreshSelectionState sets it true once any account is selected.
        this.hasTitle       = false;
        this.name           = getContext().getString(Res.StringIds.share_send);
        this.clickListener  = new OnClickListener() {
            public void onClick(View v) {
                // Checks run in this order: empty text, length, selection; then the button is
                // disabled, loading shown, the photo size checked and the request sent.
                contentText = contentInput.getText().toString();
                
                // Text made only of whitespace counts as empty.
                if (null == contentText || contentText.trim().equals("".trim())) {
                    ToastHelper.showToastByResId(
                            getContext(), 
                            Res.StringIds.share_content_empty
                    );
                    return ;
                }
                
                // 计算超出140字的字数
                int countChinese = countWeightedLength(contentText);
                if(countChinese>0){
                    // 超出140字
                    ToastHelper.showToast(
                            getContext(), 
                            getResources().getString(Res.StringIds.share_too_long, countChinese)
                    );
                    return;
                }
                // With no selected account, this returns without any message.
                if (selectedTypes.size() <= 0) {
                    return ;
                }
                // Stays disabled until the callback runs or the photo-size check below rejects the
                // send.
                v.setEnabled(false);
                setLoading(true);
                // On success, it shows the photo preview again when a photo exists and then runs
                // showBindConfirmation. On failure, it shows an error toast. Either way it
                // re-enables the button.
                final NdCallbackListener callback = new NdCallbackListener() {
                    public void callback(int event, Object data) {
                        setLoading(false);
                        // 成功
                        if (event == 0) {
                            if(photoData != null){
                                photoContainer.setBackgroundDrawable(null);
                                photoPlaceholder.setVisibility(View.GONE);
                                photoImage.setVisibility(View.VISIBLE);
                                photoLabel.setVisibility(View.VISIBLE);
                            }
                            
                            showBindConfirmation();
                        }
                        // 失败
                        else {
                            ToastHelper.showErrorToast(this, getContext(), event);
                        }
                        
                        v.setEnabled(true);
                    }
                };
                addListener(callback);
                
                // This check comes after loading was turned on, so the rejection branch turns
                // loading off and re-enables the button itself.
                if(photoData != null && photoData.length > maxPhotoBytes){
                    ToastHelper.showToastByResId(
                            getContext(), 
                            Res.StringIds.share_photo_too_large
                    );
                    setLoading(false);
                    v.setEnabled(true);
                    return;
                }
                // 用户 点击 发表
                StringBuilder builder = new StringBuilder();
                // Joins the selected types with commas, for example [1, 4] becomes "1,4".
                for(int i = 0;i<selectedTypes.size();i++){
                    if(i>0){
                        builder.append(","+selectedTypes.get(i).toString());
                    }else{
                        builder.append(selectedTypes.get(i).toString());
                    }
                }
                
                // photoData may be null here, which sends only text.
                ServiceClient.getInstance().shareContent(
                        contentText, 
                        builder.toString(), 
                        photoData, 
                        getContext(), 
                        callback
                 );
            }
        };
        // 可返回
        this.allowBack = true;
        
        // The send handler above is installed in clickListener, and back navigation and scrolling
        // are enabled.
        this.scrollable = true;
    }
    //统计长度
    private static int countWeightedLength(String text) {
        // URL正则式
        Pattern patternUrl = Pattern.compile("http://([0-9a-zA-Z-]+\\.)+[!-~]*");
        Matcher matcherUrl = patternUrl.matcher(text);
        // 一共有多少个字符
        int lenText = text.length();
        // curPos moves through the text: each pass counts plain characters up to the next URL,
        // then jumps past that URL.
        int curPos = 0;
        int ascCount = 0;
        int cjkCount = 0;
        while (curPos < lenText) {
            int start;
            int end;
            // Each find continues after the previous match, so URLs are consumed in order.
            if (matcherUrl.find()) {
                start = matcherUrl.start();
                // end holds the match length, so start + end is the index just after the URL.
                end = matcherUrl.group().length();
                
                // 一个http链接地址算10个字
                cjkCount += 10;
            } else {
                // With no URL left, the rest of the text is counted and curPos reaches lenText,
                // which ends the loop.
                start = lenText;
                end = 0;
            }
            // 支持中英文
            for (int i = curPos; i < start; i++) {
                char ch = text.charAt(i);
                // Characters up to 127 count half a unit; all others count one.
                if (ch >= 0 && ch <= 127) {
                    // 英文算半个字
                    ascCount += 1;
                } else {
                    // 中文算一个字
                    cjkCount += 1;
                }
            }
            // 调整位置
            curPos = start + end;
        }
        //取整后减去140字上限
        return Math.round(cjkCount + ascCount / 2f) - 140;
    }
    //加载分享内容
    private void loadShareInfo() {
        
        // Extras given by the caller take precedence over the server text.
        if (null != sharedExtras) {
            contentInput.setText(sharedExtras);
            return ;
        }
        
        // On success, the input gets the app info text directly followed by the app URL; on
        // failure, only the loading state is cleared.
        NdCallbackListener callback = new NdCallbackListener() {
            public void onInfoResult(int event, ResPageInfo recResInfo2) {
                setLoading(false);
                // 获取信息成功
                if (event == 0) {
                    contentInput.setText(recResInfo2.getAppInfo() + recResInfo2.getAppUrl());
                }
            }
            @Override
            public void callback(int event, Object recResInfo) {
                onInfoResult(event, (ResPageInfo) recResInfo);
            }
        };
        addListener(callback);
        
        // Loading stays on until the share-info callback runs.
        setLoading(true);
        ServiceClient.getInstance().getShareInfo(infoType, infoId, getContext(), callback);
    }
    
    /**
     * Stores the arguments under key 113, which readSharedArgs reads back, and opens category 118.
     * infoType travels as a string and is parsed back to an int.
     */
    public static void sendInfoShare(String shareTitle, int infoType, String infoId) {
        ContentParams activityData = new ContentParams(113);
        activityData.putExtra("title", shareTitle);
        activityData.putExtra("infoType", String.valueOf(infoType));
        activityData.putExtra("infoId", infoId);
        ActivityRouter.popCategory(118, activityData);
    }
    
    /**
     * Same as sendInfoShare, except that "extras" is stored only when non-null; loadShareInfo then
     * uses it as the text.
     */
    public static void sendInfoShareWithExtras(String shareTitle, int infoType, String infoId, String extras) {
        ContentParams activityData = new ContentParams(113);
        activityData.putExtra("title", shareTitle);
        activityData.putExtra("infoType", String.valueOf(infoType));
        activityData.putExtra("infoId", infoId);
        if(extras != null) activityData.putExtra("extras", extras);
        ActivityRouter.popCategory(118, activityData);
    }
    
    //拍照上传 照片 与 文本
    public static void sendPhotoShare(String contentText,byte[] photoData,Context context) {
        // Sets flag "1" so updateContent takes the photo branch, and passes the text and bytes
        // under the keys readSharedArgs reads.
        String title = context.getString(Res.StringIds.share_photo_title);
        ContentParams activityData = new ContentParams(113);
        
        activityData.putExtra("title", title);
        activityData.putExtra("strContent", contentText);
        activityData.putExtra("flag", "1");
        activityData.putExtra("photoData", photoData);
        
        
        ActivityRouter.startViewWithCallback(context, -1, 118,
                activityData);
    }
    // 读取传入的分享参数
    private void readSharedArgs() {
        // When no params are stored under 113, every field keeps its default.
        ContentParams activityData =
            ActivityRouter.getCallback(113);
        if (null != activityData) {
            shareTitle = (String)activityData.getExtra("title");
            String infoTypeStr = (String)activityData.getExtra("infoType");
            if (null != infoTypeStr) {
                // parseInt throws NumberFormatException on non-numeric text; the static send
                // methods always store String.valueOf of an int.
                infoType = Integer.parseInt(infoTypeStr);
            }
            
            infoId = (String)activityData.getExtra("infoId");
            sharedExtras = (String)activityData.getExtra("extras");
            sharedText = (String)activityData.getExtra("strContent");
            photoData = (byte[]) activityData.getExtra("photoData");
            String flag = (String)activityData.getExtra("flag");
            if(flag != null && flag.equals("1")){
                hasPhotoFlag = true;
            }
        }
        
        // The entry under 113 is released after each read, whether or not one was found.
        ActivityRouter.unregisterCallbackById(113);
    }
    
    // 加载已验证账号列表
    private void loadAccountTypes() {

        // On success, a null list becomes empty. It then records the bound types and the baseline
        // validated count, and loads platforms. On failure, both lists become empty and the count
        // becomes 0; platforms are not loaded, so the lists are not built.
        NdCallbackListener callback = 
            new NdCallbackListener() {
                    //加载第三方账号列表
                    public void onAccountTypesResult(
                            int retCode,
                            List<NdThirdAccountTypeInfo> list) {
                        
                        setLoading(false);
                        if (0 == retCode) {
                            if (null == list) {
                                accountTypes = new Vector<NdThirdAccountTypeInfo>();
                            } else {
                                accountTypes = list;
                            }
                            collectBoundTypes();
                            
                            // 验证个数，作为仅当验证数更新时的检测依据
                            validatedCount = countValidatedTypes();
                            
                            //加载所有可绑的第三方
                            loadPlatforms();

                        } else {
                            
                            accountTypes = new Vector<NdThirdAccountTypeInfo>();
                            platforms = new Vector<NdThirdPartyPlatform>();
                            validatedCount = 0;
                            
                            ToastHelper.showErrorToast(this, getContext(), retCode);
                        }
                        return ;
                    }
                @Override
                public void callback(int state, Object obj) {
                    onAccountTypesResult(state, (List<NdThirdAccountTypeInfo>)obj);
                }
            }
        ;

        setLoading(true);
        addListener(callback);
        // Loading is set and the listener added before the request is made.
        ServiceClient.getInstance().getThirdAccountTypes(getContext(), callback);
        
    }
    
    // 计算从服务器获得的列表中的已验证账户
    private int countValidatedTypes() {
        // Requires accountTypes to be non-null; callers run it only after the list is set.
        int retVal = 0;
        
        for (NdThirdAccountTypeInfo item : accountTypes) {
            if (item.isValidated()) {
                retVal++;
            }
        }
        
        return retVal;
    }
    
    // 保存已验证账户项目
    private void collectBoundTypes() {
        //即 后台返回   当前用户 所有  已关联平台
        for (NdThirdAccountTypeInfo item : accountTypes) {
            // Appends without clearing, so it relies on being called once per load.
            if (item.isValidated()) {
                boundTypes.add(item.getAccountType());
            }
        }
    }
    
    // 加载平台列表
    private void loadPlatforms() {
        
        // On success, a null list becomes empty; validated accounts become the default selection
        // and the lists are built. On failure, platforms become empty, an error toast is shown,
        // and nothing is rebuilt.
        NdCallbackListener callback = 
            new NdCallbackListener() {
                    //加载平台列表--返回
                    public void onPlatformsResult(
                            int retCode,
                            List<NdThirdPartyPlatform> list) {
                        
                        setLoading(false);
                        if (0 == retCode) {
                            if (null == list) {

                                platforms = new Vector<NdThirdPartyPlatform>();
                                
                            } else {
                                platforms = list;
                            }
                            //收集选中的分享平台
                            collectSelectedTypes();
                            
                            //改变第三方平台列表
                            refreshAccountViews();
                            
                        } else {
                            
                            platforms = new Vector<NdThirdPartyPlatform>();
                            ToastHelper.showErrorToast(this, getContext(), retCode);
                        }

                        return ;
                    }
                @Override
                public void callback(int state, Object obj) {
                    onPlatformsResult(state, (List<NdThirdPartyPlatform>)obj);
                }
            }
        ;
        
        setLoading(true);
        addListener(callback);
        ServiceClient.getInstance().getThirdPlatforms(getContext(), callback);
        
    }
    
    // 将默认验证的账户，加入默认选择项目中
    private void collectSelectedTypes() {
        // Every validated account starts selected; this is the selection the checkboxes show
        // first.
        for (NdThirdAccountTypeInfo item : accountTypes) {
            if (item.isValidated()) {
                selectedTypes.add(item.getAccountType());
            }
        }
    }
    
    // 构建用于发表消息的帐户列表
    private void bindViews() {
        boundContainer = (LinearLayout) findViewById(Res.Id.bound_container);
        boundContainer.setVisibility(View.GONE);
        
        platformSection = (ViewGroup) findViewById(Res.Id.platform_section);
        // platformContainer itself stays visible, but its section is hidden until
        // refreshAccountViews decides.
        platformSection.setVisibility(View.GONE);
        
        platformContainer = (LinearLayout) findViewById(Res.Id.platform_container);
        
        unboundSection = (ViewGroup) findViewById(Res.Id.unbound_section);
        unboundSection.setVisibility(View.GONE);
        unboundContainer = (LinearLayout) findViewById(Res.Id.unbound_container);
        
        
    }
    
    /**
     * 重新构建列表，用于进行编辑动作之后
     */
    //改变第三方列表布局
    private void refreshAccountViews() {
        //已绑定账号数目
        int bound = accountTypes.size();
        
        //平台全部列表
        // - 已绑定列表
        int unbound = platforms.size() - bound;
        // Example: 5 platforms and 2 accounts give 3; 1 platform and 3 accounts give -2, clamped
        // to 0, which hides the platform section.
        if (unbound < 0) unbound = 0;
        //已绑
        if (bound > 0) {
            // The loop below makes validated count the entries whose isValidated is false.
            // Subtracting it leaves localBound as the number of validated accounts.
            int localBound = bound;
            int validated = 0;
            
            //统计绑定信息列表中未验证的数目
            for (NdThirdAccountTypeInfo item : accountTypes) {
                if (!item.isValidated()) {
                    validated++;
                }
            }
            //剩余已验证的数量
            localBound -= validated;
            
            if (localBound > 0) {
                boundContainer.setVisibility(View.VISIBLE);
                boundContainer.removeAllViews();
                
                //添加已验证的第三方平台
                int index = 0;
                for (int i = 0; i < accountTypes.size(); i++) {
                    NdThirdAccountTypeInfo item = accountTypes.get(i);
                    if (item.isValidated()) {
                        // Dividers go only between rows, never before the first one.
                        if (index >= 1) {
                            boundContainer.addView(createDivider());
                        }
                        
                        // Validated accounts get a row with a checkbox.
                        boundContainer.addView(createBoundAccountView(item));
                        
                        index++;
                    }
                }
            } else {
                boundContainer.setVisibility(View.GONE);
            }
            
            //适用统计未验证的
            if (validated > 0) {
                unboundSection.setVisibility(View.VISIBLE);
                unboundContainer.removeAllViews();
                int index = 0;
                for (int i = 0; i < accountTypes.size(); i++) {
                    NdThirdAccountTypeInfo item = accountTypes.get(i);
                    //分离出所有未验证
                    if (!item.isValidated()) {
                        //非第一项前加分割线
                        if (index >= 1) {
                            unboundContainer.addView(createDivider());
                        }
                        
                        // An unvalidated account gets a bind row only when a platform of the same
                        // type exists; index advances only when a row is added.
                        View unboundHomepage = createPlatformViewForType(item);
                        if (null != unboundHomepage) {
                            unboundContainer.addView(unboundHomepage);
                            index++;
                        }
                    }
                }
            } else {
                unboundSection.setVisibility(View.GONE);
            }
        } else {
            boundContainer.setVisibility(View.GONE);
            unboundSection.setVisibility(View.GONE);
        }
        
        // - 未绑定列表
        if (unbound > 0) {
            // Lists platforms for which no account entry has a matching type.
            platformSection.setVisibility(View.VISIBLE);
            platformContainer.removeAllViews();
            
            int index = 0;
            for (int i = 0; i < platforms.size(); i++) {
                //当前循环的平台
                NdThirdPartyPlatform item = platforms.get(i);
                
                boolean found = false;
                for (int j = 0; j < accountTypes.size(); j++) {
                    NdThirdAccountTypeInfo account = accountTypes.get(j);
                    // Types are compared as strings, so platform type "2" matches account type 2.
                    if (item.getType().equals(String.valueOf(account.getAccountType()))) {
                        found = true;
                        
                        break;
                    }
                }
                if (!found) {
                    if (index >= 1) {
                        platformContainer.addView(createDivider());
                    }
                    
                    platformContainer.addView(createUnboundPlatformView(item));
                    index++;
                }
            }
        } else {
            platformSection.setVisibility(View.GONE);
        }
        
        // The selection may have changed, so the send title state is refreshed after each rebuild.
        refreshSelectionState();
    }
    
    private void refreshSelectionState() {
        // notifyFinished is called only when hasTitle actually flips between false and true.
        if (selectedTypes.size() > 0) {
            if (!hasTitle) {
                hasTitle = true;
                notifyFinished();
            }
        } else {
            if (hasTitle) {
                hasTitle = false;
                notifyFinished();
            }
        }
    }

    /**
     * Converts dp to pixels using the display density, truncated by the int cast; for example, 45
     * dp at density 2.0 gives 90 px. Without a context it uses the system resources.
     */
    private int dpToPx(int dip) {
        Context context = getContext();
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        float dipValue = (float) dip;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Returns the row for the first platform whose type matches the account type, or null when
     * none matches.
     */
    private View createPlatformViewForType(NdThirdAccountTypeInfo info) {
        NdThirdPartyPlatform targetPlatform = null;
        
        for (NdThirdPartyPlatform item : platforms) {
            if (item.getType().equals(String.valueOf(info.getAccountType()))) {
                targetPlatform = item;
                
                break;
            }
        }
        
        if (null != targetPlatform) {
            return createPlatformView(targetPlatform);
        }
        
        return null;
    }
    
    //创建第三方item点击
    private View createPlatformView(final NdThirdPartyPlatform platform) {
        
        View platformView = inflate(super.getContext(), Res.Layout.share_platform_item, null);
        
        TextView tv = (TextView) platformView.findViewById(Res.Id.platform_action);
        // The action text is set to the bind label, and tapping the row opens the binding page.
        tv.setText(Res.StringIds.platform_bind);
        
        platformView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(45))
        );
        
        TextView nameView = (TextView) platformView.findViewById(Res.Id.item_name);
        nameView.setText(super.getContext().getString(Res.StringIds.share_to_format, platform.getName()));
                
        platformView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openPlatformBinding(platform);
            }
        });
        
        return platformView;
    }
    //打开第三方平台绑定页面
    private void openPlatformBinding(NdThirdPartyPlatform platform) {
        // The params, keyed 4004, carry the platform and the current account list. Login type 1
        // opens category 1116; any other value opens 1118.
        ContentParams params =
            new ContentParams(4004);
        
        params.putExtra("platform", platform);
        params.putExtra("binded", accountTypes);
        
        if (platform.getLoginType() == 1) {
            ActivityRouter.popCategory(1116, params);
        } else {
            ActivityRouter.popCategory(1118, params);
        }
        
        return ;
    }
    
    // 构建已有账户的ND账户显示区域
    //type view
    private View createBoundAccountView(final NdThirdAccountTypeInfo info) {
        
        View accountView = inflate(super.getContext(), Res.Layout.share_account_item, null);
        
        accountView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(45))
        );
        
        // Uses the matching platform's name when one exists, and the account's own name otherwise.
        String accountName = resolveAccountName(info.getAccountType(), info.getAccountName());
        
        // UI
        TextView tv = (TextView) accountView.findViewById(Res.Id.item_name);
        tv.setText(super.getContext().getString(Res.StringIds.share_to_format, accountName));
        
        final ImageView iconView = (ImageView) accountView.findViewById(Res.Id.item_icon);
        // The icon loads asynchronously with a null checksum; on failure the view keeps its
        // default image.
        ServiceClient.getInstance().getPlatformIcon(String.valueOf(info.getAccountType()), null, super.getContext(), new NdCallbackListener() {
            public void onIconResult(int event, NdIcon platformIcon) {
                if (event == 0) {
                    iconView.setImageBitmap(platformIcon.getImg());
                }
            }
            @Override
            public void callback(int state, Object obj) {
                onIconResult(state, (NdIcon)obj);
            }
        });
        
        // Check
        final CheckBox check = (CheckBox)accountView.findViewById(Res.Id.item_check);
        // The listener is cleared first so that the setChecked calls below do not add to or remove
        // from selectedTypes.
        check.setOnCheckedChangeListener(null);
        
        //按已选中的账号类型ID设置勾选状态
        if (selectedTypes.contains(info.getAccountType())) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
        
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                //选中
                if (arg1) {
                    // Checking adds the type. Unchecking runs remove(Object) in a loop until it
                    // returns false, so every copy of the type is removed. The Integer cast makes
                    // the call remove by value rather than by index.
                    selectedTypes.add(info.getAccountType());
                } else {
                    while (selectedTypes.remove((Integer)info.getAccountType()));
                }
                
                //刷新状态
                refreshSelectionState();
            }
        });
        
        return accountView;
    }
    
    // 根据类型，是从ND已有平台列表中找名字
    private String resolveAccountName(int type, String defaultName) {
        // Takes the first platform with a matching type; defaultName is returned unchanged when
        // none matches.
        String result = defaultName;
        
        //平台项列表
        for (NdThirdPartyPlatform item : platforms) {
            if (item.getType().equals(String.valueOf(type))) {
                result = item.getName();
                
                break;
            }
        }
        
        return result;
    }
    //未绑定item
    private View createUnboundPlatformView(final NdThirdPartyPlatform platform) {
        
        // Unlike createPlatformView, this row sets no action text and passes the platform checksum
        // when fetching the icon.
        View accountView = inflate(super.getContext(), Res.Layout.share_platform_item, null);
        
        accountView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(45))
        );

        TextView tv = (TextView) accountView.findViewById(Res.Id.item_name);
        tv.setText(super.getContext().getString(Res.StringIds.share_to_format, platform.getName()));
        
        //图标
        final ImageView iconView = (ImageView) accountView.findViewById(Res.Id.item_icon);
        ServiceClient.getInstance().getPlatformIcon(platform.getType(), platform.getCheckSum(), super.getContext(), new NdCallbackListener() {
            public void onIconResult(int event, NdIcon platformIcon) {
                if (event == 0) {
                    iconView.setImageBitmap(platformIcon.getImg());
                }
            }
            @Override
            public void callback(int state, Object obj) {
                onIconResult(state, (NdIcon)obj);
            }
        });
        
        accountView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openPlatformBinding(platform);
            }
        });
        
        return accountView;
    }
    
    //分割线
    private View createDivider() {
        ImageView divider = new ImageView(super.getContext());
        // A plain image view with the divider drawable as its background.
        divider.setBackgroundResource(Res.DrawableIds.divider);
        
        return divider;
    }
    
    // 发表成功后提示，并在首次时询问用户是否关注
    private void showBindConfirmation() {

        //仅发布到类型为4的平台时直接提示
        if(selectedTypes != null && selectedTypes.size() == 1 && selectedTypes.get(0) == 4){
            // Only when exactly one type, 4, is selected does the code show a plain success toast
            // and skip the follow prompt.
            ToastHelper.showToastByResId(
                    getContext(),
                    Res.StringIds.share_success
            );
            return;
        }
        
        // A user who is not logged in, or whose id is already marked, gets only the success toast.
        boolean isLogin = ServiceClient.getInstance().isLogined();
        if(isLogin){
            String loginUin = ServiceClient.getInstance().getLoginUin();
            //本地记录是否已提示过关注
            boolean isbind = MicblogConcernStore.isConcerned(getContext(), loginUin);
            // The id is marked before the dialog is shown, so the prompt appears once per id even
            // if the user cancels.
            if(!isbind){
                //本地记录 已提示关注
                MicblogConcernStore.setConcerned(getContext(), loginUin, true);
                // 确认关注
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(Res.StringIds.share_success);

                builder.setMessage(getContext().getString(Res.StringIds.follow_message,ServiceClient.getInstance().getFollowTargetName()));
                
                builder.setPositiveButton(
                    Res.StringIds.follow_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0,int arg1) {
                            // Confirming starts the follow request and shows a toast for success
                            // or an error for failure.
                            setLoading(true);
                            
                            NdCallbackListener callback = new NdCallbackListener() {
                
                                    @Override
                                    public void callback(int event, Object data) {
                                        setLoading(false);
                                        if (event == 0) {
                                            ToastHelper.showToastByResId(
                                                    getContext(),
                                                    Res.StringIds.follow_success
                                            );
                                        }else{
                                            // 关注失败
                                            ToastHelper.showErrorToast(this, getContext(), event);
                                        }
                                    }
                        
                            };
                            addListener(callback);
                            ServiceClient.getInstance().followTarget(
                                    SharePublishView.this.getContext(),
                                    callback
                            );
                        }
                });
                
                builder.setNegativeButton(
                    Res.StringIds.cancel, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, 
                                int arg1) {
                        }
                });
                
                AlertDialog dialog = builder.show();

                // A tap outside the dialog does not close it; the user must pick one of the
                // buttons.
                dialog.setCanceledOnTouchOutside(false);

                return;
            }else{
                // 已提示过关注
                ToastHelper.showToastByResId(
                        getContext(),
                        Res.StringIds.share_success
                );
                return ;
            }
        }else{
            ToastHelper.showToastByResId(
                    getContext(),
                    Res.StringIds.share_success
            );
            return ;
        }
        
    }


}
