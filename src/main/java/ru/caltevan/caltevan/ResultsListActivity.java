/*
 * Shows the locally stored test results as a sortable list and opens one of them in
 * ResultsViewerActivity when tapped. setupContent reads the JSON array from AppPrefs and wraps
 * each object in a ResultEntry. The same list object is given to ResultsAdapter, so sortResults
 * can sort it in place and then call notifyDataSetChanged. A menu action opens a single-choice
 * dialog that sets sortMode and sorts again. Each row shows the theme, start time, error count,
 * version, a colour-coded state and whether the result's uuid is known to the server.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ResultsListActivity extends BaseActivity implements View.OnClickListener {
    
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    
    /**
     * Shared by reference with ResultsAdapter, so it must be changed in place rather than
     * replaced.
     */
    private final ArrayList<ResultEntry> results = new ArrayList<>();
    
    private Menu menu;
    
    /**
     * 0 sorts by start time and 1 sorts by theme number. These match the positions of the two sort
     * dialog entries.
     */
    private int sortMode = 0;
    
    private static class ResultEntry
    {
		final JSONObject json;
		int theme;
        String start;

        /**
         * Reads theme and start up front so that sorting does not parse JSON. A missing key
         * throws, which fails loading the whole list.
         */
        ResultEntry(JSONObject json)
        {
            this.json = json;
			
			try {
				theme = json.getInt("theme");
				start = json.getString("start");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }
    }
    
    /**
     * The menu title is updated first. When this runs from setupContent, the menu may not exist
     * yet, and onCreateOptionsMenu sets the title later.
     */
    private void sortResults() {
    	updateSortMenuTitle();
    	
		Collections.sort(results, new Comparator<ResultEntry>() {
			public int compare(ResultEntry o1, ResultEntry o2) {
				
				// Equal themes fall through to a start comparison, so in theme mode entries are
				// ordered by theme and then by start. For (3,"b"), (1,"c"), (3,"a"), theme mode
				// gives (1,"c"), (3,"a"), (3,"b"), and date mode gives "a", "b", "c".
				if (sortMode == 0 || Integer.valueOf(o1.theme).equals(o2.theme))
				    return o1.start.compareTo(o2.start);
				
				return Integer.valueOf(o1.theme).compareTo(o2.theme);
			}
		});
		
		adapter.notifyDataSetChanged();
	}
    
    private void updateSortMenuTitle() {
		// Menu is null until onCreateOptionsMenu has run.
		if (menu == null)
			return;
		
		if (sortMode == 0)
	        menu.findItem(R.id.action_sort).setTitle("По дате");
	    else
		    menu.findItem(R.id.action_sort).setTitle("По темам");
    }
    
    @Override
    void setupContent() {
	    setContentView(R.layout.activity_results_list);
	    
	    recyclerView = findViewById(R.id.results_list);
	
	    recyclerView.setHasFixedSize(true);
	
	    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	
	    JSONArray data = AppPrefs.getResults(this);
	    
	    for (int i = 0; i < data.length(); i++) {
		    JSONObject item = null;
		    
		    try {
			    item = data.getJSONObject(i);
			    
		    } catch (JSONException e) {
			    e.printStackTrace();
		    }
		    
		    ResultEntry entry = new ResultEntry(item);
		    results.add(entry);
	    }
	
	    adapter = new ResultsAdapter(results);
	    recyclerView.setAdapter(adapter);
	    
	    // Sorting after the adapter is attached, so the first sort both orders the list and
	    // refreshes the view.
	    sortResults();
    }
    
    @Override
    public void onClick(View v) {
	    // maybe the element itself
	    View item = v;
	    
	    // walk up to the direct child of the list
	    while (true) {
	    	if (item.getParent() == recyclerView)
	    	    break;
	    	
	    	item = (View)v.getParent();
	    }

	    // finding the element position
	    int position = recyclerView.getChildAdapterPosition(item);
	    
	    // getChildAdapterPosition returns a negative value when the row is not tied to an adapter
	    // position, for example while it is being removed.
	    if (position < 0)
	    	return;
	    
	    ResultEntry entry = results.get(position);
	    JSONObject result = entry.json;
	    
	    Intent viewerActivity = new Intent(getApplicationContext(), ResultsViewerActivity.class);
	    
	    // The result is passed as a JSON string, which ResultsViewerActivity parses again.
	    viewerActivity.putExtra("result", result.toString());
	    startActivity(viewerActivity);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
		getMenuInflater().inflate(R.menu.menu_results_list, menu);
		
		// Kept so that later sorts can update the menu title.
		this.menu = menu;
		updateSortMenuTitle();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected menu item opens the sort dialog, with no check of which item it was.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);
		adapter.add("Сортировать по дате сдачи");
		adapter.add("Сортировать по номерам тем");
		
		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The index of the chosen item becomes the mode: 0 is by date, 1 is by theme.
				sortMode = whichButton;
				sortResults();
			}
		});
		
		builder.show();
		
		return true;
	}
    
    class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {
	
	    private final ArrayList<ResultEntry> results;
	
	    ResultsAdapter(ArrayList<ResultEntry> results) {
		    this.results = results;
	    }
	    
	    class ResultViewHolder extends RecyclerView.ViewHolder {
			
		    final TextView themeView;
		    final TextView startView;
		    final TextView errorsView;
		    final TextView stateView;
		    final TextView sentView;
		    final TextView versionView;
		    
		    ResultViewHolder(View itemView) {
			    super(itemView);
			    
			    themeView = itemView.findViewById(R.id.text_theme);
			    startView = itemView.findViewById(R.id.text_start);
			    errorsView = itemView.findViewById(R.id.text_errors);
			    stateView = itemView.findViewById(R.id.text_state);
			    sentView = itemView.findViewById(R.id.text_sent);
			    versionView = itemView.findViewById(R.id.text_version);
		    }
	    }
	
	    @Override
	    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	
		    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result, parent, false);
		    // The click is set on the inner result_row view. The activity's onClick then finds the
		    // row's direct child of the list to get its position.
		    v.findViewById(R.id.result_row).setOnClickListener(ResultsListActivity.this);
		    
		    return new ResultViewHolder(v);
	    }
	
	    @Override
	    public void onBindViewHolder(ResultViewHolder holder, int position) {
		    bindItem(holder, position);
	    }
	
	    public void bindItem(ResultViewHolder holder, int position) {
		    try {
			    ResultEntry entry = results.get(position);
			    JSONObject item = entry.json;
			    
			    String theme = "Тема " + item.getInt("theme");
			    holder.themeView.setText(theme);
			
			    String start = item.getString("start");
			    holder.startView.setText(start);
			    
			    String errors = "Ошибок: " + item.getInt("errors") + " (" + item.getInt("percent") + "%)";
			    holder.errorsView.setText(errors);
			    
			    String version = "ver. " + item.getString("questions_version");
			    holder.versionView.setText(version);
			    
			    int stateCode = item.getInt("state");
			    
			    if (stateCode == 1) {
				    holder.stateView.setText("прерван");
				    // An interrupted result uses the sent label's current colour as a neutral
				    // colour. The other states use fixed green, orange and red.
				    holder.stateView.setTextColor(holder.sentView.getCurrentTextColor());
			    } else if (stateCode == 2) {
				    holder.stateView.setText("зачёт");
				    holder.stateView.setTextColor(Color.rgb(0x2b, 0x67, 0x11));
			    } else if (stateCode == 3) {
				    holder.stateView.setText("условно");
				    holder.stateView.setTextColor(Color.rgb(0xff, 0x8c, 0x00));
			    } else if (stateCode == 4) {
				    holder.stateView.setText("незачёт");
				    holder.stateView.setTextColor(Color.RED);
			    }
			    
			    String uuid = item.getString("uuid");
			    
			    String sent = "";
			    
			    // A result is labelled as sent only if AppPrefs knows its uuid as a server uuid.
			    // Otherwise the label is set to empty, which clears text left from a recycled row.
			    if (AppPrefs.isServerUuid(ResultsListActivity.this, uuid))
			    	sent = "Отправлен";
			    
			    holder.sentView.setText(sent);
			    
		    } catch (JSONException e) {
			    // A missing key in a stored result makes binding throw instead of showing a
			    // partial row.
			    throw new RuntimeException(e);
		    }
	    }
	
	    @Override
	    public int getItemCount() {
		    return results.size();
	    }
    }
}
