/*
 * Abstract exit screen that, once constructed, fills itself either with a grid of four project
 * tiles or with a single promoted ad, using exit data cached by PlatformCacheManager. Which one it
 * shows depends on a preference flag that records an earlier display and on the ad type of the
 * cached exit configuration. Both buttons release the bitmap and the tile views before handing off
 * to the subclass through onDismiss or onConfirmExit, which decide what closing or confirming
 * does.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.gc.widget.NdProjectView;
import com.nd.commplatform.gc.widget.NdToolBar;

import java.util.List;

public abstract class ExitAdView extends LinearLayout {
    
    private TextView titleView;
    private RelativeLayout adContainer;
    private ImageView adImage;
    private TextView adDescription;
    private TableLayout projectTable;
    private NdProjectView project1View;
    private NdProjectView project2View;
    private NdProjectView project3View;
    private NdProjectView project4View;
    private ImageButton closeButton;
    private Button actionButton;
    
    /**
     * Bitmap currently shown in adImage; this view owns it and recycles it when it is replaced or
     * released.
     */
    private Bitmap adBitmap;
    
    public ExitAdView(Context context) {
        super(context);
        initViews();
    }
    
    public ExitAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    private void initViews() {
        // Inflating with this view as root and attach set to true puts the layout's views inside
        // this LinearLayout, so the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(ResourceIds.Layout.exitAdView, this, true);
        // get views
        titleView = (TextView) findViewById(ResourceIds.Id.exitTitle);
        closeButton = (ImageButton) findViewById(ResourceIds.Id.exitCloseButton);
        closeButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        adContainer = (RelativeLayout) findViewById(ResourceIds.Id.exitAdContainer);
        adImage = (ImageView) findViewById(ResourceIds.Id.exitAdImage);
        projectTable = (TableLayout) findViewById(ResourceIds.Id.exitProjectTable);
        adDescription = (TextView) findViewById(ResourceIds.Id.exitAdDescription);
        actionButton = (Button) findViewById(ResourceIds.Id.exitActionButton);
        actionButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                onActionClicked();
            }
        });
        project1View = (NdProjectView) findViewById(ResourceIds.Id.exitProject1);
        project2View = (NdProjectView) findViewById(ResourceIds.Id.exitProject2);
        project3View = (NdProjectView) findViewById(ResourceIds.Id.exitProject3);
        project4View = (NdProjectView) findViewById(ResourceIds.Id.exitProject4);
        
        // The Handler binds to the Looper of the constructing thread, so this view must be built
        // on a thread that has one. The background thread only posts loadExitAd back to that
        // thread, so loading runs there after the constructor has returned and every view field is
        // set.
        final Handler handler = new Handler();
        new Thread() {
            public void run() {
                
                handler.post(new Runnable () {
                    public void run() {
                        loadExitAd();
                    }
                    
                });
            }
        }.start();
    }

    private void loadExitAd() {
        
        List<ExitAdEntry> projectList = null;
        ExitAdEntry topAd = null;
        // On the first display the flag is false: it is set here, both lists stay null, and the
        // single top ad is shown. Later displays read the cached exit configuration; if there is
        // no configuration, both lists also stay null.
        boolean hasDisplayed = Preferences.getInstance(getContext()).getBoolean("pref_key_exit_gamecenter_displayed", false);
        if (hasDisplayed) {
            ExitRankEntry exitRank = PlatformCacheManager.getInstance(getContext()).getConfig();
            if (exitRank != null) {
                Log2.logInfo("Exit Page Type:" + exitRank.getAdType() + ", Rank: " + exitRank.getPageRank());
                // Type 2 requests the project tiles and type 3 a flagged single ad. Any other
                // type, like a null list or a null ad, leads to the top-ad path below.
                switch (exitRank.getAdType()) {
                case 2:
                    projectList = PlatformCacheManager.getInstance(getContext()).getStartAds();
                    break;
                case 3:
                    topAd = PlatformCacheManager.getInstance(getContext()).getFlaggedAd();
                    break;
                default:
                    // 其他类型使用默认的退出页广告
                    break;
                }
            }           
        } else {
            Preferences.getInstance(getContext()).putBoolean("pref_key_exit_gamecenter_displayed", true);
        }
        
        // A true result means all four tiles were filled, so the grid replaces the ad container
        // and gets its own title and button text.
        if (bindProjects(projectList)) {
            adContainer.setVisibility(View.GONE);
            projectTable.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.StringIds.exitProjectsTitle);
            actionButton.setText(ResourceIds.StringIds.exitProjectsAction);
        } else {
            // A null app name is replaced with an empty string before it is formatted into the
            // title.
            titleView.setText(getContext().getString(ResourceIds.StringIds.exitTitleWithAppName, NdCommplatform.getInstance().getAppName() == null? "" : NdCommplatform.getInstance().getAppName()));
            actionButton.setText(ResourceIds.StringIds.exitAction);
            adContainer.setVisibility(View.VISIBLE);
            projectTable.setVisibility(View.GONE);      
            // If there is no flagged ad, the general top ad is used instead; it may still be null.
            if (null == topAd) {
                topAd = PlatformCacheManager.getInstance(getContext()).getTopAd();
            }      
            if (topAd != null) {
                Log2.logInfo("Exit Ad Rank:" + topAd.getItemRank() + ", GameCenterTargetType:" + topAd.getGameCenterTargetType() + ", GameCenterTargetAction:" + topAd.getGameCenterTargetAction() + ", NormalTargetType:" + topAd.getNormalTargetType() + ", NormalTargetAction:" + topAd.getNormalTarget());
                AdPageReporter.onAdShownOnExit(getContext(), topAd.getAdId());
                // The previous bitmap is recycled before a new one is fetched, so repeated loads
                // keep at most one bitmap alive in this view.
                if (adBitmap != null) {
                    adBitmap.recycle();
                    adBitmap = null;
                }
                if (!TextUtils.isEmpty(topAd.getImageUrl())) {
                    adBitmap = ImageDownloader.getInstance().getBitmap(topAd.getImageUrl(), SdCardImageCache.PageType.Exit);
                }
                if (adBitmap != null) {
                    adImage.setImageBitmap(adBitmap);
                } else {
                    // When no image could be obtained, ad type 1 gets the default full image and
                    // every other type gets the default icon.
                    switch (topAd.getAdType()) {
                    case 1:
                        adImage.setImageResource(ResourceIds.DrawableIds.exitAdDefaultImage);
                        break;
                    default:
                        adImage.setImageResource(ResourceIds.DrawableIds.exitAdDefaultIcon);
                        break;
                    }
                }
                // An empty summary hides the description view instead of showing a blank line.
                if (TextUtils.isEmpty(topAd.getAdSummary())) {
                    adDescription.setVisibility(View.GONE);
                } else {
                    adDescription.setText(topAd.getAdSummary());
                    adDescription.setVisibility(View.VISIBLE);
                }
            } else {
                adImage.setImageResource(ResourceIds.DrawableIds.exitAdDefaultImage);
                adDescription.setVisibility(View.GONE);
            }
            
            // The image and the description share one listener; it is created even when topAd is
            // null, in which case the listener receives null.
            EntryClickListener l = new EntryClickListener(topAd, getContext());
            adImage.setOnClickListener(l);
            adDescription.setOnClickListener(l);
        }       
    }
    
    /**
     * Returns true only when all four tiles were bound. With the game center installed, at least
     * three entries are needed and the fourth tile is a fixed entry; without it, at least four
     * entries are needed. For example, three entries without the game center return false and
     * leave the single-ad layout in use. Entries beyond those shown are ignored.
     */
    private boolean bindProjects(List<ExitAdEntry> projectList) {
        if (projectList != null && projectList.size() > 0) {
            if (PackageChecker.isGameCenterInstalled(getContext()) && projectList.size() >= 3) {
                // Each entry shown is reported and logged before the tiles are bound.
                for (int i = 0; i < 3; i ++) {
                    AdPageReporter.onAdShownOnExit(getContext(), projectList.get(i).getAdId());
                    Log2.logInfo("Exit Project Ad Rank:" + projectList.get(i).getItemRank() + ", GameCenterTargetType:" + projectList.get(i).getGameCenterTargetType() + ", GameCenterTargetAction:" + projectList.get(i).getGameCenterTargetAction() + ", NormalTargetType:" + projectList.get(i).getNormalTargetType() + ", NormalTargetAction:" + projectList.get(i).getNormalTarget());
                }
                project1View.setProject(projectList.get(0));
                project2View.setProject(projectList.get(1));
                project3View.setProject(projectList.get(2));
                // 已安装游戏中心时，第四格显示固定项目
                ExitAdEntry adEntry = new ExitAdEntry();
                adEntry.setProjectType(4);
                adEntry.setBgColorValue(0xFFE56C19);
                project4View.setProject(adEntry);
                return true;
            } else if (!PackageChecker.isGameCenterInstalled(getContext()) && projectList.size() >= 4) {
                for (int i = 0; i < 4; i ++) {
                    AdPageReporter.onAdShownOnExit(getContext(), projectList.get(i).getAdId());
                    Log2.logInfo("Exit Project Ad Rank:" + projectList.get(i).getItemRank() + ", GameCenterTargetType:" + projectList.get(i).getGameCenterTargetType() + ", GameCenterTargetAction:" + projectList.get(i).getGameCenterTargetAction() + ", NormalTargetType:" + projectList.get(i).getNormalTargetType() + ", NormalTargetAction:" + projectList.get(i).getNormalTarget());
                }
                project1View.setProject(projectList.get(0));
                project2View.setProject(projectList.get(1));
                project3View.setProject(projectList.get(2));
                project4View.setProject(projectList.get(3));
                return true;
            }
        }
            
        return false;
    }
    
    /**
     * Recycles the ad bitmap and destroys each project tile, then sets each field to null so that
     * a second call does nothing.
     */
    public void releaseResources() {
        if (adBitmap != null) {
            adBitmap.recycle();
            adBitmap = null;
        }
        
        if (project1View != null) {
            project1View.destroy();
            project1View = null;
        }
        
        if (project2View != null) {
            project2View.destroy();
            project2View = null;
        }
        
        if (project3View != null) {
            project3View.destroy();
            project3View = null;
        }
        
        if (project4View != null) {
            project4View.destroy();
            project4View = null;
        }
    }
    
    /**
     * Resources are released before the subclass callback runs, so onDismiss receives a view whose
     * bitmap and tiles are already gone.
     */
    public void onCloseClicked() {
        releaseResources();
        onDismiss();
    }
    
    /**
     * Resources are released first, then the subclass's onConfirmExit runs, and NdToolBar is
     * cleared only after that call returns.
     */
    public void onActionClicked() {
        releaseResources();
        onConfirmExit();
        NdToolBar.clear();
    }
    
    /**
     * Called after the close button is clicked, once resources have been released.
     */
    public abstract void onDismiss();
    
    /**
     * Called after the action button is clicked, once resources have been released and before
     * NdToolBar is cleared.
     */
    public abstract void onConfirmExit();
}
