/*
 * Shows one lecture, the lesson in AppBootstrap.lection, in a WebView loaded from index.htm in the
 * cache directory. setupContent sets up the WebView. Outside extended mode it exports at once; in
 * extended mode it exports if LectionManager reports the lesson available, and otherwise starts a
 * download whose outcome arrives in onDataChanged. exportLection runs the export on a background
 * thread, then showLection loads the page. Back presses are blocked while loading; afterwards,
 * back first scrolls to the top, then clears the cache, logs the reading time and closes.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Date;

public class LectionsViewerActivity extends BaseActivity implements LectionManager.LectionOwner {

    private WebView webView;
    LectionManager downloadManager;
    /**
     * Starts true so back is ignored until showLection runs or onDataChanged reports a failed
     * download.
     */
    private boolean loading = true;
    /**
     * Set when the activity object is created and used as the start time in the read log.
     */
    private final Date openedAt = new Date();

    private void exportLection() {
        // Extended mode exports through LectionExtractor, otherwise through the latest
        // QuestionBank. onPostExecute runs on the UI thread, so showLection may touch views.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                if (AppPrefs.isExtendedMode(LectionsViewerActivity.this)) {
                    LectionExtractor extractor = new LectionExtractor();
                    extractor.exportLection(LectionsViewerActivity.this, AppBootstrap.lection);
                } else {
                    QuestionBank bank = VersionHistory
                        .getInstance()
                        .getLatest();
                    bank.exportLection(LectionsViewerActivity.this, AppBootstrap.lection);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                showLection();
            }

        }.execute();
    }

    /**
     * Back presses stay ignored until this, or a failed download, clears the loading flag.
     */
    private void showLection() {
        loading = false;
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        // If building the file URL throws, the error is only printed and the WebView stays blank,
        // while the progress bar is already hidden.
        File contentFile = new File(getCacheDir(), "index.htm");
        try {
            String url = contentFile.toURI().toURL().toString();
            webView.loadUrl(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    void setupContent() {
        setContentView(R.layout.activity_lections_viewer);
        downloadManager = new LectionManager(this);
        webView = findViewById(R.id.web_view);
        // Every lecture loads from the same index.htm URL, so the WebView cache is cleared to keep
        // it from serving an older page.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = (
                    new AlertDialog
                        .Builder(LectionsViewerActivity.this)
                        .setMessage(message)
                        .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }
                        )
                        .setCancelable(false)
                );
                builder.create().show();
                return true;
            }

        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Поворот экрана для некоторых мелких устройств
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 720 px at density 2.0 is 360 dp
        // and stays as is, while 480 px at 1.5 is 320 dp and forces landscape.
        float screenWidth = metrics.widthPixels / metrics.density;
        if (screenWidth <= 340) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        if (!AppPrefs.isExtendedMode(this)) {
            exportLection();
        } else {
            if (downloadManager.isAvailable(AppBootstrap.lection)) {
                exportLection();
            } else {
                downloadManager.downloadLection(AppBootstrap.lection);
            }
        }
    }

    /**
     * Called after a download attempt. If the lesson is available it exports; otherwise it clears
     * loading so back can close the screen, and reports the error.
     */
    @Override
    public void onDataChanged() {
        if (downloadManager.isAvailable(AppBootstrap.lection)) {
            exportLection();
        } else {
            loading = false;
            AppUtils.showMessage(this, "Ошибка", "Не удалось загрузить лекцию");
        }
    }

    @Override
    public void onBackPressed() {
        if (loading) return;
        // The first back press on a scrolled page only returns to the top.
        if (webView.getScrollY() > 0) {
            webView.scrollTo(0, 0);
        } else {
            FileUtils.clearCache(this);
            // Добавляем запись об открытии лекции в лог
            Date closedAt = new Date();
            int lecId = AppBootstrap.lection.number;
            String action = "lection_read";
            // Logs "lection_read" with the lesson number and the open and close times; the three
            // trailing counters are zero.
            AppPrefs.logActivity(this, openedAt, closedAt, action, lecId, 0, 0, 0);
            // Закрываем окно лекции
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the page after a configuration change such as rotation.
        webView.reload();
    }

}
