/*
 * Feeds a grid of per-item results. Each added answer code becomes one cell that shows its
 * position as a 1-based number and an icon for correct, wrong or unanswered. Codes are appended in
 * order with addAnswer, and the position in the list is the cell's position in the grid.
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

public class AnswerGridAdapter extends BaseAdapter {

	
	private final List<Integer> answers = new ArrayList<Integer>();		//0..unanswered, 1..correctly answered, -1..incorrectly answered
	private final Context context;
	
	public AnswerGridAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Does not call notifyDataSetChanged, so a grid already showing this adapter picks up new
	 * answers only on its next refresh.
	 */
	public void addAnswer(Integer answer){
		answers.add(answer);		
	}

	@Override
	public int getCount() {
		int result = answers.size();
		return result;
	}

	@Override
	public Object getItem(int position) {
		return answers.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Integer answer = (Integer) getItem(position);
				
		RelativeLayout testResultView = (RelativeLayout) convertView;
		if (testResultView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			testResultView = (RelativeLayout) layoutInflater.inflate(R.layout.test_result, parent, false);
		}
		TextView testNumber = (TextView) testResultView.findViewById(R.id.test_number);
		// Positions from 0 up to 9 get a leading space before the number. For example, position 2
		// shows " 3." and position 12 shows "13.".
		if (position <= 9)
			testNumber.setText(" " + (position + 1) + ".");
		else
            testNumber.setText((position + 1) + ".");
			
		//Set the answer icon
		ImageView answeriView = (ImageView) testResultView.findViewById(R.id.icon);
			
		// Unboxing throws if a null was added. A code other than -1, 0 or 1 sets no icon, so a
		// recycled cell keeps the icon it last showed.
		switch (answer) {
			
			case -1: answeriView.setImageResource(R.drawable.nok_icon); break;		
			case 0: answeriView.setImageResource(R.drawable.unans_icon); break;
			case 1: answeriView.setImageResource(R.drawable.ok_icon); break;
		}
		
		
		
		return testResultView;		
	}	
	
}
