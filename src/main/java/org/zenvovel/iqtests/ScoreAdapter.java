/*
 * Feeds a grid of test groups, one cell per group showing its subtitle, its first or last stored
 * score and its icon. Entries are appended with addEntry, which refreshes the grid at once. When
 * the caller sets showIqScore directly, each score text also gets an IQ figure from QBook.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScoreAdapter extends BaseAdapter
{
	private final List<TestGroup> entries = new ArrayList<TestGroup>();
	private final Context context;
	/**
	 * Read on each getView call, so after changing it the caller must trigger a redraw for cells
	 * to update.
	 */
	public Boolean showIqScore = false;
	

	public ScoreAdapter(Context context) {
		this.context = context;
	}

	public void addEntry(TestGroup entry){
		entries.add(entry);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TestGroup entry = (TestGroup) getItem(position);
		
		// inflate the item layout
		RelativeLayout testTitleView = (RelativeLayout) convertView;
		if (testTitleView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			testTitleView = (RelativeLayout) layoutInflater.inflate(R.layout.test_title_for_score_grid, parent, false);
		}
				
		//Set title
		TextView title = (TextView) testTitleView.findViewById(R.id.title);
		TextView results = (TextView) testTitleView.findViewById(R.id.score);
		title.setText(entry.subtitle);
		results.setText("");
		
		String text = "";
		
		// finishCount 0 shows "score:?", 1 shows the first score, and above 1 the last score replaces
		// the first text entirely. A negative value leaves the cell empty.
		if (entry.finishCount == 0)
			text = "score:?";
		
		if (entry.finishCount > 0 )
		{
			// Adjusted scores are scaled by 1000 and rounded, so 0.8534 shows as 853. The second
			// argument to computeScore is 0 here for the first score.
			text = "First score:\n " + (int) Math.round(entry.firstAdjustedScore() * 1000.0);
			if (showIqScore == true)
				text += "\n IQ score: " + QBook.computeScore(entry.id, 0);
		}
		
		if (entry.finishCount > 1 )
		{
			// Replaces the first-score text rather than adding to it, and asks computeScore for
			// the last score with argument 1.
			text = "Last score:\n " + (int) Math.round(entry.lastAdjustedScore() * 1000.0);
			if (showIqScore == true)
				text += "\n IQ score: " + QBook.computeScore(entry.id, 1);
		}
		
		results.setText(text);
		
		//Set icon of the test		
		final String iconName = entry.icon;
		// An empty icon name clears a recycled view's previous icon. A null name throws.
		if(!(iconName.length() == 0)) {
			final ImageView iconiView = (ImageView) testTitleView.findViewById(R.id.icon);
			iconiView.setImageDrawable(TestUtil.getDrawableByName(context, iconName));
		} else {
			((ImageView) testTitleView.findViewById(R.id.icon)).setImageDrawable(null);
		}

		return testTitleView;
	}
	
	
}
