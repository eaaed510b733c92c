package com.nd.commplatform.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.nd.commplatform.request.AppPromotionView;

/**
 * Shows the promotion wall (AppPromotionView). When it closes, the messenger of the game's
 * ExitPromotionNotify, if one came with the intent, is told.
 */
public class SNSAppPromotionActivity extends Activity {
    public static final String EXTRA_MESSENGER = "messenger";

    private AppPromotionView promotionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotionView = new AppPromotionView(this);
        setContentView(promotionView.createView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        promotionView.loadIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        promotionView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is stopped before the game is told, so the wall has finished its work when the
        // notice arrives.
        promotionView.stop();
        // The messenger is optional. Without it nothing is sent, and a failed send is only logged
        // so that closing still completes.
        Messenger messenger = getIntent().getParcelableExtra(EXTRA_MESSENGER);
        if (messenger != null) {
            try {
                // The message carries no data; its arrival is the whole signal that the wall
                // closed.
                messenger.send(Message.obtain());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
