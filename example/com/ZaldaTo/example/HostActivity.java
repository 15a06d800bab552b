package com.ZaldaTo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.engine.UIController;

/**
 * The host's part: a game activity that starts the SDK with its app id and channel and shows the
 * floating toolbar once its window is up.
 */
public class HostActivity extends Activity {

    public static final String APP_ID = "10001";
    public static final String CHANNEL = "example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Game");
        setContentView(game);
        // Init runs before the toolbar is requested, so the SDK context, settings and guest
        // request are in place first.
        RecPlay.init(this, APP_ID, CHANNEL);
        // Posted to the decor view, so showToolBar runs only after the activity window is
        // attached; the toolbar is added to that window.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                UIController.getInstance(HostActivity.this).showToolBar();
            }
        });
    }
}
