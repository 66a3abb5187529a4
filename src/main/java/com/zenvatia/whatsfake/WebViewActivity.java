/*
 * Shows a web page whose URL and header title come from the intent extras URL and TITLE, with a
 * back button that closes it. Because it extends BaseAdActivity, its layout also gets the banner
 * handling.
 */
package com.zenvatia.whatsfake;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class WebViewActivity extends BaseAdActivity implements View.OnClickListener {

    private WebView webView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view1);

        View back = (View) findViewById(R.id.ibBack);
        back.setOnClickListener(this);

        // Without a URL extra the web view stays blank, and without a title the header text is
        // empty.
        String url = null;
        String title = "";

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("URL")) {
                url = intent.getStringExtra("URL");
            }

            if (intent.hasExtra("TITLE")) {
                title = intent.getStringExtra("TITLE");
            }
        }
        webView = (WebView) findViewById(R.id.webView);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(title);

        if (url != null) {
            webView.loadUrl(url);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack:
                finish();
                break;
        }
    }
}
