/*
 * Stores offline copies of web articles, copied books and per-article speech audio in the app's
 * private files directory, and reads saved articles back. Each article gets a folder named after
 * its URL's hashCode, holding an "html" file and an optional "tts" subfolder, while books share
 * one "books" folder. Most saves and reads are synchronized on the single instance, but saveHtml
 * and the folder removals run on new threads, so callers cannot count on a file being there or
 * gone when these methods return. A save with needLoadPage also posts a sticky
 * ArticleComposedEvent on the default EventBus.
 */
package com.mirero.eyesfreereader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirero.eyesfreereader.Events.ArticleComposedEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.nodes.Document;

/**
 *
 This singleton saves html into files and reads from files
 */
public class OfflineArticleHandler {
    public static final String HTML_FILE = "html";
    public static final String TTS_FOLDER_NAME = "tts";
    private static final String FOLDER_BOOKS = "books";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static OfflineArticleHandler ourInstance;
    Context mContext;

    /**
     * Synchronized so two threads cannot each create an instance; the context only matters on the
     * first call.
     */
    public static synchronized OfflineArticleHandler getInstance(Context context) {
        if( ourInstance == null ){
            ourInstance = new OfflineArticleHandler( context );
        }
        return ourInstance;
    }

    /**
     * Only the application context is kept, so the long-lived singleton holds no reference to an
     * Activity.
     */
    private OfflineArticleHandler( Context context) {
            mContext = context.getApplicationContext();
    }

    /**
     * Returns at once; the new thread calls saveHtmlOnThisThread, which waits for this object's
     * monitor like every other synchronized method here.
     */
    public synchronized void saveHtml( String url, Document content, boolean needLoadPage ){
             new SaveHtmlThread( url, content, needLoadPage ).start();
    }

    public synchronized void saveHtmlOnThisThread(String url, Document content, boolean needLoadPage) {
        // The same URL always yields the same folder name, and readSavedHtml, removeSavedArticle
        // and removeAudioFolder rebuild it the same way; a hashCode can be negative, so names may
        // start with "-".
        String folderName = String.valueOf(url.hashCode());
        File appFolder = mContext.getFilesDir();
        File articleFolder = new File(appFolder, folderName);
        File htmlFile = new File( articleFolder, HTML_FILE );
        // mkdir creates only this one level and returns false if the folder already exists; the
        // result is not checked.
        articleFolder.mkdir();
        // Document.toString() serializes the jsoup tree back to HTML text.
        saveTextFileOnThisThread(content.toString(), htmlFile);
        if (needLoadPage) {
            // Sticky posting keeps the event on the bus, so a subscriber that registers after the
            // save still receives the article.
            EventBus.getDefault().postSticky(new ArticleComposedEvent(new Article(url, content)));
        }
    }

    /**
     * Despite the plain name, the write happens on the calling thread.
     */
    public synchronized void saveTextFile(String text, File txtFile) {
        saveTextFileOnThisThread(text, txtFile);
    }

