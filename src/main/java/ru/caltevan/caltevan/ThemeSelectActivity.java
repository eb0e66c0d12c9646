/*
 * Lists the lessons of the latest question bank and opens either a lecture (mode 0) or a training
 * (mode 1, taken from the "mode" intent extra) for the tapped row. setupContent reads the mode,
 * counts how many leading rows are unlocked, loads duties in mode 1 when any are pending, and
 * builds the RecyclerView. The inner adapter and onClick both read the activity's mode,
 * completedCount and duties fields. A tap on an unlocked row stores a session or lesson in
 * AppBootstrap, starts the next screen and finishes this one; a locked row only shows a message.
 */
package ru.caltevan.caltevan;

import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemeSelectActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<Lesson> themes;
    /**
     * Number of leading positions that are unlocked: position p is unlocked when p <
     * completedCount, so 3 unlocks positions 0 to 2.
     */
    private int completedCount;
    private int mode = 0;
    /**
     * Set only in mode 1 when pending duties exist; it gates the marks drawn in bindItem.
     */
    private boolean hasPendingDuties = false;
    /**
     * Starts empty, so the duty checks in bindItem and onClick find nothing unless setupContent
     * replaced the list.
     */
    private ArrayList<Answer> duties = new ArrayList<>();
    private RecyclerView themeList;

    class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
        class ThemeViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;

            ThemeViewHolder(View view) {
                super(view);

                this.titleView = view.findViewById(R.id.itemTitle);
            }
        }

        private final ArrayList<Lesson> lessons;

        ThemeAdapter(ArrayList<Lesson> lessons) {
            super();

            this.lessons = lessons;
        }

        @Override
        public int getItemCount() {
            // In training mode the last lesson gets no row, so 12 lessons give 11 rows.
            if (mode == 1) {
                return this.lessons.size() - 1;
            } else {
                return this.lessons.size();
            }
        }

        @NonNull
        @Override
        public ThemeAdapter.ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.theme_item, parent, false);

            // The listener sits on the inner button, not on the row, which is why onClick walks up
            // to the row view.
            View itemButton = view.findViewById(R.id.itemButton);
            itemButton.setOnClickListener(ThemeSelectActivity.this);

            return new ThemeAdapter.ThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(@NonNull ThemeAdapter.ThemeViewHolder holder, int position) {
            Lesson lesson = this.lessons.get(position);
            String title = lesson.number + ". " + lesson.title;
            if (hasPendingDuties) {
                boolean found = false;
                boolean hasErrors = false;
                // A lesson can match several duties, and any one with a null end makes the mark
                // negative.
                for (Answer duty : duties) {
                    if (duty.theme == lesson.number) {
                        found = true;
                        if (duty.end == null) {
                            hasErrors = true;
                        }
                    }
                }

                // Appends the first mark when a matching duty has no end and the second when all
                // of them have one; lessons with no duty get no mark.
                if (found) {
                    title += hasErrors ? " \uD83D\uDC4E" : " \uD83D\uDC4D";
                }
            }

            holder.titleView.setText(title);

            // Locked rows stay visible and tappable but are drawn light gray; onClick repeats the
            // same position check.
            boolean unlocked = position < completedCount;
            holder.titleView.setTextColor(unlocked ? Color.BLACK : Color.LTGRAY);
        }
    }

    @Override
    void setupContent() {
        setContentView(R.layout.theme_select);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);

        QuestionBank bank = VersionHistory.getInstance().getLatest();
        this.themes = bank.getThemes();

        // Training mode unlocks as many rows as getPreviewThemes returns, lecture mode as many as
        // getAvailableThemes returns.
        if (mode == 1) {
            this.completedCount = bank.getPreviewThemes(this).size();

            // Показать плюсики/минусики
            ArrayList<Answer> pendingDuties = DutyManager.getPendingDuties(this);
            if (!pendingDuties.isEmpty()) {
                this.hasPendingDuties = true;
                // Loads the full duty list, not just the pending ones, so duties that already have
                // an end still get a mark.
                this.duties = DutyManager.getDuties(this);
            }
        } else {
            this.completedCount = bank.getAvailableThemes(this).size();
        }

        this.themeList = findViewById(R.id.themeList);

        themeList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        themeList.setLayoutManager(layoutManager);

        ThemeAdapter adapter = new ThemeAdapter(this.themes);
        themeList.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Climbs from the tapped button to the direct child of the list, since
        // getChildAdapterPosition works on such children.
        while (view.getParent() != this.themeList) {
            view = (View) view.getParent();
        }

        int position = themeList.getChildAdapterPosition(view);
        // A negative position means the row has no adapter position at the moment, so the tap is
        // ignored.
        if (position < 0) {
            return;
        }

        Lesson lesson = themes.get(position);
        boolean unlocked = position < this.completedCount;
        if (mode == 1) {
            // Both the unlock check and AppPrefs.isLectionAvailable must pass before a training
            // starts.
            if (unlocked && AppPrefs.isLectionAvailable(this, lesson)) {
                boolean showNewTheme = true;
                for (Answer duty : this.duties) {
                    if (duty.theme == lesson.number) {
                        // A duty for this theme with no end blocks the training only while no
                        // network is available.
                        if (duty.end == null && !AppUtils.isNetworkAvailable(this)) {
                            showNewTheme = false;
                        }
                    }
                }

                if (!showNewTheme) {
                    AppUtils.showMessage(this, "Внимание", "Прежде чем выполнять эту тренировку," +
                            " включите Интернет на своем устройстве");
                    return;
                }

                final boolean useAdditionalQuestions = AppPrefs.isUseAdditionalQuestions(this);

                // Создать сервис экзамена
                AppBootstrap.session = VersionHistory.getInstance()
                        .getLatest()
                        .createThemeExam(lesson, useAdditionalQuestions);

                // TrialInfoActivity reads the session just stored in AppBootstrap.session, so that
                // field must be set before this start.
                Intent intent = new Intent(getApplicationContext(), TrialInfoActivity.class);
                startActivity(intent);
            } else {
                // Lesson 2 gets its own hint pointing to training 1, while every other locked
                // lesson points to the test.
                String message = lesson.number == 2
                        ? "Вам ещё рано проходить эту тренировку. Сначала выполните тренировку № 1"
                        : "Эта тренировка откроется после успешной сдачи зачета по предыдущим темам. Выберите в меню пункт \"Зачет\"";

                AppUtils.showMessage(this, "Внимание", message);
                return;
            }
        } else {
            if (unlocked) {
                // Показать лекцию пользователю
                AppBootstrap.lection = lesson;
                // The lesson is handed over through AppBootstrap.lection rather than through the
                // intent.
                Intent intent = new Intent(getApplicationContext(), LectionsViewerActivity.class);
                startActivity(intent);
            } else {
                AppUtils.showMessage(this, "Внимание",
                        "Эта лекция откроется после успешной сдачи зачета по предыдущим темам. Выберите в меню пункт \"Зачет\""
                );
                return;
            }
        }

        // Reached only after a new screen was started; the early returns keep this list open
        // whenever a message is shown.
        finish();
    }
}
