/*
 * Shows the server's description of the question and lecture package: its version, build date,
 * exact size and the free space on the device. When the button is pressed and there is room, it
 * downloads the package with OkHttp while a progress dialog fills. Package info comes either from
 * the "update" intent extra or from Api.getRating, whose reply arrives in onSuccess or onError.
 * showInfo stores the URL, version and size that onClick and startDownload later use. Work that
 * finishes on background threads reaches the UI only by posting through mainHandler.
 */
package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import network.ProgressResponseBody;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DownloaderActivity extends AppCompatActivity implements View.OnClickListener, Api.ApiCallback {

    /**
     * The activity's Main Thread {@link Handler}.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Button downloadButton;
    private TextView infoText;
    private LinearLayout loadingLayout;
    /**
     * Byte count parsed from "size"; it stays 0 until showInfo succeeds, and onClick compares it
     * against free space.
     */
    private long requiredSize;
    /**
     * downloadUrl and version are set only by a successful showInfo; startDownload reads the URL,
     * and the progress listener passes version to FileUtils.commitTmpFile.
     */
    private String downloadUrl;
    private String version;
    /**
     * Created fresh in each startDownload, so it is null until the first download. It is dismissed
     * on success and cancelled on error.
     */
    private ProgressDialog progressDialog;

    /**
     * Part of Api.ApiCallback; the same main-looper handler is also what showNetworkError and
     * showDownloadError post through.
     */
    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void requestInfo() {
        // Request id 1; the reply comes back through onSuccess or onError below.
        Api.getRating(1, this);
    }

    private void showNetworkError() {
        // Posting lets this run safely from a network callback thread. The dialog cannot be
        // cancelled, so its retry button, which calls requestInfo again, is the only way to
        // dismiss it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder warnDialog = new AlertDialog.Builder(DownloaderActivity.this);
                warnDialog.setTitle("Ошибка");
                warnDialog.setMessage("Не удалось получить данные. Пожалуйста, убедитесь в доступности интернет-подключения.");
                warnDialog.setPositiveButton("Попробовать ещё раз", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestInfo();
                    }
                }).setCancelable(false);
                warnDialog.create().show();
            }
        });
    }

    /**
     * Runs on the main thread from the progress runnable. The dialog's button opens StartActivity
     * and finishes this screen, so the user cannot navigate back here.
     */
    private void finishDownload() {
        progressDialog.dismiss();
        AppUtils.showDialog(
                this,
                "Загрузка успешно завершена!",
                "Теперь Вы можете приступить к работе с приложением.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startPage = new Intent(getApplicationContext(),StartActivity.class);
                        startActivity(startPage);
                        finish();
                    }
                },
                false
        );
    }

    @Override
    public void onSuccess(int requestId, JSONObject data) {
        // The object is turned back into a string so that showInfo can parse the API reply and the
        // raw "update" extra the same way.
        showInfo(data.toString());
    }

    @Override
    public void onError(int requestId, int errorCode) {
        showNetworkError();
    }

    /**
     * Any missing key or wrong type throws, and the catch below shows the retry dialog with the
     * button still hidden. For example, "size": 31457280 becomes requiredSize, and onClick then
     * needs at least that many free bytes.
     */
    private void showInfo(String rawStringData) {
        try {
            JSONObject data = new JSONObject(rawStringData);
            downloadUrl = data.getString("https_link");
            version = data.getString("version");

            String message = "Будет установлена версия: " + version +"\n" +
                    "Дата сборки: " + data.get("date") + "\n\n" +
                    "Точный размер файла: ";

            requiredSize = data.getLong("size");
            message += AppUtils.formatBytes(requiredSize, true) + "\n" +
                    "Доступно памяти: " + AppUtils.formatBytes(FileUtils.getFreeSpace(this), true);

            infoText.setText(message);
        } catch (Exception e) {
            showNetworkError();
            return;
        }

        // Reached only when every field parsed, so the download button never appears with an unset
        // URL or size.
        downloadButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void startDownload() {
        // Together with the ignored back press, the non-cancelable dialog keeps the user on this
        // screen until the download finishes or fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Идет скачивание...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialog.setCancelable(false);

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        // OkHttp calls this on its reading thread, so all UI work is posted to mainHandler.
        ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Multiplying before dividing keeps precision in long arithmetic: 15728640
                        // bytes read of 31457280 gives 1572864000 / 31457280 = 50 percent.
                        int percent = (int) (bytesRead * 100 / contentLength);
                        progressDialog.setProgress(percent);
                        if (done) {
                            // On completion the temporary file is committed under the new version,
                            // the skip counter is reset, and only then is the success dialog
                            // shown.
                            FileUtils.commitTmpFile(DownloaderActivity.this, version);
                            AppPrefs.resetSkipTimes(DownloaderActivity.this);
                            finishDownload();
                        }
                    }
                });
            }
        };

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A network interceptor wraps the body, so the stream that onResponse copies is the
        // progress-reporting one. Every byte read there drives onProgress.
        OkHttpClient client = clientBuilder
                .addNetworkInterceptor(new Interceptor() {
                    // Wraps the response body so that reading it reports the download progress
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(response.body(), progressListener))
                                .build();
                    }
                })
                .build();

        // Runs on an OkHttp background thread; both error paths post their UI work through
        // showDownloadError.
        Callback downloadCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showDownloadError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx reply writes no file and just closes the response.
                if (!response.isSuccessful()) {
                    response.close();
                    showDownloadError();
                    return;
                }

                // The body is copied into tmp.asd in the app's files directory; the copy's reads
                // are what report progress.
                File outputFile = new File(getFilesDir(), "tmp.asd");
                try {
                    FileUtils.copyStream(response.body().byteStream(), outputFile);
                    response.close();
                } catch (Exception e) {
                    // A partly written file is deleted so an incomplete download does not stay on
                    // disk.
                    response.close();
                    FileUtils.deleteIfExists(outputFile);
                    showDownloadError();
                }
            }
        };

        client.newCall(request)
            .enqueue(downloadCallback);
    }

    private void showDownloadError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                AppUtils.showMessage(DownloaderActivity.this, "Ошибка", "Загрузка не была завершена. Пожалуйста, попробуйте ещё раз.");
            }
        });
    }

    /**
     * Back is swallowed so the required download cannot be skipped by leaving the screen.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }

    @Override
    public void onClick(View v) {
        // Free space is read again at click time. For example, if 100 bytes are required and 40
        // are free, the message asks the user to free the formatted value of 60.
        long freeSpace = FileUtils.getFreeSpace(this);
        if (freeSpace >= requiredSize) {
            startDownload();
        } else {
            AppUtils.showMessage(this, "Ошибка", "Недостаточно свободного места. Пожалуйста, освободите " +
                    AppUtils.formatBytes(requiredSize - freeSpace, true));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloader);

        downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);
        infoText = findViewById(R.id.info_text);
        loadingLayout = findViewById(R.id.loading_layout);

        AppBootstrap.initialized = false;

        Intent intent = getIntent();
        // When the "update" extra is missing, the status text depends on the mode and the info is
        // fetched from the API. When it is present, the extra must be JSON with the keys showInfo
        // reads, and it is shown at once.
        String info = intent.getStringExtra("update");
        TextView statusText = findViewById(R.id.status_text);
        if (info == null) {
            if (AppPrefs.isExtendedMode(this)) {
                statusText.setText("Для корректной работы приложению требуется скачать файл с вопросами. " +
                        "Приблизительный размер файла - 30 мегабайт.");
            } else {
                // This only changes the approximate size in the text: 6 in test builds, 65
                // otherwise.
                int size = AppUtils.isTestBuild() ? 6 : 65;
                statusText.setText("Для корректной работы приложению требуется скачать файл с лекциями и " +
                        "вопросами. Приблизительный размер файла - " + size + " мегабайт.");
            }
            requestInfo();
        } else {
            statusText.setText("Приложение готово к обновлению.");
            showInfo(info);
        }
    }
}
