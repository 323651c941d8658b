/*
 * Keeps an in-memory cache of saved articles and imported books, loaded once from DataBaseHelper
 * when the single instance is created. History, bookmark and reading-position queries are answered
 * from this cache. An article is in history when its date is not -1 and is bookmarked when its
 * bookmark date is not -1, so one HistoryItem can be both. Article changes update the cached
 * object first and then pass through updateHistory, which writes or deletes the row on a new
 * thread. Bookmark changes also post a BookmarksChangedEvent so lists can refresh.
 */
package com.mirero.eyesfreereader;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.mirero.eyesfreereader.Events.BookmarksChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class History {
    /**
     * Created eagerly when the class loads, which reads both tables from the database on whichever
     * thread first touches History. MyApplication's context must already be available at that
     * point.
     */
    private static History ourInstance = new History();

    public static History getInstance() {
        return ourInstance;
    }

    private List<BookItem> mBooks = new ArrayList<>();
    private ArrayList<HistoryItem> mArticles = new ArrayList<>();
    private DataBaseHelper mDataBaseHelper;

    private History() {
        mDataBaseHelper = DataBaseHelper.getInstance(MyApplication.getAppContext());
        mArticles = mDataBaseHelper.getHistory();
        mBooks = mDataBaseHelper.getBooks();
    }

    /**
     * Drops entries whose date is -1 and sorts the rest by visit date, newest first, so dates 100
     * and 200 come out as 200, 100.
     */
    public ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> history = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getDate() != -1) {
                history.add(item);
            }
        }
        Collections.sort(history, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem historyItem, HistoryItem anotherHistoryItem) {
                return Long.compare(anotherHistoryItem.getDate(), historyItem.getDate());
            }
        });
        return history;
    }

    /**
     * Only HISTORY and BOOKMARKED return lists; BOOK and any other type give null.
     */
    public ArrayList<HistoryItem> getData(DataType dataType) {
        ArrayList<HistoryItem> history = null;
        switch (dataType) {
            case HISTORY:
                history = getHistory();
                break;
            case BOOKMARKED:
                history = getBookmarks();
                break;
            case BOOK:
                break;
            default:
                return null;
        }
        return history;
    }

    public void addToHistory(String url, String title) {
        HistoryItem itemToAdd = getItemByUrl(url);
        if (itemToAdd == null) {
            // A new entry has no bookmark (-1) and starts reading at index 0.
            itemToAdd = new HistoryItem(url, title, System.currentTimeMillis(), -1, 0);
        } else {
            itemToAdd.setDate(System.currentTimeMillis());
        }
        updateHistory(itemToAdd);
    }

    /**
     * Only clears the date. If the item is also not bookmarked, updateHistory then drops it from
     * both the cache and the database.
     */
    public void removeFromHistory(String url) {
        HistoryItem item = getItemByUrl(url);
        if (item != null) {
            item.setDate(-1);
            updateHistory(item);
        }
    }

    public ArrayList<HistoryItem> getBookmarks() {
        ArrayList<HistoryItem> bookmarks = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getBookmarkedDate() != -1) {
                bookmarks.add(item);
            }
        }
        Collections.sort(bookmarks, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem historyItem, HistoryItem anotherHistoryItem) {
                int result = Long.compare(anotherHistoryItem.getBookmarkedDate(), historyItem.getBookmarkedDate());
                // Equal bookmark dates are ordered by url, so ties keep one defined order.
                if (result == 0) return historyItem.getUrl().compareTo(anotherHistoryItem.getUrl());
                return result;
            }
        });
        return bookmarks;
    }

    public void addToBookmarks(String url) {
        HistoryItem itemToBookmark = getItemByUrl(url);
        if (itemToBookmark == null) {
            // A bookmark-only entry: its date of -1 keeps it out of history, and its text index
            // starts at -1.
            itemToBookmark = new HistoryItem(url, null, -1, System.currentTimeMillis(), -1);
        } else {
            itemToBookmark.setBookmarkedDate(System.currentTimeMillis());
        }
        updateHistory(itemToBookmark);
        Utils.showToast(R.string.article_is_saved, Toast.LENGTH_SHORT);

        EventBus.getDefault().post(new BookmarksChangedEvent());
    }

    public void removeFromBookmarks(String url) {
        HistoryItem itemToRemove = getItemByUrl(url);
        if (itemToRemove != null) {
            itemToRemove.setBookmarkedDate(-1);
            updateHistory(itemToRemove);
            Utils.showToast(R.string.article_is_removed, Toast.LENGTH_SHORT);

            EventBus.getDefault().post(new BookmarksChangedEvent());
        }
    }

    /**
     * Unknown items are inserted at the front, with the check relying on HistoryItem equality. The
     * database write runs on a new thread each time, so the cache changes at once and the row is
     * written afterwards.
     */
    private void updateHistory(final HistoryItem itemToUpdate) {
        if (!mArticles.contains(itemToUpdate)) {
            mArticles.add(0, itemToUpdate);
        }

        // Items that are neither in history nor bookmarked are dropped entirely
        if (itemToUpdate.getDate() == -1 && itemToUpdate.getBookmarkedDate() == -1) {
            mArticles.remove(itemToUpdate);
            new Thread() {
                @Override
                public void run() {
                    mDataBaseHelper.removeItem(itemToUpdate);
                }
            }.start();
        } else {
            new Thread() {
                @Override
                public void run() {
                    mDataBaseHelper.updateArticle(itemToUpdate);
                }
            }.start();
        }
    }

    /**
     * Posts the bookmarks event as sticky, so a subscriber that registers later still receives the
     * latest one.
     */
    public void updateItemTitle(@NonNull String url, String title) {
        HistoryItem item = getItemByUrl(url);

        if (title == null || item == null) return;

        item.setTitle(title);
        updateHistory(item);

        EventBus.getDefault().postSticky(new BookmarksChangedEvent());
    }

    /**
     * Renames the cached item, then rewrites the row still stored under the old url. This runs on
     * the calling thread and does not go through updateHistory.
     */
    public void updateItemUrl(@NonNull String url, String newUrl) {
        HistoryItem item = getItemByUrl(url);
        if (newUrl == null || item == null) return;

        item.setUrl(newUrl);

        mDataBaseHelper.updateItemUrl(item, url);
    }

    /**
     * Any type other than BOOK is treated as an article, with fileName holding the url.
     */
    public void setLastListenedText(DataType dataType, String fileName, int index) {
        if (dataType == DataType.BOOK) {
            setLastListenedTextBook(fileName, index);
        } else  {
            setLastListenedTextArticle(fileName, index);
        }
    }

    public void setLastListenedTextArticle(String url, int index) {
        HistoryItem item = getItemByUrl(url);
        if (item != null) {
            item.setTextIndex(index);
            updateHistory(item);
        }
    }

    public boolean isBookmarked(String url) {
        HistoryItem item = getItemByUrl(url);
        return item != null && item.getBookmarkedDate() != -1;
    }

    public void clearHistory() {
        // As in the database, only the dates are reset, so bookmarks stay listed.
        for (HistoryItem item : mArticles) {
            item.setDate(-1);
        }
        new Thread() {
            @Override
            public void run() {
                mDataBaseHelper.clearHistory();
            }
        }.start();
    }

    /**
     * Linear scan that returns the first match; every cached item needs a non-null url, because
     * equals is called on it.
     */
    public HistoryItem getItemByUrl(String url) {
        for (HistoryItem item : mArticles) {
            if (item.getUrl().equals(url)) return item;
        }
        return null;
    }

    public List<BookItem> getBooks() {
        return mBooks;
    }

    /**
     * Calls equals on fileName, so fileName must not be null; books whose own name is null simply
     * do not match.
     */
    public BookItem getBookItemByFileName(String fileName) {
        for (BookItem item : mBooks) {
            if (fileName.equals(item.getFileName())) return item;
        }
        return null;
    }

    /**
     * If no book matches, remove(null) changes nothing. The database delete runs on the calling
     * thread.
     */
    public void removeBook(final String fileName) {
        mBooks.remove(getBookItemByFileName(fileName));

        mDataBaseHelper.removeBook(fileName);
    }

    /**
     * A file name that is already cached is ignored, so each file name appears at most once in the
     * cache.
     */
    public void addBook(final String fileName) {
        if (getBookItemByFileName(fileName) == null) {
            BookItem bookItem = new BookItem(fileName, null, System.currentTimeMillis(), -1);
            mBooks.add(bookItem);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDataBaseHelper.addBook(fileName);
                }
            }).run();
        }

    }

    public void updateBookItem(final BookItem bookItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDataBaseHelper.updateBook(bookItem);
            }
        }).run();
    }

    /**
     * Only books already in the cache are updated, and the write sends both the reading position
     * and the title.
     */
    public void setLastListenedTextBook(String fileName, int index) {
        BookItem item = getBookItemByFileName(fileName);
        if (item != null) {
            item.setTextIndex(index);
            updateBookItem(item);
            System.out.println("Saved this index: " + index);
        }
    }

    private int getLastListenedTextBook(String fileName) {
        BookItem item = getBookItemByFileName(fileName);
        if (item != null) {
            return item.getTextIndex();
        }
        return 0;
    }

    private int getLastListenedTextArticle(String url) {
        HistoryItem item = getItemByUrl(url);
        if (item != null) {
            return item.getTextIndex();
        }
        return 0;
    }

    /**
     * Returns 0, the start of the text, when nothing is cached for contentId.
     */
    public int getCurrentTextIndex(DataType dataType, String contentId) {
        if (dataType == DataType.BOOK) {
            return getLastListenedTextBook(contentId);
        } else {
            return getLastListenedTextArticle(contentId);
        }
    }

    /**
     * Each constant carries a numeric code (0, 1 or 2) plus the title and message shown when its
     * list is empty. BOOK uses fixed English strings, while the others read string resources.
     */
    public enum DataType {
        BOOKMARKED {
            @Override
            public int getDataType() {
                return 0;
            }

            @Override
            public String stateViewTitle() {
                return MyApplication.getAppContext().getString(R.string.no_saved_articles);
            }

            @Override
            public String stateViewMessage() {
                return MyApplication.getAppContext().getString(R.string.saved_articles_description);
            }
        },
        HISTORY {
            @Override
            public int getDataType() {
                return 1;
            }

            @Override
            public String stateViewTitle() {
                return MyApplication.getAppContext().getString(R.string.no_history_yet);
            }

            @Override
            public String stateViewMessage() {
                return MyApplication.getAppContext().getString(R.string.history_description);
            }
        },
        BOOK {
            @Override
            public int getDataType() {
                return 2;
            }

            @Override
            public String stateViewTitle() {
                return "You have no books";
            }

            @Override
            public String stateViewMessage() {
                return "Books can be found here after you import them";
            }
        };

        abstract public int getDataType();
        abstract public String stateViewTitle();
        abstract public String stateViewMessage();
    }

    /**
     * Sets the cached book's title, then persists it together with the reading position.
     */
    public void updateBookTitle(String fileName, String title) {
        BookItem bookItem = getBookItemByFileName(fileName);
        bookItem.setTitle(title);
        updateBookItem(bookItem);
    }
}
