package org.zenvovel.iqtests;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Static helpers for loading asset images, trimming and cutting them into sub-figures, wording an
 * ability percentile, and drawing random indices.
 */
public class TestUtil {



    /**
     * Loads bitmap with file name bmpName
     * @param assets asset manager
     * @param bmpName name of the bitmap file
     * @return Bitmap
     */
    public static Bitmap loadBitmap(AssetManager assets,
                                              String bmpName){
        InputStream is = null;
        Bitmap rtn = null;
        try {
            is = assets.open(bmpName);
            // The result stays null when the asset cannot be opened, and decodeStream also yields
            // null for data it cannot decode, so callers must accept a null bitmap.
            rtn = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            if (QBook.DEBUG) {
                Log.d("testUtil", e.toString()+ " could not open the file.");
            }
        } finally {
            // Closing in finally releases the stream whether or not decoding succeeded; a failure
            // to close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if (QBook.DEBUG) Log.e("testUtil", "cannot close"+e.toString());
                }
            }
        }
        return rtn;
    }

    /**
     * Trims the blank edges of a bitmap with the default step
     * @param bmpp original buffered image
     * @return Bitmap with blank edges removed
     */
    public static Bitmap trimBlank(Bitmap bmpp){
        // A step of 21 tests each column or row at intervals of one twenty-first of its length,
        // e.g. height 420 gives a stride of 20 and 21 tested rows.
        return trimBlankWithStep(bmpp, 21);
    }

    /**
     * Trim the blank edges of a banner/logo
     * @param bmpp the original bitmap
     * @param sep step length when looking for white areas of the image
     * @return the modified bitmap
     */
    public static Bitmap trimBlankWithStep(Bitmap bmpp, int sep){

        if (bmpp != null) {
            int leftE = 0;
            int rightE = bmpp.getWidth()-1;
            int bottomE = 0;
            int topE = bmpp.getHeight()-1;
            int width = bmpp.getWidth();
            int height = bmpp.getHeight();

            // A pixel is blank when its RGB is pure white at any alpha, or when the whole value is
            // 0 (transparent black). Only every (height/sep)-th row is tested (every row when the
            // height is below sep), so content thinner than the stride can be trimmed away. The
            // left scan stops at the last column, so a blank image keeps one column.
            whileLoops:

            while (leftE < width - 1) {
                for (int y=0; y < height; y+=Math.max(1, height/sep)) {
                    int pix = bmpp.getPixel(leftE, y);
                    if (((pix & 0xffffff)!=0xffffff) && (pix!=0)) {

                        break whileLoops;
                    }
                }
                leftE++;

            }

            // The right scan stops at leftE, so at least one column remains.
            whileLoops:

            while (rightE > leftE) {
                for (int y=0; y < height; y+=Math.max(1, height/sep)) {
                    int pix = bmpp.getPixel(rightE, y);
                    if (((pix & 0xffffff)!=0xffffff) && (pix!=0)) {

                        break whileLoops;
                    }
                }
                rightE--;

            }

            // topE starts at the last row (height-1) and moves toward row 0; bitmap y grows
            // downward.
            whileLoops:

            while (topE > 0) {
                for (int x=0; x < width; x+=Math.max(1, width/sep)) {
                    int pix = bmpp.getPixel(x, topE);
                    if (((pix & 0xffffff)!=0xffffff) && (pix!=0)) {

                        break whileLoops;
                    }
                }
                topE--;

            }

            // bottomE starts at row 0 and stops at topE, so at least one row remains.
            whileLoops:

            while (bottomE < topE) {
                for (int x=0; x < width; x+=Math.max(1, width/sep)) {
                    int pix = bmpp.getPixel(x, bottomE);
                    if (((pix & 0xffffff)!=0xffffff) && (pix!=0)) {

                        break whileLoops;
                    }
                }
                bottomE++;

            }

            // Both edges are inclusive, hence the +1: leftE 5 and rightE 14 give a width of 10.
            bmpp = Bitmap.createBitmap(bmpp, leftE, bottomE, rightE-leftE+1, topE-bottomE+1);
        }
        return bmpp;
    }

    /**
     * The drawable is looked up by resource name in this app's package at runtime. An unknown name
     * makes getIdentifier return 0, for which getDrawable throws Resources.NotFoundException.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        String imgUri = "drawable/" + name;

        int imgResId = context.getResources().getIdentifier(imgUri, null, context.getPackageName());

        return context.getResources().getDrawable(imgResId);
    }

    /**
     * userRaw is placed on a normal curve with mean userScore and variance var; prob is the
     * percentage of that curve below userRaw. E.g. userScore 100, var 225 (sd 15), userRaw 130
     * gives z = 2 and prob about 97.7, shown as "97". A variance of zero or less gives "Not
     * available".
     */
    public static String getAbilityMessage(Context context, String score_ability, double userScore, double var, double userRaw) {
        double prob;
        String abilityMessage;

        if (var <= 0) {

            abilityMessage = "Not available";
        } else {
            NormalDistribution n = new NormalDistribution(userScore, Math.sqrt(var));
            prob = n.cumulativeProbability(userRaw);
            prob *= 100.0;
            // Above 99.999 the value is capped at 99.999, above 99.9 it gets three decimals, above
            // 99 one decimal, above 10 a truncated integer; 10 or below gets the bottom message.
            // Decimals follow the default locale.
            if (prob > 99.999) {

                abilityMessage = context.getString(R.string.your_ability_is_better_than_X_percent, score_ability, String.format("%.3f", 99.999));
            } else if (prob > 99.9) {
                abilityMessage = context.getString(R.string.your_ability_is_better_than_X_percent, score_ability, String.format("%.3f", prob));
            } else if (prob > 99) {
                abilityMessage = context.getString(R.string.your_ability_is_better_than_X_percent, score_ability, String.format("%.1f", prob));
            } else if (prob > 10) {
                abilityMessage = context.getString(R.string.your_ability_is_better_than_X_percent, score_ability, String.format("%d", (int) prob));
            } else {
                abilityMessage = context.getString(R.string.your_ability_is_in_bottom, score_ability);
            }
        }
        return abilityMessage;
    }

    public static String capitalize(String str) {
        // null and empty strings are returned unchanged; the first letter is upper-cased with the
        // default locale.
        if (str == null || str.length() == 0) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /** Implementing Fisher–Yates shuffle
     * @param ar the object to be randomized
     */
    public static void shuffle(int[] ar)
    {
        // Each pass swaps position i with a random index in [0, i], including i itself, which
        // keeps all orderings equally likely. Arrays of length 0 or 1 are left as they are.
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }

    /** Implementing Fisher–Yates shuffle
     * @param ar the object to be randomized
     */
    public static void shuffle(String[] ar)
    {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            String temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }

    /**
     * Both bounds are inclusive: range(3, 6) gives {3, 4, 5, 6}. max = min - 1 yields an empty
     * array.
     */
    public static int[] range(int min, int max) {
        int[] rtn = new int[max-min+1];

        for (int i = 0; i<rtn.length; i++)
            rtn[i] = min+i;
        return rtn;
    }
    /**
     * The result keeps the order of ind and repeats elements when ind repeats; every entry of ind
     * must be a valid index into input.
     */
    public static int[] selectIndices(int[] input, int[] ind) {
        int[] rtn = new int[ind.length];
        for (int i = 0; i < ind.length; i++) rtn[i] = input[ind[i]];
        return rtn;
    }

    /**
     * subIndices is passed as numSubplots, so it is one more than the number of sub-figures
     * wanted; a missing asset gives null.
     */
    public static Bitmap[] loadSubplots(AssetManager assets, String figName, int xSub, int ySub, int subIndices) {
        return splitSubplots(loadBitmap(assets, figName), xSub, ySub, subIndices);
    }

    /** Split one image into multiple subplots
     *
     * @param bmp the original figure
     * @param xSub number of sub-figures in x direction
     * @param ySub number of sub-figures in y direction
     * @param numSubplots one more than the number of sub-figures to extract
     * @return an array of bitmaps corresponding to the sub-figures
     */
    public static Bitmap[] splitSubplots(Bitmap bmp, int xSub, int ySub, int numSubplots) {
        // Returns null when numSubplots is below 1 or bmp is null; numSubplots 1 gives an empty
        // array.
        Bitmap[] rtn = null;
        if (numSubplots -1 < 0 || numSubplots -1 > xSub*ySub) {
            if (QBook.DEBUG)
                Log.e("testUtil", "subplot number must be bigger than 1");
        } else {
            if (bmp == null) {
                if (QBook.DEBUG)
                    Log.e("testUtil", "Null bitmap in subplot");
            } else {
            rtn = new Bitmap[numSubplots -1];
            if (xSub == 1 && ySub == 1) {
                rtn[0] = bmp;
            } else {
                // Cell size is rounded, so a cell can overrun the edge and its origin is then
                // pulled back to fit. Width 101 with xSub 3 gives subWidth 34; the third cell at x
                // 68 would end at 102, so x becomes 67 and overlaps its neighbour by one pixel.
                int subWidth = (int) Math.round (((double) bmp.getWidth())/xSub);
                int subHeight = (int) Math.round (((double) bmp.getHeight())/ySub);
                int maxWidth = bmp.getWidth();
                int maxHeight = bmp.getHeight();

                for (int ii = 0; ii < numSubplots -1; ii++)    {
                    // Cells are taken row by row: with xSub 3, ii 4 is column 1, row 1.
                    int relX = ii%xSub;
                    int relY = ii/xSub;
                    int x = relX * subWidth;
                    if (x + subWidth > maxWidth)
                        x = maxWidth - subWidth;
                    int y = relY * subHeight;
                    if (x + subWidth > maxWidth)
                        x = maxWidth - subWidth;
                    if (y + subHeight > maxHeight)
                        y = maxHeight- subHeight;
                    rtn[ii] = Bitmap.createBitmap(bmp, x, y, subWidth, subHeight);

                }
            }
            }
        }
        return rtn;
    }

    /** Crop an image by removing the specified amount of pixels in all four directions
     *
     * @param bmp the original picture
     * @param crop amount of pixels to be removed in the four directions, 0
     *             means the original image is returned.
     * @return the bitmap of the cropped image
     */
    public static Bitmap cropInset(Bitmap bmp, int crop) {
        // crop is removed from every side, so each dimension shrinks by 2 * crop: 100x80 with crop
        // 5 becomes 90x70 taken from (5, 5). crop 0 returns the same instance and null passes
        // through.
        Bitmap rtn;
        if (bmp == null) {
            rtn = null;
        }  else if (crop == 0) {
            rtn = bmp;
        } else {
            int x = crop;
            int y = crop;
            int width = bmp.getWidth() - crop * 2;
            int height = bmp.getHeight() - crop * 2;
            rtn = Bitmap.createBitmap(bmp, x, y, width, height);

        }
        return rtn;
    }

    /** Retrieve a particular sub-figure
     *
     * @param bmp the original figure
     * @param xSub number of sub-figures in x direction
     * @param ySub number of sub-figures in y direction
     * @param index number of index in sub-figures
     * @return bitmap of sub-figures
     */
    public static Bitmap getSubplot(Bitmap bmp, int xSub, int ySub, int index) {
        // index is 1-based, with 1 the top-left cell and cells numbered row by row; rounding and
        // edge shift match splitSubplots. A null bmp or an index below 1 gives null, and a 1x1
        // grid returns bmp itself.
        Bitmap rtn;
        if (bmp == null || index - 1 < 0 || index -1 > xSub*ySub) {
            rtn = null;
        } else if (xSub == 1 && ySub == 1)
            rtn = bmp;
        else {
            int subWidth = (int) Math.round(((double) bmp.getWidth()) / xSub);
            int subHeight = (int) Math.round(((double) bmp.getHeight()) / ySub);
            int relX = (index-1) % xSub;
            int relY = (index-1) / xSub;
            int maxWidth = bmp.getWidth();
            int maxHeight = bmp.getHeight();
            int x = relX * subWidth;
            if (x + subWidth > maxWidth)
                x = maxWidth - subWidth;
            int y = relY * subHeight;
            if (x + subWidth > maxWidth)
                x = maxWidth - subWidth;
            if (y + subHeight > maxHeight)
                y = maxHeight - subHeight;

            rtn = Bitmap.createBitmap(bmp, x, y, subWidth, subHeight);
        }
        return rtn;
    }

    /** reads an asset file and returns its contents as string
     *
     * @param am asset manager
     * @param fileName name of the file
     * @return contents of the file (what was read before a read error), null if the file cannot be opened
     */
    public static String readTextAsset(AssetManager am, String fileName){
        // readLine drops line terminators, so lines are joined with no separator: "ab\ncd" reads
        // as "abcd". Text is decoded with the platform default charset.
        String rtn = "";
        BufferedReader sc = null;
        try {
            sc = new BufferedReader(new InputStreamReader(am.open(fileName)));
            String l = sc.readLine();
            while (l != null) {
                rtn += l;
                l = sc.readLine();
            }
        }  catch (IOException e) {
            // sc is still null only when opening the asset failed, so null marks an unopenable
            // file while a later read error keeps the text read so far.
            if (sc == null)
                rtn = null;
        } finally {
            if (sc != null)
                try {
                    sc.close();
                } catch (IOException e){

                }
        }
        return rtn;
    }



    /** Get random sample from integer range
     *
     * @param numSample number of samples
     * @param bound upper bound (not included)
     * @return the sorted sampled integers
     */
    public static int[] randomSample(int numSample, int bound) {
        // Draws numSample distinct values from [0, bound) by shuffling the whole range and taking
        // a prefix, so numSample must not exceed bound and the cost grows with bound. E.g.
        // numSample 3, bound 10 might give {1, 4, 8}.
        int[] rtn = range(0, bound -1);
        shuffle(rtn);
        int[] newrtn =new int[numSample];
        for (int i = 0; i < newrtn.length; i++)
            newrtn[i] = rtn[i];
        Arrays.sort(newrtn);
        return newrtn;
    }

    /** get random int from lb to ub, both inclusive; lb if ub is not bigger than lb
     *
     * @param lb lower bound
     * @param ub upper bound
     * @return random integer
     */
    public static int randomInRange(int lb, int ub) {
        Random r = new Random();
        // nextInt(ub - lb + 1) yields 0..ub-lb, so lb 2, ub 5 draws from 2..5.
        if (ub > lb)

            return lb + r.nextInt( ub - lb + 1);
        else
            return lb;
    }





}
