package com.calnobex.style;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /** The portal, whose csess cookie LoginActivity keeps for this WebView. */
    private static final String BASE = "https://portal.example";

    private static final int REQ_LOGIN = 1;

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        // Pages open inside the WebView, not in a browser.
        web.setWebViewClient(new WebViewClient());
        web.getSettings().setJavaScriptEnabled(true);

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("notify", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES).build());

        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_LOGIN) return;
        // Leaving the login screen without logging in leaves the app.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        load(getIntent());
    }

    /** A notification tapped while this screen runs (its intent is SINGLE_TOP). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        String url = intent.getStringExtra("url");
        web.loadUrl(url != null ? url : BASE);
    }
}
