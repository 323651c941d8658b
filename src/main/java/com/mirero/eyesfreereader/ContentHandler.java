/*
 * Turns a book file or an article URL into an ordered list of short text pieces for reading aloud.
 * getContentProcessor picks the task. Each task gathers raw paragraphs in the background and
 * passes them through recomposeTexts, which splits long paragraphs and joins short ones around
 * TEXT_PIECE_SIZE. The pieces and the title then go to the listener on the main thread. Every
 * recomposed list ends with a string resource as its final piece.
 */
package com.mirero.eyesfreereader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentHandler {

    /**
     * Target piece length in characters. Paragraphs longer than three times this value are split,
     * and those shorter than half of it are joined with the paragraphs that follow.
     */
    public static final int TEXT_PIECE_SIZE = 200;


    /**
     * A BOOK data type treats the id as a book file name; any other type treats it as an article
     * URL. The task is returned unstarted, and the caller must execute it.
     */
    public static AsyncTask<Void, Void, List<String>> getContentProcessor(final History.DataType dataType, final String contentId,
                                                                          final ContentProcessedListener processedListener) {
        return dataType == History.DataType.BOOK ?
                new EpubProcessingTask(contentId, processedListener) : new ArticleProcessingTask(contentId, processedListener);
    }

    /**
     * Example: for paragraphs of 50, 120, 300 and 700 characters, the 50 is under 100, so the 120
     * is joined (50+120 is below 400) to make 171 with the newline. 171 is still under 200, but
     * adding the 300 would reach 400, so 171 is emitted. The 300 is kept whole, and the 700, being
     * over 600, goes to splitText. Joined paragraphs are skipped by the loop index, empty results
     * are dropped, and empty input yields only the closing string.
     */
    private static ArrayList<String> recomposeTexts(final ArrayList<String> texts) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            String current = texts.get(i);
            if (current.length() > TEXT_PIECE_SIZE * 3) {
                final ArrayList<String> splittedText = splitText(current);
                result.addAll(splittedText);
            } else {
                if (current.length() < TEXT_PIECE_SIZE / 2) {
                    while (current.length() < TEXT_PIECE_SIZE && i < texts.size() - 1) {
                        String next = texts.get(i + 1);
                        if (current.length() + next.length() < TEXT_PIECE_SIZE * 2) {
                            current = current + "\n" + next;
                            i++;
                        } else {
                            break;
                        }
                        if (i == texts.size()) {
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(current)) {
                    result.add(current);
                }
            }
        }
        result.add(MyApplication.getAppContext().getString(R.string.the_end_book));
        return result;
    }

    /**
     * Cuts text at the last period within its first TEXT_PIECE_SIZE characters; the period itself
     * is dropped and cutting resumes after it. Example: with a period at index 150, the first
     * piece is characters 0 to 149 and the rest restarts at 151. Once a 200-character window holds
     * no period, all the remaining text becomes one final piece, however long.
     */
    private static ArrayList<String> splitText(final String articleText) {
        String text = articleText;
        ArrayList<String> texts = new ArrayList<>();

        if (text.length() <= TEXT_PIECE_SIZE) {
            texts.add(text);
            text = "";
        }

        int cutFrom = 0;
        while (text.length() > 0) {
            int maxCutPosEnd = Math.min(TEXT_PIECE_SIZE, text.length());
            String toCut = text.substring(cutFrom, maxCutPosEnd);
            int indexOfLastDot = toCut.lastIndexOf(".");
            if (indexOfLastDot != -1) {
                toCut = toCut.substring(0, indexOfLastDot);
                text = text.substring(indexOfLastDot + 1, text.length());
            } else {
                toCut = text;
                text = "";
            }
            texts.add(toCut);
        }
        return texts;
    }

    private static class EpubProcessingTask extends AsyncTask<Void, Void, List<String>> {
        String mTitle;
        String mFileName;

        ContentProcessedListener mContentProcessedListener;

        public EpubProcessingTask(final String fileName, final ContentProcessedListener contentProcessedListener) {
            mFileName = fileName;
            mContentProcessedListener = contentProcessedListener;
        }

        @Override
        protected List<String> doInBackground(final Void... params) {
            ArrayList<String> result = new ArrayList<>();
            Book book;
            // The file is found through OfflineArticleHandler by its name, and closed once read. An
            // IOException here returns null to the listener.
            try (final InputStream epubInputStream = new FileInputStream(OfflineArticleHandler.getInstance(MyApplication.getAppContext()).getBookFile(mFileName))) {
                book = new EpubReader().readEpub(epubInputStream);
                mTitle = book.getTitle();
                // A non-empty title read from the book is written back to History for this file.
                if (!TextUtils.isEmpty(mTitle)) {
                    History.getInstance().updateBookTitle(mFileName, mTitle);
                }

            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Couldn't read book from assets");
                return null;
            }
            final List<Resource> contents = book.getContents();
            final ArrayList<String> texts = new ArrayList<>();
            try {
                for (final Resource resource : contents) {
                    // Each content resource is parsed as HTML, with its bytes decoded using the
                    // platform default charset.
                    final Document doc = Jsoup.parse(new String(resource.getData()));
                    final Elements allElements = doc.body().getAllElements();
                    for (Element element : allElements) {
                        // ownText takes only the text placed directly in this element, so nested
                        // text is not counted twice as every element is visited. Single-character
                        // texts are skipped.
                        final String ownText = element.ownText();
                        if (!TextUtils.isEmpty(ownText) && ownText.length() != 1) {
                            texts.add(ownText);
                        }
                    }
                }
                result = recomposeTexts(texts);
                System.out.println(result.size());
                System.out.println(System.currentTimeMillis());
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Reading Bytes");
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<String> strings) {
            // Runs on the main thread; strings is null when reading the book failed.
            mContentProcessedListener.onContentProcessed(strings, mTitle);
        }
    }

    private static class ArticleProcessingTask extends AsyncTask<Void, Void, List<String>> {

        ContentProcessedListener mContentProcessedListener;
        private String mArticleUrl;
        private String mTitle;

        public ArticleProcessingTask(final String articleUrl, final ContentProcessedListener contentProcessedListener) {
            mArticleUrl = articleUrl;
            mContentProcessedListener = contentProcessedListener;
        }

        @Override
        protected List<String> doInBackground(final Void... params) {
            ArrayList<String> result = new ArrayList<>();
            final Article article = new ArticleFinder().findArticle(mArticleUrl);

            // With no article or no document, the list stays empty and recomposeTexts returns only
            // the closing string.
            if (article != null && article.getDocument() != null) {
                mArticleUrl = article.getUrl();
                mTitle = article.getDocument().title();
                // Only the body's direct children are read, each with all of its nested text;
                // children tagged body or figcaption are skipped.
                for (final Element element : article.getDocument().body().children()) {
                    final String tagName = element.tagName();
                    if (tagName.equals("body") || tagName.equals("figcaption")) {
                        continue;
                    }
                    result.add(element.text());
                }
            }
            result = recomposeTexts(result);

            return result;
        }

        @Override
        protected void onPostExecute(final List<String> strings) {
            mContentProcessedListener.onContentProcessed(strings, mTitle);
        }
    }


    interface ContentProcessedListener {
        /**
         * texts is null when a book can't be read, and title is null when none was found.
         */
        void onContentProcessed(List<String> texts, String title);

    }
}
