/*
 * Builds one cube-folding puzzle: a flat net of six coloured tiles and a set of candidate
 * three-face cube views, one of them drawn from the corners table and the rest from the triangles
 * table. The constructor picks the net, shuffles the colour palette and fills order with table
 * indices. The render methods then turn those indices into bitmaps through drawGrid and
 * drawTriangles. Both drawing methods read the same shuffled colors array, so a face value always
 * maps to the same colour in the net and in the views. Instances are Parcelable so the chosen
 * puzzle survives being passed between components.
 */
package org.zenvovel.iqtests;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CubeQuestion implements android.os.Parcelable {
	private final String questionType="CubeQuestion";
	public static String htmlFile = "spt3_cube.html";
	public static int timeLimit = 120;
	/**
	 * Slot among the count options that renderAll draws from corners; the constructor replaces
	 * this default with a random value in 0..count-1.
	 */
	public int answerIndex = 3; 
	public int columnCount = 2;
	//Number of items to display
	public int count = 4;
	public int chosenIndex = -1;
	public int scoreRight = 2;
	public int scoreWrong = -1;
	
	public int currentIndex = 0;
	public int flag = 0;
	/**
	 * One entry per option slot, length count: an index into triangles, except at answerIndex,
	 * where it is an index into corners.
	 */
	public int[] order;
	
	/**
	 * Parsed with Color.parseColor; a tile or face value v selects colors[v-1], so shuffling this
	 * array recolours the net and every view consistently.
	 */
	public String[] colors = new String[] {"#FF000000", "#FF006FFF", "#FF808080", "#FFFF0000", "#FF008F00", "#FFFFFF00", "#FFFFA500", "#FFFFFFF0"};
	public  int[][] layouts = new int[][] {
			//Format here is- 15 integers, one for each tile of 3x5 grid, from top left to bottom right; 0 means no tile, other values are 1-based indices into the colors array above
			{0,1,0,0,0,2,3,4,5,0,0,6,0,0,0},
			{0,0,3,0,0,2,6,4,1,0,0,0,0,5,0},
			{0,0,1,0,0,3,4,5,2,0,6,0,0,0,0},
			{1,0,0,0,0,2,3,4,5,0,6,0,0,0,0},
			{0,0,1,0,0,2,3,4,0,0,0,0,6,5,0},
			{0,1,0,0,0,2,3,4,0,0,0,0,6,5,0},
			{5,1,0,0,0,0,2,3,0,0,0,0,6,4,0},
			{5,1,0,0,0,0,2,3,4,0,0,0,0,6,0},
			{0,1,0,0,0,3,4,5,2,0,0,0,6,0,0},
			{0,0,0,1,0,3,4,5,2,0,6,0,0,0,0},
			{0,0,3,1,5,2,6,4,0,0,0,0,0,0,0}
	};
	//All the possibly correctly configured corner triplets  {1 and 6 are always opposite, 2 and 4 are always opposite, 3 and 5 are always opposite}
	public int[][] corners = new int[][] {
			{4,6,3},
			{4,5,6},
			{4,1,5},
			{4,3,1},
			{5,6,4},
			{5,2,6},
			{5,1,2},
			{5,4,1},
			{2,3,6},
			{2,1,3},
			{2,5,1},
			{2,6,5},
			{3,4,6},
			{3,1,4},
			{3,2,1},
			{3,6,2},
			{1,3,2},
			{1,4,3},
			{1,5,4},
			{1,2,5},
			{6,4,5},
			{6,3,4},
			{6,2,3},
			{6,5,2}
	};
	//Face triplets used for the remaining options
	public int[][] triangles = new int[][] {
			{1,2,4},{1,2,6},{1,3,5},{1,3,6},{1,4,2},{1,4,6},{1,5,3},{1,5,6},{1,6,2},{1,6,3},{1,6,4},{1,6,5},
			{2,1,4},{2,1,6},{2,3,4},{2,3,5},{2,4,1},{2,4,3},{2,4,5},{2,4,6},{2,5,3},{2,5,4},{2,6,1},{2,6,4},
			{3,1,5},{3,1,6},{3,2,4},{3,2,5},{3,4,2},{3,4,5},{3,5,1},{3,5,2},{3,5,4},{3,5,6},{3,6,1},{3,6,5},
			{4,1,2},{4,1,6},{4,2,1},{4,2,3},{4,2,5},{4,2,6},{4,3,2},{4,3,5},{4,5,2},{4,5,3},{4,6,1},{4,6,2},
			{5,1,3},{5,1,6},{5,2,3},{5,2,4},{5,3,1},{5,3,2},{5,3,4},{5,3,6},{5,4,2},{5,4,3},{5,6,1},{5,6,3},
			{6,1,2},{6,1,3},{6,1,4},{6,1,5},{6,2,1},{6,2,4},{6,3,1},{6,3,5},{6,4,1},{6,4,2},{6,5,1},{6,5,3},
	};
	
	CubeQuestion() {
		order = new int[count];
		answerIndex = TestUtil.randomInRange(0,count-1);
		// Shuffled triangles indices; copying the first count of them gives each slot a different
		// triangles entry.
		int[] positions = TestUtil.range(0, triangles.length-1);
		TestUtil.shuffle(positions);
		TestUtil.shuffle(colors);
		System.arraycopy(positions, 0, order, 0, count);
		// Replaces the answer slot's triangles index with a random corners index, because
		// renderAll reads that slot from corners.
		order[answerIndex] = TestUtil.randomInRange(0,corners.length-1);
		currentIndex = TestUtil.randomInRange(0,layouts.length-1);
	}

	public static final Parcelable.Creator<CubeQuestion> CREATOR
	= new Parcelable.Creator<CubeQuestion>() {
		public CubeQuestion createFromParcel(Parcel in) {
			return new CubeQuestion(in);
		}

		public CubeQuestion[] newArray(int size) {
			return new CubeQuestion[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * this() first runs the random setup, then every parcelled field is overwritten, so the
	 * restored puzzle matches the written one; the reads must stay in the same order as
	 * writeToParcel.
	 */
	private CubeQuestion(Parcel in ) {
		this();
		answerIndex = in.readInt();
		columnCount = in.readInt();
		count = in.readInt();
		currentIndex = in.readInt();
		flag = in.readInt();
		chosenIndex = in.readInt();
		scoreRight = in.readInt();
		scoreWrong = in.readInt();
		// layouts, corners and triangles are not parcelled; field initializers give every instance
		// the same tables.
		order = in.createIntArray();
		colors = in.createStringArray();
	}
	
	public Bitmap renderNet(int position) {
		return drawGrid(layouts[position],colors);
	}
	public Bitmap renderCurrent() {
		return renderNet(currentIndex);
	}
	public Bitmap renderEdges(int index) {
		return drawTriangles(triangles[index],colors);
	}
	public Bitmap renderCorners(int index) {
		return drawTriangles(corners[index],colors);
	}
	/**
	 * Returns count bitmaps in slot order; only slot answerIndex uses renderCorners, and the
	 * others use renderEdges with their order entry.
	 */
	public Bitmap[] renderAll() {
		Bitmap[] thumbs = new Bitmap[count];
		int i;
		for (i=0;i<count;i++) {
			if (i != answerIndex)
				thumbs[i] = renderEdges(order[i]);
			else
				thumbs[i] = renderCorners(order[i]);
		}
		return thumbs;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(answerIndex);
		out.writeInt(columnCount);
		out.writeInt(count);
		out.writeInt(currentIndex);
		out.writeInt(flag);
		out.writeInt(chosenIndex);
		out.writeInt(scoreRight);
		out.writeInt(scoreWrong);
		out.writeIntArray(order);
		out.writeStringArray(colors);
	}
	/**
	 * Draws a 3-row by 5-column net on a 600x320 bitmap with 100px tiles offset by a 10px margin.
	 * For example, entry 7 gives row 1 and column 2, so the tile is at (210,110)-(310,210). Zero
	 * entries leave the cell empty, and any other value v is filled with colors[v-1] and outlined
	 * in black.
	 */
	private Bitmap drawGrid(int[] coordinates,String[] colors) {
		int w = 600;
		int h = 320;
		int tile_size = 100;
		int margin = 10;
		Bitmap bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(bmp);
		// Alpha 0 leaves the background transparent.
		myCanvas.drawARGB(0,  255,  255,  255);
		Paint myPaint = new Paint();
		Paint tilePaint = new Paint();
		int i, j, ct;
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 5; j++) {
				ct = coordinates[(i*5) + j];
				if (ct > 0) {
					//This code draws the tile
					RectF tilePos = new RectF(margin+(j*tile_size), margin+(i*tile_size), margin+((j+1)*tile_size), margin+((i+1)*tile_size)); 
					myPaint.setStyle(Paint.Style.FILL);
					myPaint.setColor(Color.parseColor(colors[ct-1]));
					tilePaint.setStyle(Paint.Style.STROKE);
					tilePaint.setColor(Color.BLACK);
					tilePaint.setStrokeWidth(3);
					myCanvas.drawRect(tilePos, myPaint);
					myCanvas.drawRect(tilePos, tilePaint);
				}

			}
		}
		return bmp;
	}
	/**
	 * Draws an isometric cube view as three rhombi around the centre (150,150) with s=60. The top
	 * face uses sides[0], the right face sides[1] and the left face sides[2]. Each value is
	 * 1-based into colors.
	 */
	private Bitmap drawTriangles(int[] sides,String[] colors) {
		int w = 300;
		int h = 300;
		int s = 60;
		int x = w/2;
		int y = h/2;
		// Horizontal half-width of the hexagon: 60*sqrt(3) is about 103.92, which rounds to 104.
		// This puts the side corners at x=46 and x=254.
		int A = (int) Math.round(s*Math.sqrt(3)); 
		Bitmap bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(bmp);
		myCanvas.drawARGB(0,  255,  255,  255);
		Paint myPaint = new Paint();
		Paint strokePaint = new Paint();
		myPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(6);
		Path p = new Path();
		int x1, y1;
		x1 = x;
		y1 = y-(2*s);
	    myPaint.setColor(Color.parseColor(colors[sides[0]-1])); 
	    p.reset();
	    p.moveTo(x1,y1);
	    p.lineTo(x+A,y-s);
	    p.lineTo(x,y);
	    p.lineTo(x-A,y-s);
	    p.close();
	    // The stroke is drawn first, so the fill covers its inner half and leaves only the outer
	    // part as a border.
	    myCanvas.drawPath(p, strokePaint);
	    myCanvas.drawPath(p, myPaint);
	    myPaint.setColor(Color.parseColor(colors[sides[1]-1]));
		x1 =x;
		y1 = y;
		p.reset();
		p.moveTo(x1,y1);
		p.lineTo(x+A,y-s);
		p.lineTo(x+A,y+s);
		p.lineTo(x,y+(2*s));
		p.close();
	    myCanvas.drawPath(p, strokePaint);
	    myCanvas.drawPath(p, myPaint);
	    myPaint.setColor(Color.parseColor(colors[sides[2]-1]));
		x1 = x;
		y1 = y;
		p.reset();
		p.moveTo(x1,y1);
		p.lineTo(x1,y1+(2*s));
		p.lineTo(x-A,y+s);
		p.lineTo(x-A,y-s);
		p.close();
	    myCanvas.drawPath(p, strokePaint);
	    myCanvas.drawPath(p, myPaint);
	    return bmp;
	}
}
