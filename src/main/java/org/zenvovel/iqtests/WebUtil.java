package org.zenvovel.iqtests;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of useful functions for connecting to the web server
 */
public class WebUtil {



    /** Helper function to retrieve values from a json string
     *  -1 is returned when keyword not exists
     * @param raw string representation of json string
     * @param keyword index to be retrieved
     */
    public static int getJsonInt(String raw, String keyword){
        // -1 comes back both when raw is not valid JSON and when keyword is absent or not
        // convertible, so a stored -1 cannot be told apart from failure. getInt also accepts
        // values that can be coerced to int, such as numeric strings.
        int rtn = -1;
        try {
            JSONObject json = new JSONObject(raw);

            try {
                rtn = json.getInt(keyword);
            } catch (JSONException e) {
                if (QBook.DEBUG) {
                    Log.e("webUtil", "cannot find" + keyword + " in json" + e.toString());
                }
            }
        } catch (JSONException e) {
            if (QBook.DEBUG) {
                Log.e("webUtil", "cannot convert!" + raw + "!to json" + e.toString());
            }
        }
        return rtn;
    }

    /** Helper function to retrieve values from a json string
     *  -1 is returned when keyword not exists
     * @param raw string representation of json string
     * @param keyword index to be retrieved
     */
    public static double getJsonDouble(String raw, String keyword){
        // Same -1 convention as getJsonInt, applied to doubles.
        double rtn = -1;
        try {
            JSONObject json = new JSONObject(raw);

            try {
                rtn = json.getDouble(keyword);
            } catch (JSONException e) {
                if (QBook.DEBUG) {
                    Log.e("webUtil", "cannot find" + keyword + " in json" + e.toString());
                }
            }
        } catch (JSONException e) {
            if (QBook.DEBUG) {
                Log.e("webUtil", "cannot convert!" + raw + "!to json" + e.toString());
            }
        }
        return rtn;
    }

    /** Helper function to retrieve values from a json string
     * @param raw string representation of json string
     * @param keyword index to be retrieved
     */
    public static String getJsonString(String raw, String keyword){
        // "" marks both unparsable JSON and a missing key; getString turns non-string values into
        // their text form.
        String rtn = "";
        try {
            JSONObject json = new JSONObject(raw);

            try {
                rtn = json.getString(keyword);
            } catch (JSONException e) {
                if (QBook.DEBUG) {
                    Log.e("webUtil", "cannot find" + keyword + " in json" + e.toString());
                }
            }
        } catch (JSONException e) {
            if (QBook.DEBUG) {
                Log.e("webUtil", "cannot convert!" + raw + "!to json" + e.toString());
            }
        }
        return rtn;
    }

    /** Connect to the server for text, return "" for errors, do not run in UI thread
     *
     * @param urlin the url to query
     * @return the text returned from the server
     */
    public static String fetchText(String urlin){
        // A malformed URL is caught here too, so every failure ends in "".
        String rtn = "";
        URL urln = null;
        try {
            urln = new URL(urlin);
            rtn = fetchUrl(urln);
        } catch (Exception e) {
            if (QBook.DEBUG)
                Log.d("webUtil", e.toString());
            if (QBook.DEBUG)
                e.printStackTrace();
        }
        return rtn;
    }

    /** Connect to the server for text response on a post form, return "" for errors,
     * do not run in UI thread
     * @param address the server address with script to execute
     * @param postDataParams the name value pairs on the form
     * @return the text returned from server upon submission
     */
    public static String postForm(String address,
                                  HashMap<String, String> postDataParams){
        String rtn = "";
        URL urln = null;
        HttpURLConnection conn = null;
        try {
            urln = new URL(address);
            // Both timeouts are 5 seconds; a slower server yields "".
            conn = (HttpURLConnection) urln.openConnection();
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The whole body is written and closed before getResponseCode, which completes the
            // request.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is form-urlencoded UTF-8.
            writer.write(buildQuery(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            // Any status other than 200 yields "", as does an exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // readLine drops line breaks, so a multi-line reply arrives joined into one line;
                // bytes are decoded with the platform default charset.
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                rtn="";
                while ((line=br.readLine()) != null) {
                    rtn+=line;
                }
                br.close();
            }
            else {
                rtn="";

            }
        } catch (Exception e) {
            if (QBook.DEBUG)
                Log.d("webUtil", e.toString());
            if (QBook.DEBUG)
                e.printStackTrace();
        } finally {
            // Releases the connection and its streams, also when writing or reading failed.
            if (conn != null) conn.disconnect();
        }
        return rtn;
    }

    /**Connect to the server for text, return "" for errors, do not run in UI thread
     *
     * @param url the url to query
     * @return String representation of the url
     */
    private static String fetchUrl(URL url){
        // Plain GET with the same timeouts, and "" on any failure or non-200 status.
        String rtn = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // Starts the query
            conn.connect();

            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                rtn="";
                while ((line=br.readLine()) != null) {
                    rtn+=line;
                }
                br.close();
            }
            else {
                rtn="";

            }
        } catch (Exception e) {
            if (QBook.DEBUG)
                Log.d("webUtil", e.toString());
            if (QBook.DEBUG)
                e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return rtn;
    }


    /**
     * Keys and values are URL-encoded as UTF-8 and joined as key=value pairs with &; {"a": "x y"}
     * gives "a=x+y". Pair order follows HashMap iteration and is not fixed.
     */
    private static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");


            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static String toHex(byte[] bytes) {
        // Signum 1 reads the bytes as an unsigned number, and a width of two digits per byte keeps
        // leading zeros: {0x0A, 0xFF} gives "0AFF".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Values are joined with commas and no spaces: {1, 2, 3} gives "1,2,3". The last element is
     * appended unconditionally, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static String joinInts(int[] vars) {
        String rtn = "";
        int i = 0;
        for (i=0; i< vars.length -1;i++) {
            rtn += Integer.toString(vars[i]) + ",";
        }
        rtn += Integer.toString(vars[i]);
        return rtn;
    }

    /**
     * The string is encoded with the platform default charset before hashing; the result is 32
     * bytes, or 64 characters through toHex.
     */
    public static byte[] sha256(String base) {
        byte[] rtn = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            if (QBook.DEBUG)
                e.printStackTrace();

        }
        digest.reset();
        rtn = digest.digest(base.getBytes());

        return rtn;
    }
}