    /**
     * Writes UTF-8 with an 8 KB buffer and replaces any existing file; on IOException the stack
     * trace is printed, and the writer is closed either way.
     */
    public synchronized void saveTextFileOnThisThread(String text, File txtFile) {
        try (BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(txtFile), "utf8"), 8192)) {
            bw.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the stream to books/fileName, replacing any file of that name, and closes the input
     * stream on every path.
     */
    public synchronized void saveEpub(InputStream inputStream, String fileName) {
        OutputStream output;
        try {
            // getBookFile creates the books folder first if it is missing.
            File file = getBookFile(fileName);
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Opening failed; the input stream is closed all the same.
            try {
                inputStream.close();
            } catch (IOException closeFailed) {
                closeFailed.printStackTrace();
            }
            return;
        }
        try {
            try {
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 only at end of stream; each chunk of up to 4096 bytes is written
                // as it arrives.
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                output.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getBookFile(String bookFileName) {
        return new File(getBooksFolder(), bookFileName);
    }

    /**
     * fileName is resolved against the files directory and may include a subfolder, such as
     * "books/name".
     */
    public synchronized String readSaveFile(String fileName) {
        File appFolder = mContext.getFilesDir();
        File htmlFile = new File( appFolder, fileName );

        String ret = null;

        if( !htmlFile.exists() ){
            return null;
        }

        // FileReader decodes with the platform default charset, while readSavedHtml names UTF-8
        // explicitly.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(htmlFile))) {

            StringBuilder text = new StringBuilder();
            String receiveString = "";
            // readLine drops line terminators and lines are joined with nothing between them, so a
            // file holding "a\nb" comes back as "ab".
            while ( (receiveString = bufferedReader.readLine() ) != null ) {
                text.append( receiveString );
            }

            ret = text.toString();

            return ret;
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        // Null when the file is missing or reading fails; an empty file gives "".
        return ret;
    }

    /**
     * Rebuilds the path saveHtmlOnThisThread writes to and decodes it as UTF-8; line breaks are
     * lost the same way as in readSaveFile.
     */
    public synchronized  String readSavedHtml( String url )
    {
        File appFolder = mContext.getFilesDir();
        File articleFolder = new File( appFolder, String.valueOf( url.hashCode() ) );
        File htmlFile = new File( articleFolder, HTML_FILE );

        String ret = null;

        if( !htmlFile.exists() ){
            return null;
        }

        try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(htmlFile), "utf8"), 8192)) {

            StringBuilder text = new StringBuilder();
            String receiveString = "";
            while ( (receiveString = bufferedReader.readLine() ) != null ) {
                text.append( receiveString );
            }

            ret = text.toString();

            return ret;
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Only the folder is created, and only when asked; the returned File itself is not created.
     */
    public File getFile(String folder, String fileName, boolean needToCreate) {

        File articleFolder = getFolder( folder );
        if( !articleFolder.exists() && needToCreate ){
            articleFolder.mkdir();
        }

        return new File( articleFolder, fileName );
    }

    /**
     * Builds the path without touching the disk.
     */
    private File getFolder(String folder) {
        File appFolder = mContext.getFilesDir();
        File articleFolder = new File( appFolder, folder );
        return articleFolder;
    }

    public File getAudioFolder(String articleFolderName) {
        File folder = getFolder(articleFolderName);
        File ttsFolder = new File( folder, TTS_FOLDER_NAME);
        // mkdir makes one level only, so the tts folder is created only if the article folder
        // already exists.
        if( !ttsFolder.exists() ){
            ttsFolder.mkdir();
        }
        return ttsFolder;
    }

    public File getBooksFolder() {
        File folder = getFolder(FOLDER_BOOKS);
        if( !folder.exists() ){
            folder.mkdir();
        }
        return folder;
    }

    public File getAudioFile( String articleFolderName, String audioFileName ) {
        File ttsFolder = getAudioFolder(articleFolderName);
        File audioFile = new File( ttsFolder, audioFileName);
        return audioFile;
    }

    /**
     * The article is kept only while its URL equals the stored PREF_LAST_URL; a missing preference
     * counts as a different URL.
     */
    public void removeSavedArticleIfNotCurrent(String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String currentUrl = prefs.getString(ReaderActivityArticle.PREF_LAST_URL, null);
        if( currentUrl == null || !currentUrl.equals(url) ){
            removeSavedArticle(url);
        }
    }

    public void removeSavedIfNotBookmarked(String url) {
        boolean isBookmarked = History.getInstance().isBookmarked(url);
        if( !isBookmarked ){
            removeSavedArticle( url );
        }
    }

    /**
     * Deletes on a background thread, so the folder may still exist when this returns. A subfolder
     * such as tts is emptied before it is deleted, since a folder must be empty to go.
     */
    private void removeFolder( final File folder ){

        // Nested folders are emptied one level deep only; anything deeper would keep its parent
        // from being deleted.
        Thread removeFolderThread = new Thread(){
            @Override
            public void run() {
                // Removes folder and it's content
                if( folder.exists() ) {
                    for( File file : folder.listFiles() ){
                        if( file.isDirectory() ){
                            for( File audioFile : file.listFiles() ){
                                audioFile.delete();
                            }
                        }
                        // Same path as file itself, deleted once its contents are gone.
                        new File( folder, file.getName() ).delete();
                    }
                    folder.delete();
                }
            }
        };

        removeFolderThread.start();
    }

    private void removeSavedArticle(String url) {
        File folder = getFolder( String.valueOf( url.hashCode() ) );
        removeFolder( folder );
    }

    public void removeAudioFolder(String url) {
        // Removes only the tts subfolder, leaving the saved html in place.
        removeFolder( new File( getFolder( String.valueOf( url.hashCode() ) ), TTS_FOLDER_NAME ) );
    }

    /**
     * Holds the save arguments so run can pass them to saveHtmlOnThisThread.
     */
    private class SaveHtmlThread extends Thread {
        String mUrl;
        Document mDocument;
        boolean mNeedLoadPage;

        public SaveHtmlThread( String url, Document document, boolean needLoadPage ){
            mUrl = url;
            mDocument = document;
            mNeedLoadPage = needLoadPage;
        }

        @Override
        public void run() {
            saveHtmlOnThisThread( mUrl, mDocument, mNeedLoadPage );
        }
    }
}
