/*
 * Holds one test group: metadata read from JSON, the list of question links, and per-question
 * progress arrays sized from that list. viewMode selects whether navigation moves currentTest
 * (mode 0) or reviewIndex. Scoring reads tests_complete, which must hold a loaded Question per
 * position first. buildRequestParams packages first-attempt results, timing and user profile
 * fields with a SHA-256 check value. The whole state is Parcelable, written and read in one fixed
 * field order.
 */
package org.zenvovel.iqtests;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestGroup implements Parcelable {
	public int id = 0;
	public String title = "";
	public String subtitle = "";
	public String category = "";
	public String icon = "";
	public int difficulty = 0;
	public int time = 0;
	public String descFileName = "";
	public static final Parcelable.Creator<TestGroup> CREATOR
	= new Parcelable.Creator<TestGroup>() {
		public TestGroup createFromParcel(Parcel in) {
			return new TestGroup(in);
		}

		public TestGroup[] newArray(int size) {
			return new TestGroup[size];
		}
	};


	/**
	 * Defaults to an empty array, so the arrays sized from tests.length are still created when the
	 * JSON has no tests.
	 */
	public String tests[] = new String[0];

	public String[] tags;
	public int viewMode;
	public int reviewIndex = 0;
	public int currentTest = 0;
	public int timeLeft = 0;
	public int firstTimeSpent = 0;
	public int lastTimeSpent = 0;
	public int finished = 0;
	public int submitted = 0;
	public int finishCount = 0;
	public int lastCorrect = 0;
	public int bestAttempts = 0;
	public int totalAttempts = 0;
	public int firstChoices[];
	public int timeSpentPerQuestion[];
	public int userChoices[];
	public int starts[];
	public int times[];
	/**
	 * Allocated with null entries; imageUrl and scoreAnswers dereference them, so each must be
	 * filled before those calls.
	 */
	public Question tests_complete[];
	/**
	 * tests is assigned before initArrays because every progress array takes its length from it;
	 * the given choices array is stored as is.
	 */
	TestGroup(String t, String im, String[] links, String[] tg, int dif,
			int vmode, int testIndex,int[] choices) {
		title = t;
		icon = im;
		tests = links;
		tags = tg;
		difficulty = dif;
		viewMode = vmode;
		currentTest = testIndex;
		userChoices = choices;
		initArrays();
		tests_complete = new Question[tests.length];
	}
	/**
	 * Each optional key falls back to a default: title "Test", difficulty 5, empty strings and
	 * zero ids. A missing or empty tests array is logged and leaves tests empty.
	 */
	TestGroup(String json) {
		JSONObject jTest;
		JSONArray jTestLinks, jTags;
		try {
			jTest = new JSONObject(json);
			try {
				title = jTest.getString("title");
			}
			catch (JSONException e) {
				title = "Test";
			}
			try {
				difficulty = jTest.getInt("difficulty");
			}
			catch (JSONException e) {
				difficulty = 5;
			}
			try {
				category = jTest.getString("category");
			}
			catch (JSONException e) {
				category = "";
			}
			try {
				subtitle = jTest.getString("subtitle");
			}
			catch (JSONException e) {
				subtitle = "";
			}
			try {
				descFileName = jTest.getString("descfilename");
			}
			catch (JSONException e) {
				descFileName = "";
			}
			try {
				icon = jTest.getString("icon");
			}
			catch (JSONException e) {
				icon = "";
			}
			
			try {
				id = jTest.getInt("id");;
			}
			catch (JSONException e) {
				id = 0;
			}
			try {
				time = jTest.getInt("time");
				// timeLeft starts equal to time only when the key is present; otherwise it keeps
				// 0.
				timeLeft = time;
			}
			catch (JSONException e) {
				time = 0;
			}
			jTestLinks = null;
			try {
				jTestLinks = jTest.getJSONArray("tests");
			}
			catch (JSONException e) {
				Log.e("TestGroupItem", "cannot find tests in json"+e.toString());

			}
			if (jTestLinks != null && jTestLinks.length() > 0) {
				tests = new String[jTestLinks.length()];
				int k;
				for (k=0;k<jTestLinks.length();k++)
					tests[k] = jTestLinks.getString(k);


			}
			else
				Log.e("TestGroupItem", "length of test list is zero.");

			// No inner catch here, so a missing tag array jumps to the outer handler and leaves
			// tags null; every field parsed before it stays set.
			jTags = jTest.getJSONArray("tag");
			if (jTags.length() > 0) {
				tags = new String[jTags.length()];
				for (int k=0;k<jTags.length();k++)
					tags[k] = jTags.getString(k);
			}
		} catch (JSONException e) {
			Log.e("TestGroupItem", "bad test group json: "+e.toString());
		}
		// Runs even after a parse failure, so userChoices and the other arrays always match the
		// final tests length.
		viewMode = 0;
		currentTest = 0;
		userChoices = new int[tests.length];
		java.util.Arrays.fill(userChoices, 0);
		initArrays();
		tests_complete = new Question[tests.length];

	}
	private void initArrays() {
		firstChoices = new int[tests.length];
		java.util.Arrays.fill(firstChoices, 0);
		timeSpentPerQuestion = new int[tests.length];
		java.util.Arrays.fill(timeSpentPerQuestion, 0);
		starts = new int[tests.length];
		java.util.Arrays.fill(starts, 0);
		times = new int[tests.length];
		java.util.Arrays.fill(times, 0);
	}


	/**
	 * Keeps only the last path segment of the stored link and appends it to the fixed tests base
	 * URL. For example, "a/b/q12.html" becomes the base plus "q12.html".
	 */
	public String testUrl(int pos) {
		if (pos >= tests.length)
			return null;
		else {
			String[] str_parts = tests[pos].split("/");
			return "http://tests.example/tests/"+str_parts[str_parts.length - 1];
		}
	}
	public void resetChoices() {
		java.util.Arrays.fill(userChoices, 0);
		currentTest = 0;
		
	}
	public int currentPosition() {
		if (viewMode == 0)
			return currentTest;
		else
			return reviewIndex;
	}
	/**
	 * Uses the last segment of the question's imagePath plus "_qawl.png". A null path, or one of
	 * length 0 or 1, falls back to the launcher image.
	 */
	public String imageUrl(int pos) {
		if (pos >= tests.length)
			return null;
		else {
			String image_path = tests_complete[pos].imagePath;
			if (image_path != null && image_path.length() > 1) {
				String str_parts[] = image_path.split("/");
				return "http://tests.example/test_images/"+str_parts[str_parts.length - 1]+"_qawl.png";
			}
			else
				return "http://tests.example/test_images/ic_launcher_512.png";
		}
	}

	public int testCount() {
		return tests.length;
	}
	/**
	 * Only the active index moves, but both are clamped to the last position.
	 */
	public void next() {
		if (viewMode == 0)
			currentTest += 1;
		else
			reviewIndex += 1;
		if (currentTest >= tests.length)
			currentTest = tests.length -1;
		if (reviewIndex >= tests.length)
			reviewIndex = tests.length - 1;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public void previous() {
		if (viewMode == 0)
			currentTest -= 1;
		else
			reviewIndex -= 1;
		if (currentTest < 0)
			currentTest = 0;
		if (reviewIndex < 0)
			reviewIndex = 0;		
	}
	/**
	 * A choice of 0 means unanswered.
	 */
	public int countAnswered() {
		int count_answered = 0;
		int i=0;
		for (i=0;i<userChoices.length;i++)
			if (userChoices[i] != 0)
				count_answered += 1;
		return count_answered;
	}
	
	/**
	 * Normalises by the summed difficulty. A correct answer adds its difficulty, and a wrong
	 * non-zero answer subtracts difficulty divided by that question's choice count. For example,
	 * difficulties 3 and 2, with the first correct and the second wrong out of 4 choices, give
	 * (3-0.5)/5 = 0.5. With no questions the result is 0/0, which is NaN.
	 */
	private double scoreAnswers(int choices[]) {
		int i;
		double score_answers = 0;
		double score_max = 0;
		for (i=0;i<tests_complete.length;i++) {
			score_max += tests_complete[i].difficulty;
			if (tests_complete[i].correctAnswer == choices[i])
				score_answers += tests_complete[i].difficulty;
			else if (choices[i] != 0) {
				score_answers -= (double) tests_complete[i].difficulty/tests_complete[i].choices.count ;
			}
		}
		return score_answers/score_max;
	}
	/**
	 * Scales the raw score by 1 plus a tenth of the relative gap between time and time spent. For
	 * example, time 600 and 300 spent give a factor of 1.05. A zero time limit leaves the score
	 * unscaled.
	 */
	public double lastAdjustedScore() {
		return scoreAnswers(userChoices)*(1+(time == 0 ? 0 : 0.1*Math.abs((double)(time - lastTimeSpent)/time)));
	}
	public double firstAdjustedScore() {
		return scoreAnswers(firstChoices)*(1+(time == 0 ? 0 : 0.1*Math.abs((double)(time - firstTimeSpent)/time)));
	}
	public HashMap buildRequestParams() {
		HashMap<String,String> params = new HashMap<String,String>();
		String userId = QBook.userId;
		String testId = Integer.toString(id);
		String results_str = WebUtil.joinInts(firstChoices);
		String time_per_q = WebUtil.joinInts(timeSpentPerQuestion);
		String time = Integer.toString(firstTimeSpent);
		// rHash covers the test id, user id, first-attempt results and time in this exact
		// concatenation, so changing any of them or their order changes the value.
		String hashInput = testId + userId + results_str + time + "HASH_SALT_PLACEHOLDER";
		String rHash = WebUtil.toHex(WebUtil.sha256(hashInput));
		params.put("testID",testId);
		params.put("userID", userId);
		params.put("results", results_str);
		params.put("timeSpent",time);
		params.put("timeSpent_per_q",time_per_q);
		params.put("locale", QBook.localeCountry);
		params.put("country_ip", QBook.ipCountryCode);
		params.put("country", QBook.userCountryCode);
		params.put("age", Integer.toString(QBook.userAge));
		params.put("edu", QBook.userEduCode);
		params.put("gender", QBook.userGender);
		// XOR-obfuscate the user token with a fixed key before sending
		String uStr = "WZ"+QBook.buildTag+"PN";
		byte[] uSeed = uStr.getBytes();
		byte[] uKey = "XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACE".getBytes();
		for (int i = 0;i<uSeed.length;i++)
			uSeed[i] = (byte) (uSeed[i] ^ uKey[i]);
		String uPassed = new String(uSeed);
		params.put("u", uPassed);
		params.put("rHash", rHash);
		return params;
	}
	public String toString() {
		return 
				title+","+icon+","+Arrays.toString(tests)+","+Arrays.toString(tags)+",Difficulty"+difficulty+",viewmode"+viewMode+",current test"+currentTest+",userchoices"+Arrays.toString(userChoices)+",";
	
	}
	/**
	 * Field order here is the contract that the Parcel constructor reads back. tests_complete
	 * relies on Question being Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(time);
		out.writeInt(timeLeft);
		out.writeInt(firstTimeSpent);
		out.writeInt(lastTimeSpent);
		out.writeInt(finished);
		out.writeInt(submitted);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(category);
		out.writeString(descFileName);
		out.writeString(icon);
		out.writeStringArray(tests);
		out.writeStringArray(tags);
		out.writeInt(difficulty);
		out.writeInt(viewMode);
		out.writeInt(currentTest);
		out.writeIntArray(userChoices);
		out.writeInt(finishCount);
		out.writeInt(lastCorrect);
		out.writeInt(totalAttempts);
		out.writeInt(bestAttempts);
		out.writeIntArray(firstChoices);
		out.writeIntArray(timeSpentPerQuestion);
		out.writeIntArray(starts);
		out.writeIntArray(times);
		out.writeTypedArray(tests_complete,0);
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; Question.CREATOR rebuilds the
	 * loaded questions.
	 */
	private TestGroup(Parcel in) {
		id = in.readInt();
		time = in.readInt();
		timeLeft = in.readInt();
		firstTimeSpent = in.readInt();
		lastTimeSpent = in.readInt();
		finished = in.readInt();
		submitted = in.readInt();
		title = in.readString();
		subtitle = in.readString();
		category = in.readString();
		descFileName = in.readString();
		icon = in.readString();
		tests = in.createStringArray();
		tags = in.createStringArray();
		difficulty = in.readInt();
		viewMode = in.readInt();
		currentTest = in.readInt();
		userChoices = in.createIntArray();
		finishCount = in.readInt();
		lastCorrect = in.readInt();
		totalAttempts = in.readInt();
		bestAttempts = in.readInt();
		firstChoices = in.createIntArray();
		timeSpentPerQuestion = in.createIntArray();
		starts = in.createIntArray();
		times = in.createIntArray();
		tests_complete = in.createTypedArray(Question.CREATOR);
	}
}
