/*
 * Lists the latest version's lections that have a non-zero status, each with its size and a delete
 * button. setupContent creates a LectionManager with this activity as its owner and builds the
 * filtered list. A delete tap passes the row's lection to lectionManager.removeLection. The
 * LectionOwner callback onDataChanged rebuilds the list and refreshes the adapter. The adapter
 * reads the lections field directly, so the new list is used once the adapter is notified.
 */
package ru.caltevan.caltevan;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class LectionDeleteActivity extends BaseActivity implements View.OnClickListener, LectionManager.LectionOwner {

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * Scaled once and reused by every row.
     */
    private Drawable placeholderIcon;
    LectionManager lectionManager;
    /**
     * loadLections replaces this list rather than editing it; adapter positions index into it.
     */
    ArrayList<LectionManager.LectionState> lections;

    // Keeps only the lections that are present on the device
    private void loadLections() {
        ArrayList<Lesson> desc = VersionHistory.getInstance().getLatest().getThemes();
        ArrayList<LectionManager.LectionState> states = lectionManager.buildStates(desc);
        lections = new ArrayList<>();
        // States with status 0 are dropped; the rest keep the order of getThemes.
        for (LectionManager.LectionState state : states) {
            if (state.status != 0) {
                lections.add(state);
            }
        }
    }

    @Override
    void setupContent() {
        setContentView(R.layout.activity_lection_delete);
        placeholderIcon = AppUtils.getScaledIcon(this, R.drawable.ic_delete);

        lectionManager = new LectionManager(this);
        loadLections();

        recyclerView = findViewById(R.id.lection_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        adapter = new LectionAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDataChanged() {
        loadLections();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        View parent = v;
        // This climbs from the tapped view to the row that is a direct child of the list, so taps
        // on the nested delete button resolve to their row.
        while (parent.getParent() != recyclerView) {
            parent = (View) parent.getParent();
        }

        int pos = recyclerView.getChildAdapterPosition(parent);
        // A negative position means the row is stale and the click is ignored.
        if (pos >= 0) {
            Lesson lection = lections.get(pos).lection;
            switch (v.getId()) {
                case R.id.delete_button: {
                    lectionManager.removeLection(lection);
                    break;
                }
            }
        }
    }

    class LectionAdapter extends RecyclerView.Adapter<LectionAdapter.LectionViewHolder> {

        @Override
        public LectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lection_delete, parent, false);
            return new LectionViewHolder(v);
        }

        public void bindLection(LectionViewHolder holder, int pos) {
            LectionManager.LectionState state = lections.get(pos);
            Lesson lection = state.lection;
            holder.deleteButton.setImageDrawable(placeholderIcon);
            holder.deleteButton.setVisibility(View.VISIBLE);
            String formattedSize = AppUtils.formatBytes(state.size, true);
            // Locale.ROOT keeps the digits plain. For example, lection 3 titled "Cells" reads "3.
            // Cells (" plus the formatted size plus ")".
            String title = String.format(Locale.ROOT, "%d. %s (%s)", lection.number,
                    lection.title, formattedSize);
            holder.titleView.setText(title);
        }

        @Override
        public void onBindViewHolder(LectionViewHolder holder, int pos) {
            bindLection(holder, pos);
        }

        @Override
        public int getItemCount() {
            return lections.size();
        }

        class LectionViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final ImageButton deleteButton;

            LectionViewHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.title_text);
                deleteButton = v.findViewById(R.id.delete_button);

                // The container and the button share the activity listener, but onClick acts only
                // on delete_button.
                v.findViewById(R.id.item_container).setOnClickListener(LectionDeleteActivity.this);
                deleteButton.setOnClickListener(LectionDeleteActivity.this);
            }
        }
    }
}
