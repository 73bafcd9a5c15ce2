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

public class TestListAdapter extends BaseAdapter
{
	private final List<TestGroup> entries = new ArrayList<TestGroup>();
	private final Context context;
	

	public TestListAdapter(Context context) {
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
			testTitleView = (RelativeLayout) layoutInflater.inflate(R.layout.test_title, parent, false);
		}
				
		//Set title
		TextView title = (TextView) testTitleView.findViewById(R.id.title);
		// Both texts are cleared first because convertView may still hold another entry's values.
		TextView results = (TextView) testTitleView.findViewById(R.id.last_result);
		TextView progress = (TextView) testTitleView.findViewById(R.id.progress);
		title.setText(entry.subtitle);
		results.setText("");
		progress.setText("");
		
		
		
		String text = "";		
		// With currentTest 0, only an untried test (finishCount 0) gets "Not tried!". Otherwise
		// progress reads like "Progress:3/10".
		if (entry.currentTest == 0)
		{
			if (entry.finishCount == 0)
				text = context.getResources().getString(R.string.Not_tried) + "!";
		}
		else
		{
			text = context.getResources().getString(R.string.Progress) + ":" + entry.countAnswered() + "/" + entry.tests.length;											
		}
				
		// Appended after a newline, so with currentTest 0 and a stored score the text starts with
		// a blank line. It shows lastCorrect out of the test count, e.g. 7/10.
		if (entry.finishCount != 0)
			text += "\n" +context.getResources().getString(R.string.Last_score) + ":" + entry.lastCorrect + "/" + entry.tests.length;
		
		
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
