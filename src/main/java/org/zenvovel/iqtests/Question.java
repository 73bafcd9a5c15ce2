/*
 * Holds one multiple-choice test item parsed from a JSON object string, and lets it travel between
 * Android components as a Parcelable. The string constructor reads required keys, whose absence
 * aborts parsing, and optional keys, which fall back to defaults. The image and sub-image settings
 * for the question and its choices are read as one group. ChoiceSettings keeps the layout and
 * texts of the answer choices. writeToParcel and CREATOR must handle the same fields in the same
 * order, so a new field has to be added to both at the same place.
 */
package org.zenvovel.iqtests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Parcelable
{
	/**
	 * Defaults used by CREATOR before it overwrites every parcelled field; typeName is not
	 * parcelled and keeps its constant.
	 */
	Question() 
	{
		typeName = "TestItem";
		questionId = 0;
		text = "Text of test.";
		imagePath = "";
		correctAnswer = 4;
		hint = "";
		answer = "Answer";
		tags = new String[0];
		difficulty = 0;
		subplotX = 0;
		subplotY = 0;
		subplotIndex = 0;
		answerSubplot = 0;
		subplotRemWhite = 0;
		subplotRemEdge = 0;
		choicesPerColumn = 0;
		choices = new ChoiceSettings();
	}
	
	/**
	 * Starts from the same defaults as the no-argument constructor, so a string that fails to
	 * parse still yields a usable object.
	 */
	Question(String s) 
	{
		typeName = "TestItem";
		questionId = 0;
		text = "Text of test.";
		imagePath = "";
		correctAnswer = 4;
		hint = "";
		answer = "Answer";
		tags = new String[0];
		difficulty = 0;
		subplotX = 0;
		subplotY = 0;
		subplotIndex = 0;
		answerSubplot = 0;
		subplotRemWhite = 0;
		subplotRemEdge = 0;
		choicesPerColumn = 0;
		choices = new ChoiceSettings();
		
		JSONObject json;
		try {
			
			// A failure the inner blocks do not catch, such as a missing id, mc_number or
			// correct_answer or a malformed string, jumps to the empty outer catch. Fields read so
			// far keep their parsed values and the rest keep the defaults. For example, a missing
			// correct_answer leaves correctAnswer at 4 while text and choices are already parsed.
			json = new JSONObject (s);
			questionId = json.getInt("id");
			
			try {
				text = json.getString("q_text");
			} catch (JSONException e1) {
				text = "";
			}
			
			choices.count = json.getInt("mc_number");
			
			// The group is all or nothing. If any key is missing, the values already read are
			// overwritten by the fallback: a single 1 by 1 grid using sub-image 1, with both trim
			// values 0.
			try {
				imagePath = json.getString("image_path");
				subplotX = json.getInt("subplot_x");
				subplotY = json.getInt("subplot_y");
				subplotIndex = json.getInt("q_subplot");
				subplotRemWhite = json.getInt("q_subplot_remwhite");
				subplotRemEdge = json.getInt("q_subplot_remedge");
				
				choices.subplot = json.getInt("mc_subplot");
				choices.subplotX = json.getInt("mc_subplot_x");
				choices.subplotY = json.getInt("mc_subplot_y");
				choices.subplotRemWhite = json.getInt("mc_subplot_remwhite");
				choices.subplotRemEdge = json.getInt("mc_subplot_remedge");
			} catch (JSONException e1)
			{
				imagePath = "";
				subplotX = 1;
				subplotY = 1;
				subplotIndex = 1;
				subplotRemWhite = 0;
				subplotRemEdge = 0;				
				choices.subplot = 1;
				choices.subplotX = 1;
				choices.subplotY = 1;
				choices.subplotRemWhite = 0;
				choices.subplotRemEdge = 0;
			}
			
			try {
				answerSubplot = json.getInt("ans_subplot");
			} catch (JSONException e1)
			{
				answerSubplot = 0;
			}
			

			try {
				choicesPerColumn = json.getInt("choice_percol");
			} catch (JSONException e1)
			{
				// Falls back to 1 here, unlike the 0 set by the no-argument constructor.
				choicesPerColumn = 1;
			}
			
			if (choices.count > 0)
				try { 
					
					// If mc_text is missing, texts stays the empty array from ChoiceSettings. When
					// count is 0 or less, mc_text is never read.
					JSONArray texts = json.getJSONArray("mc_text");
					// Sized by mc_number, not by the JSON array. With mc_number 4 and three texts,
					// the last slot stays null; texts beyond the fourth are dropped.
					choices.texts = new String[choices.count];
					for (int i = 0; i < Math.min(texts.length(), choices.count); i++) {
						choices.texts[i] = texts.getString(i);
					}
			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			correctAnswer = json.getInt("correct_answer");
			
			try {
				hint = json.getString("hint");
			} catch (JSONException e1) {
				hint = "";
			}
			
			try {
				answer = json.getString("answer");
			} catch (JSONException e1) {
				answer = "";
			}
			
			try {
				JSONArray tags_ = json.getJSONArray("tag");
				// An empty tag array keeps the empty default, while a missing or non-array tag
				// sets tags to null.
				if (tags_.length() > 0) {
					tags = new String[tags_.length()];
					for (int i = 0; i < tags_.length(); i++) {
						tags[i] = tags_.getString(i);
					}
				}
			} catch (JSONException e1) {
				tags = null;
			}
			
			try {
				difficulty = json.getInt("difficulty");
			} catch (JSONException e1) {
				difficulty = 0;
			}
			
		} catch (JSONException e) {
		}
	}
	
	private final String typeName;
	public int questionId;
	public String text;
	public String imagePath;
	public int correctAnswer;
	public String hint;
	public String answer;
	public String[] tags;
	
	public int difficulty;
	public int subplotX;
	public int subplotY;
	public int subplotIndex;
	public int answerSubplot;
	public int subplotRemWhite;
	public int subplotRemEdge;
	public int choicesPerColumn;
	/**
	 * A non-static inner class, so each instance belongs to a Question. count starts at 4 until
	 * mc_number or a parcel overwrites it.
	 */
	public class ChoiceSettings {
		public int subplot;
		public int subplotX;
		public int subplotY;
		public int subplotRemWhite;
		public int subplotRemEdge;		
		public String[] texts;
		public int count;
		
		public ChoiceSettings() {
			subplot = 0;
			subplotX = 0;
			subplotY = 0;
			subplotRemWhite = 0;
			subplotRemEdge = 0;
			texts = new String[0];
			count = 4;
		}
	};
	
	public ChoiceSettings choices;
	
	public int describeContents() {
		return 0;
	}		
	
	public String toString() {
		// Produces the id, a colon, the text and two commas, then count, texts, correct answer,
		// hint, answer, tags and difficulty separated by commas. For example: "7:Which?,,4,[a, b,
		// c, d],2,,,[],0".
		return questionId + ":" +
				text + ",," +
				choices.count + "," +
				Arrays.toString(choices.texts) + "," +
				correctAnswer + "," +
				hint + "," +
				answer + "," +
				Arrays.toString(tags) + "," +
				difficulty;				
	}
	
	/**
	 * The flags argument is not used. tags and choices.texts may be null; writeStringArray records
	 * that, and createStringArray restores null.
	 */
	public void writeToParcel(Parcel out, int flat) {
		out.writeInt(questionId);
		out.writeString(text);
		out.writeString(imagePath);
		out.writeInt(correctAnswer);
		out.writeString(hint);
		out.writeString(answer);
		out.writeStringArray(tags);
		out.writeInt(difficulty);
		out.writeInt(subplotX);
		out.writeInt(subplotY);
		out.writeInt(subplotIndex);
		out.writeInt(answerSubplot);
		out.writeInt(subplotRemWhite);
		out.writeInt(subplotRemEdge);
		out.writeInt(choicesPerColumn);

		out.writeInt(choices.subplot);
		out.writeInt(choices.subplotX);
		out.writeInt(choices.subplotY);
		out.writeInt(choices.subplotRemWhite);
		out.writeInt(choices.subplotRemEdge);
		out.writeStringArray(choices.texts);
		out.writeInt(choices.count);
	}
	
	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		public Question createFromParcel(Parcel in) {
			Question result = new Question();
			
			result.questionId = in.readInt();
			result.text = in.readString();
			result.imagePath = in.readString();
			result.correctAnswer = in.readInt();
			result.hint = in.readString();
			result.answer = in.readString();
			result.tags = in.createStringArray();
			result.difficulty = in.readInt();
			result.subplotX = in.readInt();
			result.subplotY = in.readInt();
			result.subplotIndex = in.readInt();
			result.answerSubplot = in.readInt();
			result.subplotRemWhite = in.readInt();
			result.subplotRemEdge = in.readInt();
			result.choicesPerColumn = in.readInt();
			
			result.choices.subplot = in.readInt();
			result.choices.subplotX = in.readInt();
			result.choices.subplotY = in.readInt();
			result.choices.subplotRemWhite = in.readInt();
			result.choices.subplotRemEdge = in.readInt();
			result.choices.texts = in.createStringArray();
			result.choices.count = in.readInt();
			
			return result;
		}
		
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};				
}
