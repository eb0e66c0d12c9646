package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import o0.a0_2;

import org.json.JSONObject;

public class DownloaderActivity extends v.a_2 implements View.OnClickListener, ru.caltevan.caltevan.Api.ApiCallback {

    /**
     * The activity's Main Thread {@link Handler}.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Button downloadButton;
    private TextView infoText;
    private LinearLayout loadingLayout;
    private long requiredSize;
    private String downloadUrl;
    private String version;
    private ProgressDialog progressDialog;

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void requestInfo() {
        ru.caltevan.caltevan.Api.getRating(1, this);
    }

    private void showNetworkError() {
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
    public void onSuccess(int code, JSONObject data) {
        showInfo(data.toString());
    }

    @Override
    public void onError(int type, int errorCode) {
        showNetworkError();
    }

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

        downloadButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void startDownload() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Идет скачивание...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialog.setCancelable(false);

        o0.y_2 request = new o0.y_2.a_2()
                .g(downloadUrl)
                .a();

        network.ProgressResponseBody.ProgressListener progressListener = new network.ProgressResponseBody.ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                final long finalBytesRead = bytesRead;
                final long finalContentLength = contentLength;
                final boolean finalDone = done;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int percent = (int) (finalBytesRead * 100 / finalContentLength);
                        progressDialog.setProgress(percent);
                        if (finalDone) {
                            FileUtils.commitTmpFile(DownloaderActivity.this, version);
                            AppPrefs.resetSkipTimes(DownloaderActivity.this);
                            finishDownload();
                        }
                    }
                });
            }
        };

        o0.v_2.b_2 clientBuilder = new o0.v_2.b_2();
        o0.v_2 client = clientBuilder
                .a(new o0.t_2() {
                    // Wraps the response body so that reading it reports the download progress
                    @Override
                    public a0_2 a(o0.t_2.a_2 chain) throws IOException {
                        a0_2 response = chain.d(chain.e());
                        return response.B()
                                .b(new network.ProgressResponseBody(response.e(), progressListener))
                                .c();
                    }
                })
                .b();

        o0.e_2 downloadCallback = new o0.e_2() {
            @Override
            public void b(o0.d_2 call, IOException e) {
                showDownloadError();
            }

            @Override
            public void a(o0.d_2 call, a0_2 response) {
                if (!response.A()) {
                    showDownloadError();
                    return;
                }

                File outputFile = new File(getFilesDir(), "tmp.asd");
                try {
                    FileUtils.copyStream(response.e().e(), outputFile);
                    response.close();
                } catch (Exception e) {
                    FileUtils.deleteIfExists(outputFile);
                    showDownloadError();
                }
            }
        };

        client.r(request)
            .e(downloadCallback);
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

    @Override
    public void onBackPressed() {
        // ignore
    }

    @Override
    public void onClick(View v) {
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
        setContentView(res.Layout2.activity_downloader);

        downloadButton = (Button) findViewById(res.Id.download_button);
        downloadButton.setOnClickListener(this);
        infoText = (TextView) findViewById(res.Id.info_text);
        loadingLayout = (LinearLayout) findViewById(res.Id.loading_layout);

        AppBootstrap.initialized = false;

        Intent intent = getIntent();
        String info = intent.getStringExtra("update");
        TextView statusText = (TextView) findViewById(res.Id.status_text);
        if (info == null) {
            if (AppPrefs.isExtendedMode(this)) {
                statusText.setText("Для корректной работы приложению требуется скачать файл с вопросами. " +
                        "Приблизительный размер файла - 30 мегабайт.");
            } else {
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
