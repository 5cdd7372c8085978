/*
 * Static helpers shared by the app's activities: they put comic and episode data into Intent
 * extras, show standard alert dialogs, clean HTML text, and turn server flags into readable tags.
 * GlobalMessageProc reads the "global_*" fields of a server JSON reply, shows the matching dialog,
 * and returns whether that reply carried a global message. requestApiLog posts a log record
 * through the shared AppController HTTP client. The remaining helpers are pure conversions: dp/px,
 * image sizes scaled to the display, author-string splitting, and weekday and genre bit flags
 * turned into localized text.
 */
package com.zalrivel.topviewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Only the comic id and adult flag are passed; the screen that reads these must use the same
     * "comic_key" and "is_adult" keys.
     */
    public static void setIntentDataForEpisodeList(Intent i, ComicItem comicItem) {
        i.putExtra("comic_key", comicItem.getComic_id());
        i.putExtra("is_adult", comicItem.isAdult());
    }

    /**
     * The comic id goes under the same "comic_key" key as in setIntentDataForEpisodeList, so both
     * list and episode screens read it the same way.
     */
    public static void setIntentDataForEpisode(Intent i, String comic_id, String comic_name, EpisodeItem item, int view_status) {
        i.putExtra("comic_key", comic_id);
        i.putExtra("comic_name", comic_name);
        i.putExtra("episode_key", item.EpisodeId);
        i.putExtra("episode_rating", item.getRating());
        i.putExtra("right_to_left", item.RightToLeft);
        i.putExtra("view_status", view_status);
        i.putExtra("episode_idx", item.getEpisodeIndex());
    }

    /**
     * Nothing is shown when the activity is null or already finishing, since a dialog cannot be
     * attached to a window that is going away. This overload has an OK button; the String overload
     * below uses a Close button.
     */
    public static void ShowMessageDialog(final Activity activity, int messageID) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(messageID)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }
    }

    public static void ShowMessageDialog(final Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(R.string.app_name);
            dlg.setMessage(message);
            dlg.setNeutralButton(R.string.close, null);
            dlg.show();
        }
    }

    /**
     * The dialog is not cancelable, so Close is the only way out; it cancels the app's pending
     * requests before finishing the activity, so no reply arrives after the screen is gone.
     */
    public static void ShowFinishDialog(final Activity activity, int messageID) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder closeDlg = new AlertDialog.Builder(activity);
            closeDlg.setCancelable(false);
            closeDlg.setMessage(messageID);
            closeDlg.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    AppController.getInstance().cancelPendingRequests();
                    activity.finish();
                }
            });
            closeDlg.show();
        }
    }

    /**
     * A null url is ignored rather than parsed; any other string is handed to whatever app handles
     * ACTION_VIEW.
     */
    public static void OpenWebBrowser(final Activity activity, String url) {
        if (activity != null && url != null) {
            Intent webbrowser_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(webbrowser_intent);
        }
    }

    /**
     * Converts HTML to plain text, then squeezes doubled spaces and blank lines and drops one
     * trailing newline. Each replace is a single pass, so four spaces become two, not one. Null or
     * empty input is returned as given.
     */
    public static String removeWebTags(String source) {
        String desc = source;
        if (source != null && source.length() != 0) {
            desc = Html.fromHtml(source).toString();
            desc = desc.replace("  ", " ");
            desc = desc.replace("\n\n", "\n");
            // 마지막 라인피드 문자 삭제
            if (desc.length() != 0 && desc.substring(desc.length() - 1).equalsIgnoreCase("\n")) {
                desc = desc.substring(0, desc.length() - 1);
            }
        }

        return desc;
    }

    /**
     * Despite the name, this removes every newline character rather than any tag; null or empty
     * input comes back unchanged.
     */
    public static String removeWebTagBR(String source) {
        String desc = source;
        if (source != null && source.length() != 0) {
            desc = source.replace("\n", "");
        }

        return desc;
    }

    /**
     * Returns the reply's "global_return" flag, or false when the activity or object is null, the
     * flag is absent, or any field fails to parse, because result is only assigned after every
     * read has succeeded. A dialog is shown only when the flag is true and "global_message" is
     * present; missing "global_type" counts as 0.
     */
    public static boolean GlobalMessageProc(Activity activity, JSONObject object) {
        // Copied to a final local so the dialog click listeners can use it.
        final Activity action_activity = activity;
        boolean result = false;
        if (activity != null && object != null) {
            try {
                boolean global_ret = false;
                if (!object.isNull("global_return")) {
                    global_ret = object.getBoolean("global_return");
                }

                if (true == global_ret) {
                    String global_message = null;
                    String global_url = null;
                    int global_type = 0;
                    if (!object.isNull("global_message")) {
                        global_message = object.getString("global_message");
                    }

                    if (!object.isNull("global_url")) {
                        global_url = object.getString("global_url");
                    }

                    if (!object.isNull("global_type")) {
                        global_type = object.getInt("global_type");
                    }

                    Log.d("DBG", "global message: " + global_message + ", type: " + Integer.toString(global_type) + ", url: " + global_url);
                    if (global_message != null) {
                        // type 4 with a url offers to open it; otherwise a plain dialog whose type decides the follow-up
                        if (4 == global_type && global_url != null) {
                            final String target_url = global_url;
                            if (activity != null && !activity.isFinishing()) {
                                AlertDialog.Builder globalDlg = new AlertDialog.Builder(activity);
                                globalDlg.setCancelable(false);
                                globalDlg.setTitle(R.string.app_name);
                                globalDlg.setMessage(global_message);
                                globalDlg.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.OpenWebBrowser(action_activity, target_url);
                                        dialog.dismiss();
                                    }
                                });
                                globalDlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                globalDlg.show();
                            }
                        } else {
                            // Types 1 and 2 finish the activity when OK is pressed, type 3 cancels
                            // pending requests, and any other type, including 4 without a url,
                            // only closes the dialog.
                            final int target_action = global_type;
                            if (activity != null && !activity.isFinishing()) {
                                AlertDialog.Builder globalDlg = new AlertDialog.Builder(activity);
                                globalDlg.setCancelable(false);
                                globalDlg.setMessage(global_message);
                                globalDlg.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (2 == target_action || 1 == target_action) {
                                            action_activity.finish();
                                        } else if (3 == target_action) {
                                            AppController.getInstance().cancelPendingRequests();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                globalDlg.show();
                            }
                        }
                    }
                }

                result = global_ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sends nothing when API logging is turned off, when no user is logged in (index 0), or when
     * level is 0. The request is fire and forget: success or failure is only written to the debug
     * log, and nothing is retried or returned.
     */
    public static void requestApiLog(int level, int type, String shortMsg, String longMsg) {
        int uid = AppController.getLoginUser().getIndex();
        if (false == AppController.getInstance().IsSendApiLog() || uid == 0 || level == 0) {
            return;
        }

        AsyncHttpClient httpClient = AppController.getHttpClient();
        // The user agent is set on the shared client, so it also applies to later requests made
        // through that client.
        String device_string = AppController.getInstance().getModelName() + "/" + AppController.getInstance().getSdkVersion();
        httpClient.setUserAgent(device_string);

        if (httpClient != null) {
            // All numbers are sent as strings, for example uid 42 becomes "42".
            RequestParams params = new RequestParams();
            params.add("sversion", AppController.getInstance().getVersionName());
            params.add("luid", "" + uid);
            params.add("ilevel", "" + level);
            params.add("itype", "" + type);
            params.add("smsg1", shortMsg);
            params.add("smsg2", longMsg);

            httpClient.post(Globals.sharedInstance().uriApiLogServer(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("[request api log]", "success!!!!");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("[request api log]", "fail!!!!");
                }
            });
        }
    }

    // Util methods
    public static int dpToPx(int dp) {
        // Uses the system display density and truncates: 10 dp at density 2.75 gives 27.5, which
        // becomes 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // Also truncates, so a round trip can lose a unit: 27 px at density 2.75 gives 9.8, which
        // becomes 9 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getImageHeight(Bitmap bitmap, Context context) {
        // image height when scaled to the display width
        int d_width = DisplayManager.getDisplaySize(context).width;
        // Float division keeps the aspect ratio; integer division would drop it to 0 or 1.
        // Example: an 800x1200 bitmap gives 1.5, so on a 1080-wide display the height is 1620.
        float rate = (float)bitmap.getHeight() / bitmap.getWidth();
        return (int)(d_width * rate);
    }

    /**
     * Width when the bitmap is scaled to the display height: a 1200x800 bitmap on a 1920-high
     * display gives 1920 * 1.5 = 2880.
     */
    public static int getImageWidth(Bitmap bitmap, Context context) {
        int d_height = DisplayManager.getDisplaySize(context).height;
        float rate = (float)bitmap.getWidth() / bitmap.getHeight();
        return (int)(d_height * rate);
    }

    /**
     * Each separator found splits the whole original string on its own, so "A & B, C" gives "A ",
     * " B, C", "A & B", " C". Pieces are not trimmed, and an author with no separator yields an
     * empty vector rather than the name itself.
     */
    public static Vector<String> divideString(String author) {
        String specialChar[] = {"&",",","/"};
        Vector<String> author_list = new Vector<String>();
        author_list.clear();

        for (int i = 0; i < specialChar.length; i++) {
            if (author.contains(specialChar[i])) {
                author_list.addAll(Arrays.asList(author.split(specialChar[i])));
            }
        }

        return author_list;
    }

    /**
     * Any value that matches no Globals weekday constant yields an empty string.
     */
    public static String getWeeklyTag(int weekly, Activity activity) {
        String tag = "";

        if (Globals.WEEKDAY_MONDAY == weekly) {
            tag = activity.getString(R.string.mon);
        } else if (Globals.WEEKDAY_TUESDAY == weekly) {
            tag = activity.getString(R.string.tue);
        } else if (Globals.WEEKDAY_WEDNESDAY == weekly) {
            tag = activity.getString(R.string.wed);
        } else if (Globals.WEEKDAY_THURSDAY == weekly) {
            tag = activity.getString(R.string.thu);
        } else if (Globals.WEEKDAY_FRIDAY == weekly) {
            tag = activity.getString(R.string.fri);
        } else if (Globals.WEEKDAY_SATURDAY == weekly) {
            tag = activity.getString(R.string.sat);
        } else if(Globals.WEEKDAY_SUNDAY == weekly) {
            tag = activity.getString(R.string.sun);
        } // else day is empty

        return tag;
    }

    /**
     * genre is a bit set, and each set bit adds its label in bit order, joined by ", ". For
     * example, 5 (bits 1 and 4) gives the category_rommance text, then the category_fantagey text;
     * bit 128 and higher bits add nothing.
     */
    public static String getGenreTag(int genre, Activity activity) {
        String tag = "";

        if (isCategory(genre, 1)) {
            tag = connectString(tag, activity.getString(R.string.category_rommance));
        }

        if (isCategory(genre, 2)) {
            tag = connectString(tag, activity.getString(R.string.category_drama));
        }

        if (isCategory(genre, 4)) {
            tag = connectString(tag, activity.getString(R.string.category_fantagey));
        }

        if (isCategory(genre, 8)) {
            tag = connectString(tag, activity.getString(R.string.category_omnibus));
        }

        if (isCategory(genre, 16)) {
            tag = connectString(tag, activity.getString(R.string.category_action));
        }

        if (isCategory(genre, 32)) {
            tag = connectString(tag, activity.getString(R.string.category_comics));
        }

        if (isCategory(genre, 64)) {
            tag = connectString(tag, activity.getString(R.string.category_bl));
        }

        return tag;
    }//end : getGenreTag()

    /**
     * True only for a non-null string whose length differs from Globals.STRING_LENGTH_EMPTY.
     */
    public static boolean isNotEmptyString(String value) {
        if (value != null && Globals.STRING_LENGTH_EMPTY != value.length()) {
            return true;
        }
        return false;
    }//end : isNotEmptyString()

    /**
     * Uses a different bit table from getGenreTag: bit 1 maps to category_webtoon here, bits 256
     * and 512 are added, and bits 4, 8, 64 and 128 are ignored. For example, 257 gives the
     * category_webtoon text followed by the category_martial_arts text.
     */
    public static String getGenreTagFromSubscription(int genre, Activity activity) {
        String tag = "";

        if (Utils.isCategory(genre, 1)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_webtoon));
        }

        if (Utils.isCategory(genre, 2)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_drama));
        }

        if (Utils.isCategory(genre, 16)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_action));
        }

        if (Utils.isCategory(genre, 32)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_comic));
        }

        if (Utils.isCategory(genre, 256)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_martial_arts));
        }

        if (Utils.isCategory(genre, 512)) {
            tag = Utils.connectString(tag, activity.getString(R.string.category_sports));
        }

        return tag;
    }//end : getGenreTagFromSubscription()

    /**
     * True only when every bit of bitKey is set in category; with the single-bit keys used here,
     * that amounts to a plain bit test.
     */
    private static boolean isCategory(int category, int bitKey) {
        int ret = (category & bitKey);

        return (bitKey == ret)?true:false;
    }//end : isCategory()

    /**
     * Adds no separator before the first label, so the result never starts with ", ".
     */
    private static String connectString(String origin_name, String name) {
        return origin_name.isEmpty() ? name: origin_name+", "+name;
    }//end : connectString()
}
