/*
 * Shows the tickets screen, whose download button opens a store listing for a fixed app id, first
 * through a market link and, if no app can open that, through the store web page.
 */
package ru.caltevan.caltevan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;

public class TicketsActivity extends BaseActivity {

    private void openAppStore(String appId) {
        Uri marketUri = Uri.parse("market://details?id=" + appId);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_DOCUMENT is added only from Lollipop on, so the store opens as a separate task
        // there. NO_HISTORY drops the store screen from the back stack once the user leaves it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(flags);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // No app handles the market link, so open the web page instead
            Uri webPageUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
            // The fallback intent is started without the flags set above.
            startActivity(new Intent(Intent.ACTION_VIEW, webPageUri));
        }
    }

    @Override
    void setupContent() {
        setContentView(R.layout.activity_tickets);
        Button button = findViewById(R.id.buttonDownloadApp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStore("ru.lmd.pdd");
            }
        });
    }
}
