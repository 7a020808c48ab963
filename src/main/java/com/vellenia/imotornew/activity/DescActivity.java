/*
 * Shows a help page: a title and an HTML file from the app's assets, displayed in a WebView. The
 * Intent extras choose both, and string resources supply the defaults. The back button closes the
 * screen.
 */
package com.vellenia.imotornew.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.vellenia.imotornew.R;

/**
 * 说明页: the title from extra "title" and the HTML page from assets named by extra "htmlName";
 * without them, the first page.
 */
public class DescActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desc);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each extra falls back on its own, so a caller can pass only a title and still get the
        // default page.
        String title = getIntent().getStringExtra("title");
        String htmlName = getIntent().getStringExtra("htmlName");
        if (title == null) {
            title = getString(R.string.desc);
        }
        if (htmlName == null) {
            htmlName = getString(R.string.desc_heml_name);
        }
        ((TextView) findViewById(R.id.titleTx)).setText(title);
        ((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/" + htmlName);
    }
}
