/*
 * Static helpers shared by the app's screens and services, reaching the application through
 * MyApplication.getAppContext rather than a passed-in context. They cover screen measurements,
 * starting article and service intents, toasts posted to the main thread, pulling a URL from the
 * clipboard or free text, and stepping through the bookmark list. Bookmark navigation runs from
 * openNextBookmark or openPreviousBookmark into launchBookmarkReading, which finds the current
 * article among History's bookmarks. It then calls openArticleByIndex, which bounds-checks the
 * target, opens it and reports the outcome by toast. The shortest screen side is cached in a
 * static field after first use.
 */
package com.mirero.eyesfreereader;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Utils {

    /**
     * Scales an image to the screen's shortest side minus 16 dp, keeping its aspect ratio.
     * Example: a shortest side of 1080 px at density 3 gives 1032, so an 800x600 image gets ratio
     * 1.29 and height 774. A prevWidth of 0 makes the ratio infinite, and Math.round then returns
     * Integer.MAX_VALUE for a positive height.
     */
    public static int calculateNewHeight(int prevWidth, int prevHeight) {
        float mult = getScreenShortestSide() - 16 * getDensityMultiplier();
        float ratio = mult / prevWidth;
        return Math.round(prevHeight * ratio);
    }

    /**
     * -1 means not yet measured; after that, the first measurement is reused on every call.
     */
    private static int sScreenShortestSide = -1;
    public static int getScreenShortestSide() {
        if (sScreenShortestSide == -1) {
            WindowManager wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Taking the smaller of the two makes the result the same in portrait and landscape.
            sScreenShortestSide = height > width ? width : height;
        }
        return sScreenShortestSide;
    }

    public static float getDensityMultiplier() {
        return MyApplication.getAppContext().getResources().getDisplayMetrics().density;
    }


    public static void openArticle(Activity activity, String url, String title) {

        Intent intent = ReaderActivityArticle.newIntent(activity, url, title);

        intent.putExtra(Intent.EXTRA_TEXT, url);

        // NEW_TASK lets the start succeed from any context; CLEAR_TOP closes the activities above
        // an existing instance of the reader in the task instead of stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);

    }

    /**
     * Context overload, used by openArticleByIndex with the application context; starting an
     * activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is set below.
     */
    public static void openArticle(Context activity, String url, String title) {

        Intent intent = ReaderActivityArticle.newIntent(activity, url, title);

        intent.putExtra(Intent.EXTRA_TEXT, url);

        // The subject extra is added only when a title is known, while the URL always goes in
        // EXTRA_TEXT.
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);

    }

    /**
     * Starts the background fetch and records the URL as a bookmark right away, without waiting
     * for the service.
     */
    public static void addToReadingListAndFetch(String url){
        Intent intentService = AddToReadingListService.newIntent(url);
        MyApplication.getAppContext().startService(intentService);
        History.getInstance().addToBookmarks(url);
    }

    public static void showToast(int stringSourceID, int length){
        // Resolves the string resource, then defers to the String overload; length is a Toast
        // duration such as LENGTH_SHORT.
        showToast(MyApplication.getAppContext().getString(stringSourceID), length);
    }

    /**
     * Posts the toast to the main thread, so it can also be shown from a service.
     */
    public static void showToast(final String text, final int length) {
        Handler mainHandler = new Handler(MyApplication.getAppContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getAppContext(), text, length).show();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns the first clip item's text only if java.net.URL accepts it, which requires a known
     * protocol such as http. Plain words, an empty clipboard or an item without text all give
     * null.
     */
    public static String getClippedUrl(){
        String clippedUrl = null;
        ClipboardManager clipboardManager = (ClipboardManager) MyApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager.hasPrimaryClip()) {
            CharSequence clippedData = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (clippedData != null) {
                URL url;
                try {
                    url = new URL(clippedData.toString());
                    clippedUrl = url.toString();
                } catch (MalformedURLException e) {
                    //not url
                }
            }
        }
        return clippedUrl;
    }

    static boolean isDrawOverlaysPermissionGranted(){
        // Before Android M, the overlay permission is granted at install time, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MyApplication.getAppContext());
    }

    static void startClipboardService(Context context){
        context.startService(new Intent(context, ClipboardService.class));
    }

    public static String findUrl(String text){
        int startIndex = text.indexOf("http");
        String urlText = null;
        if (startIndex != -1){
            text = text.substring(startIndex);
            // The earliest of a space, a quote and a line break ends the link.
            int endIndex = earlierIndex(earlierIndex(text.indexOf(" "), text.indexOf("'")), text.indexOf("\n"));
            if (endIndex == -1){
                endIndex = text.length();
            }
            text = text.substring(0, endIndex);
            urlText = text;
        }
        return urlText;
    }

    /** The earlier of two indexes that indexOf found, where -1 means not found. */
    static int earlierIndex(int index, int otherIndex) {
        return index == -1 || otherIndex != -1 && otherIndex < index ? otherIndex : index;
    }

    private static void launchBookmarkReading(String currentUrl, int indexOffset){
        // An offset of zero would reopen the current article, so it is ignored.
        if (indexOffset == 0){ return; }

        History history = History.getInstance();
        ArrayList<HistoryItem> bookmarks = history.getBookmarks();
        HistoryItem currentHistoryItem = history.getItemByUrl(currentUrl);

        // -1 means the current URL is not among the bookmarks, and the user is told the article is
        // not saved.
        int currentIndex =  bookmarks.indexOf(currentHistoryItem);

        if (currentIndex == -1){
            showToast(MyApplication.getAppContext().getString(R.string.article_is_not_saved), Toast.LENGTH_SHORT);
        } else {
            openArticleByIndex(indexOffset, currentIndex);
        }
    }

    public static void openArticleByIndex(int offsetIndex, int currentIndex){
        String toastText;

        ArrayList<HistoryItem> bookmarks = History.getInstance().getBookmarks();
        // Example: current index 0 with offset -1 gives -1 and the top-of-list toast; with 5
        // bookmarks, index 4 and offset 1 gives 5 and the end-of-list toast; neither case opens
        // anything.
        int nextIndex = currentIndex+offsetIndex;
        if (nextIndex < 0){
            toastText = MyApplication.getAppContext().getString(R.string.top_of_list);
        } else if (nextIndex >= bookmarks.size()){
            toastText = MyApplication.getAppContext().getString(R.string.end_of_list);
        } else {
            HistoryItem itemToOpen = bookmarks.get(nextIndex);

            openArticle(MyApplication.getAppContext(), itemToOpen.getUrl(), itemToOpen.getTitle());

            // The sign of the offset picks the previous or the next wording, followed by the
            // article title.
            if (offsetIndex < 0) {
                toastText = MyApplication.getAppContext().getString(R.string.previous_article)
                        + ": " + itemToOpen.getTitle();
            } else {
                toastText = MyApplication.getAppContext().getString(R.string.next_article)
                        + ": " + itemToOpen.getTitle();
            }
        }
        // Exactly one toast is shown in every branch, so navigation always gives feedback.
        showToast(toastText, Toast.LENGTH_SHORT);
    }

    public static void openNextBookmark(String currentUrl) {
        launchBookmarkReading(currentUrl, 1);
    }

    public static void openPreviousBookmark(String currentUrl) {
        launchBookmarkReading(currentUrl, -1);
    }

    public static void sendFeedback(Activity activity){
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject is
        // URI-encoded into the query string.
        Intent send = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode("feedback@reader.example") +
                "?subject=" + Uri.encode("Eyes-Free-Reader feedback...");
        Uri uri = Uri.parse(uriText);

        send.setData(uri);
        activity.startActivity(Intent.createChooser(send, MyApplication.getAppContext().getString(R.string.send_feedback_via)));
    }

    /**
     * The annotation limits event names to 1 to 32 characters; no parameters are attached to the
     * event.
     */
    public static void logEvent(@NonNull @Size(min = 1L, max = 32L) String eventName){
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(eventName, null);
    }
}
