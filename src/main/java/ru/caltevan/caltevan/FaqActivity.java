/*
 * Loads the FAQ list through Api.getConfig and shows the questions in a RecyclerView; tapping a
 * question shows or hides its answer. setupContent hides the list and the contact button behind a
 * progress view. onSuccess then fills the shared items list and reveals both views. A failed
 * request or malformed JSON shows a message whose button closes the screen. Each item's expanded
 * flag lives in the model, so recycled rows rebind with the right state.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Open or closed state is kept here rather than in the view holder, so it survives view
     * recycling.
     */
    private static class FaqItem {
        final String question;
        final String answer;
        boolean expanded;

        FaqItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
            this.expanded = false;
        }
    }

    /**
     * The adapter holds this same list instance, so it must be changed in place, never reassigned,
     * for notifyDataSetChanged to show new data.
     */
    private final ArrayList<FaqItem> items = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private Button contactButton;

    @Override
    void setupContent() {
        setContentView(R.layout.activity_faq);
        recyclerView = findViewById(R.id.faq_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        contactButton = findViewById(R.id.contact_button);
        contactButton.setOnClickListener(this);

        adapter = new FaqAdapter(items);
        recyclerView.setAdapter(adapter);

        contactButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        showProgress();

        // Request id 1; the reply is handled by the onSuccess and onError overrides below.
        Api.getConfig(1, this);
    }

    /**
     * Its signature matches DialogInterface.OnClickListener so it can be passed as a method
     * reference to showMessage.
     */
    private void dismissAndExit(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    public void onError(int requestId, int errorCode) {
        hideProgress();
        // Any error, including a parse failure from onSuccess, ends with the dialog's button
        // closing this screen.
        AppUtils.showMessage(this, "Ошибка", "Пожалуйста, попробуйте ещё раз или повторите запрос позднее", this::dismissAndExit);
    }

    @Override
    public void onSuccess(int requestId, JSONObject data) {
        try {
            // The expected shape is {"data":{"faq":[{"question":..,"answer":..}]}}. Any missing
            // key throws JSONException and goes to onError.
            data = data.getJSONObject("data");
            JSONArray faqData = data.getJSONArray("faq");

            // Clearing first keeps a repeated success from duplicating entries.
            items.clear();
            for (int i = 0; i < faqData.length(); i++) {
                JSONObject faq = faqData.getJSONObject(i);
                items.add(new FaqItem(faq.getString("question"), faq.getString("answer")));
            }
        } catch (JSONException e) {
            onError(1, 0);
            return;
        }

        adapter.notifyDataSetChanged();
        hideProgress();

        contactButton.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the contact button does anything here; other views that reach this listener fall
        // through the switch.
        switch (v.getId()) {
            case R.id.contact_button: {
                // AppBootstrap.session is cleared before the contact screen opens.
                AppBootstrap.session = null;
                Intent page = new Intent(this, ContactWithTeacherActivity.class);
                startActivity(page);
                break;
            }
        }
    }

    class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

        private final ArrayList<FaqItem> items;

        FaqAdapter(ArrayList<FaqItem> items) {
            this.items = items;
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq, parent, false);
            // The holder constructor runs right after and replaces this listener with onItemClick,
            // so taps on an item toggle its answer.
            v.findViewById(R.id.item_container).setOnClickListener(FaqActivity.this);
            return new FaqViewHolder(v);
        }

        public void bindItem(FaqViewHolder holder, int pos) {
            FaqItem item = items.get(pos);
            holder.questionView.setText(item.question);
            holder.answerView.setText(item.answer);
            // An expanded answer is shown in full, with no line limit or ellipsis. A collapsed one
            // is just hidden, so its line settings don't matter.
            if (item.expanded) {
                holder.answerView.setVisibility(View.VISIBLE);
                holder.answerView.setMaxLines(Integer.MAX_VALUE);
                holder.answerView.setEllipsize(null);
            } else {
                holder.answerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int pos) {
            bindItem(holder, pos);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class FaqViewHolder extends RecyclerView.ViewHolder {
            final TextView questionView;
            final TextView answerView;

            FaqViewHolder(View v) {
                super(v);
                questionView = v.findViewById(R.id.question_text);
                answerView = v.findViewById(R.id.answer_text);

                v.findViewById(R.id.item_container).setOnClickListener(this::onItemClick);
            }

            // Expands or collapses the answer of the clicked question
            private void onItemClick(View v) {
                // A row that is being removed or is awaiting layout reports NO_POSITION, so such
                // clicks are ignored. notifyItemChanged rebinds only the tapped row.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    FaqItem item = items.get(pos);
                    item.expanded = !item.expanded;
                    FaqAdapter.this.notifyItemChanged(pos);
                }
            }
        }
    }
}
