/*
 * Shows one test result as an HTML page in a WebView. The result JSON arrives as an Intent extra,
 * and its questions_version picks a QuestionBank from VersionHistory. If the bank's version
 * differs, the user is warned that the questions shown may have changed. The bank exports the
 * result on a background AsyncTask, and only once that finishes is index.htm loaded from the cache
 * directory. The progress bar is hidden at that point, and DutyManager is optionally called.
 */
package ru.caltevan.caltevan;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;


public class ResultsViewerActivity extends BaseActivity {
    
    private WebView webView;
    /**
     * Comes from the "checkDuties" extra, false by default. It decides whether DutyManager is
     * called once the page loads.
     */
    private boolean checkDuties;
    
    private void loadResultsPage() {
    	// Runs on the main thread from onPostExecute, after the export has finished.
    	findViewById(R.id.progress_bar).setVisibility(View.GONE);
	
	    File mainPage = new File(getCacheDir(), "index.htm");
	
	    try {
		    // The file is loaded through a file URI, which relies on the file access enabled in
		    // setupContent.
		    final String uri = mainPage.toURI().toURL().toString();
		    webView.loadUrl(uri);
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    }
	    
	    if (checkDuties)
		    DutyManager.hasNoPendingDuties(this);
    }
    
    @Override
    void setupContent() {
	    setContentView(R.layout.activity_results_viewer);
	    
	    webView = findViewById(R.id.web_view);
	    // Clearing the cache makes sure the page rebuilt for this result is read fresh.
	    webView.clearCache(true);
	
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAllowFileAccess(true);
	    webView.getSettings().setAllowContentAccess(true);
	
	    Intent intent = getIntent();
	    
	    final String result = intent.getStringExtra("result");
	    checkDuties = intent.getBooleanExtra("checkDuties", false);
	    
	    final String version;
	    
	    try {
		    JSONObject data = new JSONObject(result);
		    version = data.getString("questions_version");
		    
	    } catch (JSONException e) {
		    // Missing or malformed result JSON stops the activity with a RuntimeException.
		    throw new RuntimeException(e);
	    }
	
	    final QuestionBank bank = VersionHistory.getInstance().findVersion(version);
	    
	    // findVersion may return a bank with a different version. The warning appears in that
	    // case, but the report still loads using the returned bank.
	    if (!bank.version.equals(version)) {
		    String title = "Внимание";
		    String message = "Вы просматриваете отчёт с задачами, которые изменились за время Вашего обучения. Приложение отобразит задачи в обновлённом виде. Они могут не совпадать с теми вопросами, на которые Вы отвечали.";
		
		    AppUtils.showMessage(ResultsViewerActivity.this, title, message);
	    }
	    
	    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		    
		    @Override
		    protected Void doInBackground(Void... voids) {
			    // The export runs off the main thread, and the page is not loaded until
			    // onPostExecute.
			    bank.exportResults(ResultsViewerActivity.this, result);
			    
			    return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void aVoid) {
			    loadResultsPage();
		    }
	    };
	    
	    task.execute();
    }
	
	@Override
	public void onBackPressed() {
		// The first Back from a scrolled page jumps to the top. Back at the top clears the cached
		// files and closes the viewer.
		if (webView.getScrollY() > 0)
			webView.scrollTo(0, 0);
		
		else {
			FileUtils.clearCache(this);
			finish();
		}
	}
}
