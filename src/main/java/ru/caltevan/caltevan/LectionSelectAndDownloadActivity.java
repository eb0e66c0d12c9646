/*
 * Lists the themes of the latest question bank, shows whether each lecture is missing, outdated or
 * downloaded, and lets the user download, update or open it. setupContent builds the state list
 * from LectionManager.buildStates, counts the unlocked themes and, if the last theme is not
 * downloaded, starts downloading it. Taps on a row or on its action button reach the activity's
 * onClick, which finds the row's adapter position and then asks to confirm a download, refuses a
 * locked theme, or opens the viewer. The LectionOwner callback onDataChanged rebuilds the list,
 * refreshes the adapter and closes the progress dialog once the download counter is zero; onResume
 * calls it too.
 */
package ru.caltevan.caltevan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class LectionSelectAndDownloadActivity extends BaseActivity
    implements View.OnClickListener, LectionManager.LectionOwner {

    // ---------- Вспомогательные классы

    class LectionAdapter extends RecyclerView.Adapter<LectionAdapter.LectionViewHolder> {

        /**
         * Holds one row's title and action button. Both the whole row (lection_item) and the
         * button send clicks to the activity, which tells them apart by view id.
         */
        class LectionViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final ImageButton actionButton;

            LectionViewHolder(View itemView) {
                super(itemView);
                titleView = itemView
                    .findViewById(R.id.lection_title);
                actionButton = itemView
                    .findViewById(R.id.lection_action);
                itemView
                    .findViewById(R.id.lection_item)
                    .setOnClickListener(LectionSelectAndDownloadActivity.this);
                actionButton.setOnClickListener(LectionSelectAndDownloadActivity.this);
            }

        }

        @Override
        public int getItemCount() {
            // Reads the activity's lections field on each call, so a list replaced in
            // onDataChanged only shows after notifyDataSetChanged.
            return lections.size();
        }

        /**
         * Sets the icon from status: 0 shows download, 1 shows update and 2 hides the button. Any
         * other status keeps whatever icon the recycled holder had. The title is "number. title"
         * formatted with Locale.ROOT, so number 4 with title "Intro" gives "4. Intro" with plain
         * digits.
         */
        public void bindLection(LectionViewHolder lectionViewHolder, int pos) {
            boolean enabled = true;
            final LectionManager.LectionState state = lections.get(pos);
            // Holders are recycled, so a row that was GONE for a downloaded lecture must be made
            // visible again before the status check.
            lectionViewHolder.actionButton.setVisibility(View.VISIBLE);
            // 0 - не загружена, 1 - устарела, 2 - загружена
            if (state.status == 0)
                lectionViewHolder.actionButton.setImageDrawable(downloadIcon);
            else if (state.status == 1)
                lectionViewHolder.actionButton.setImageDrawable(updateIcon);
            else if (state.status == 2)
                lectionViewHolder.actionButton.setVisibility(View.GONE);
            Lesson l = state.lection;
            String title = String.format(Locale.ROOT, "%d. %s", l.number, l.title);
            lectionViewHolder.titleView.setText(title);
            // Positions at or past unlockedCount are grayed. With unlockedCount 3, rows 0–2 are
            // black and row 3 onward is light gray.
            if (pos >= unlockedCount)
                enabled = false;
            lectionViewHolder.titleView.setTextColor((enabled ? Color.BLACK : Color.LTGRAY));
        }

        @Override
        public LectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lection_select_item, parent, false);
            return new LectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final LectionViewHolder holder, int pos) {
            bindLection(holder, pos);
        }

    }

    // ---------- Внутренние

    RecyclerView.Adapter adapter;
    /**
     * Replaced wholesale in onDataChanged rather than edited in place; its indexes are the adapter
     * positions used by onClick.
     */
    ArrayList<LectionManager.LectionState> lections;
    private RecyclerView recyclerView;
    LectionManager downloadManager;
    private Drawable downloadIcon;
    private Drawable updateIcon;
    /**
     * Size of the bank's available-theme list. onClick and bindLection treat positions below it as
     * open.
     */
    private int unlockedCount;
    private ProgressDialog progressDialog;

    @Override
    void setupContent() {
        setContentView(R.layout.activity_lection_select);
        // Not cancelable, so the user can't touch the list while a download runs; onDataChanged
        // dismisses it once no download runs.
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog can only close through the dismiss in onDataChanged.
        progressDialog.setTitle("Загрузка...");
        progressDialog.setCancelable(false);
        downloadIcon = AppUtils.getScaledIcon(this, R.drawable.ic_download);
        updateIcon = AppUtils.getScaledIcon(this, R.drawable.ic_update);
        QuestionBank latest = VersionHistory.getInstance().getLatest();
        ArrayList<Lesson> themes = latest.getThemes();
        unlockedCount = latest
            .getAvailableThemes(this)
            .size();
        // This activity is passed as the owner that receives onDataChanged.
        downloadManager = new LectionManager(this);
        lections = downloadManager.buildStates(themes);
        downloadManager.loadLections();
        recyclerView = findViewById(R.id.lections_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LectionAdapter();
        recyclerView.setAdapter(adapter);
        // Загрузка последней лекции если она ещё не загружена
        LectionManager.LectionState lastTheme = lections
            .get(lections.size() - 1);
        // Assumes at least one theme, since get(size - 1) on an empty list throws. The last state
        // is paired with the last element of themes.
        if (lastTheme.status != 2)
            download(themes.get(themes.size() - 1));
    }

    /**
     * Shows a confirmation dialog. Only its positive button starts the download of the captured
     * lesson.
     */
    private void confirmDownload(String message, final Lesson lesson) {
        AppUtils.showDialog(
            this,
            "Внимание",
            message,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download(lesson);
                }
            },
            true);
    }

    /**
     * Several downloads can overlap, so the dialog is shown only when not already up and stays
     * open until the counter drops to zero.
     */
    private void download(Lesson lesson) {
        if (!progressDialog.isShowing())
            progressDialog.show();
        downloadManager.downloadLection(lesson);
    }

    @Override
    public void onDataChanged() {
        ArrayList<Lesson> themes = VersionHistory.getInstance().getLatest().getThemes();
        // Reads the themes again from the latest bank, so the states match whatever bank is
        // current.
        lections = downloadManager.buildStates(themes);
        adapter.notifyDataSetChanged();
        // Dismisses only when no download is still counted, so one finishing download does not
        // close the dialog while another runs.
        if (progressDialog.isShowing() && downloadManager.downloads.get() == 0)
            progressDialog.dismiss();
    }

    /**
     * Climbs parents until it reaches the view that is a direct child of the list. This works the
     * same for a tap on the row or on the nested action button.
     */
    @Override
    public void onClick(View v) {
        int index;
        View view = v;
        // Выясняем нажатый элемент
        while (view.getParent() != recyclerView)
            view = (View)view.getParent();
        index = recyclerView.getChildAdapterPosition(view);
        // getChildAdapterPosition returns -1 for a child with no adapter position; the tap is then
        // ignored.
        if (index < 0)
            return;
        final LectionManager.LectionState state = lections.get(index);
        // Выбираем лекцию
        int id = v.getId();
        // The action button skips the lock check, so a locked theme can still be downloaded from
        // it. Any nonzero status gets the update message.
        if (id == R.id.lection_action) {
            // Зугрузка лекции
            String msg = (
                    (state.status != 0) ?
                        "Лекция устарела и будет обновлена" : "Лекция отсутствует и будет загружена"
            );
            confirmDownload(msg, state.lection);
        } else {
            // Закрытые лекции
            if (index >= unlockedCount) {
                AppUtils.showMessage(
                    this,
                    "Внимание",
                    "Эта лекция откроется после успешной сдачи зачета по предыдущим темам. " +
                    "Выберите в меню пункт \"Зачет\""
                );
                return;
            }
            // Загрузка лекции если она отсутствует
            if (state.status == 0) {
                confirmDownload("Лекция отсутствует и будет загружена", state.lection);
            } else {
                // Просмотр лекции
                AppBootstrap.lection = state.lection;
                // The viewer reads the chosen lesson from AppBootstrap.lection, set just above.
                // finish closes this list once the viewer starts.
                Intent intent = new Intent(getApplicationContext(), LectionsViewerActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lection_select_menu, menu);
        return true;
    }

    /**
     * Handles every menu item the same way. It opens the delete screen only if some state has
     * nonzero status (outdated or downloaded); otherwise it tells the user nothing is downloaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Проверка наличия лекций на устройстве
        ArrayList<LectionManager.LectionState> downloadedLections = new ArrayList<>();
        for (LectionManager.LectionState l : lections) {
            if (l.status != 0)
                downloadedLections.add(l);
        }
        // Показываем список лекций
        if (!downloadedLections.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), LectionDeleteActivity.class);
            startActivity(intent);
        } else {
            AppUtils.showMessage(this, "Внимание", "У Вас пока нет ни одной загруженной лекции");
        }
        // Возвращаем обработанным событие
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes states when returning, for example after lectures were deleted on the delete
        // screen.
        onDataChanged();
    }

}
