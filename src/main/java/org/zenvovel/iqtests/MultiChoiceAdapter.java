/*
 * Drives the grid of answer choices for one item. setData supplies the image, the question, the
 * shown order and the current selection, and getView draws each cell from a sub-image cut from
 * that bitmap plus an optional text. Callers set correctIndex, wrongIndex, answerState, disabled
 * and the image size directly on the public fields. These changes appear when the list redraws,
 * which selectChoice and setData trigger with notifyDataSetChanged. Background colours mark the
 * selection before evaluation and the right or wrong outcome after it.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MultiChoiceAdapter extends BaseAdapter 
{
	public Bitmap bitmap;		//Bitmap with the answers
	public Question question;	//Question with number etc.
	/**
	 * Pixel size forced onto each choice image in getView; both stay 0 until a caller sets them.
	 */
	public int imageWidth;
	public int imageHeight;
	/**
	 * -1 means nothing is selected; getView compares it with the cell position.
	 */
	public int selectedIndex; 	// currently selected choice

	public int correctIndex;	// index of the correct choice
	public int wrongIndex;		// vybraný špatný index odpovedi z následujících 
	public double scale = 0.5;
	private int choiceCount;	//number of answers to choose from	
	private final Context context;
	public String[] texts = null;	
	// order in which the choices are shown
	private List<Integer> indices;
	
	private final String logTag = "multiChoiceAdapter";
	// 0 while no answer has been evaluated
	public int answerState = 0;

	public Boolean disabled = false;

	
	public MultiChoiceAdapter(Context context) {
		this.context = context;
		selectedIndex = -1; 
	}
		

	
	/**
	 * Returns correctIndex so the caller can compare it with the chosen index at once; the
	 * highlight appears on the redraw that notifyDataSetChanged requests.
	 */
	public int selectChoice(int index) {
		selectedIndex = index;
		
		this.notifyDataSetChanged();

		return correctIndex;
	}
	
	public void setData(Bitmap bitmap, Question question, int selectedIndex, double scale, 
			List<Integer> indices) {
		this.bitmap = bitmap;
			
		this.choiceCount = question.choices.count;		
		// The correctIndex field is not changed here, so callers set it separately.
		this.selectedIndex = selectedIndex;
		
		this.texts = question.choices.texts;
		
		this.question = question;		
		this.scale = scale;
		this.indices = indices;
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int result = 0;
		// With no indices set the grid is empty, so getView is not asked for cells before setData.
		if (indices != null) 
			result = indices.size();
		return result;
	}

	@Override
	public Object getItem(int position) {
		return indices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the choice number stored at this position, not the position itself.
		return indices.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout layout = (RelativeLayout)convertView;
		if (layout == null)
		{
			//Inflate the view
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			layout = (RelativeLayout) layoutInflater.inflate(
					R.layout.single_choice, parent, false);
		}
				
		TextView text = (TextView) layout.findViewById(R.id.text);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		
		// Texts are looked up by display position. Positions past the end of the array get an
		// empty string, so a recycled cell does not keep old text.
		if (texts != null)			
			if (position < texts.length)
				text.setText(texts[position]);
			else text.setText("");		
		
		if (bitmap != null)
		{
			final int bitmapWidth = bitmap.getWidth();
			final int bitmapHeight = bitmap.getHeight();
			
			// Sub-images are numbered from 1, so position 0 takes sub-image 1 of the subplotX by
			// subplotY grid.
			image.setImageBitmap(TestUtil.getSubplot(bitmap, question.choices.subplotX, question.choices.subplotY, position+1));			
			image.getLayoutParams().height = imageHeight;
			image.getLayoutParams().width = imageWidth;
		}
		else
		{
			// Without a bitmap the cell becomes a bordered text box with 8-pixel padding.
			image.setImageBitmap(null);
			layout.setPadding(8, 8, 8, 8);
			text.setBackgroundResource(R.drawable.border1);
			text.setPadding(8, 8, 8, 8);
		}
		
		// disabled overrides every other state and leaves each cell white.
		if (disabled)
		{
			layout.setBackgroundColor(Color.WHITE);			
		}
		else
		{
			// Before evaluation only the selected cell is light blue. After it, the correct cell
			// is green and a distinct wrong pick is red. The other cells stay white, or turn pale
			// yellow when wrongIndex is -1.
			if (answerState == 0)
			{
				if (position != selectedIndex)
					layout.setBackgroundColor(Color.WHITE);		
				else
					layout.setBackgroundColor(Color.rgb(200, 230, 255));		
			}
			else
			if (position == correctIndex)
				layout.setBackgroundColor(Color.rgb(190, 255, 190));
			else  {
				if (position == wrongIndex && correctIndex != wrongIndex) 
					layout.setBackgroundColor(Color.rgb(255, 190, 190));
				else				
					if (wrongIndex != -1)
						layout.setBackgroundColor(Color.WHITE);
					else							
						layout.setBackgroundColor(Color.rgb(255, 255, 204));
			}
		}
		return layout;
	}
	
}
