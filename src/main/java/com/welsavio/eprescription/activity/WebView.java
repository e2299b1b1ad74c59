/*
 * Shows the page at the "url" extra inside an in-app web view, under the "title" extra; back
 * closes it.
 */
package com.welsavio.eprescription.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsavio.eprescription.R;

/**
 * Shows the page of the "url" extra under a header with the "title" extra.
 */
public class WebView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("title"));
        // Fully qualified because this activity's own name, WebView, hides the widget class.
        android.webkit.WebView webView = findViewById(R.id.webView);
        // Pages that need script run here; without this line they would load with script turned
        // off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
