/*
 * Keeps the reader's SQLite store in two tables. The articles table holds one row per url with a
 * visit date, a bookmark date and a reading position. The books table holds one row per file name
 * with an add date and a reading position. A date of -1 means unset, so one articles row can stand
 * for history, a bookmark or both. Writers open the writable database and then update or insert a
 * row, while readers map each cursor row to an item by column position, newest date first.
 */
package com.mirero.eyesfreereader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class DataBaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "ArticleReader.db";
  private static final int SCHEMA_VERSION = 2;

  private static DataBaseHelper singleton = null;

  /**
   * Synchronized so two threads calling at once cannot build two helpers. Keeping the application
   * context means the helper does not hold on to a short-lived Activity.
   */
  public synchronized static DataBaseHelper getInstance(Context context) {
    if (singleton == null) {
      singleton = new DataBaseHelper(context.getApplicationContext());
    }

    return(singleton);
  }

  private static final String TABLE_ARTICLES = "articles";
  public static final String TABLE_BOOKS = "books";
  public static final String COL_FILE_NAME = "file_name";
  private static final String COL_URL = "url";
  private static final String COL_DATE = "date";
  private static final String COL_BOOKMARKED_DATE = "bookmarked_date";
  private static final String COL_TITLE = "title";
  /**
   * date and bookmarked_date default to -1, the unset marker used throughout, and element_index
   * defaults to 0, the start of the text.
   */
  public static final String SQL_CREATE_ARTICLE_TABLE = "CREATE TABLE IF NOT EXISTS articles (url TEXTS, title TEXTS, date INTEGER DEFAULT -1, bookmarked_date INTEGER DEFAULT -1, element_index INTEGER DEFAULT 0);";
  /**
   * ROWID is SQLite's implicit row id. Neither table declares a key of its own, so updates look up
   * the url first and then target the row by this id.
   */
  private static final String COL_ROWID = "ROWID";
  private static final String COL_TEXT_INDEX = "element_index";

  public static final String SQL_CREATE_BOOKS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKS + " (file_name TEXTS, title TEXTS, date INTEGER DEFAULT -1, element_index INTEGER DEFAULT 0);";

  private DataBaseHelper(Context context) {
    super(context, DATABASE_NAME, null, SCHEMA_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_ARTICLE_TABLE);
    db.execSQL(SQL_CREATE_BOOKS_TABLE);
  }

  /**
   * Going from version 1 to 2 adds the books table, and the following onCreate runs for any
   * upgrade. Because both statements use IF NOT EXISTS, running them again on existing tables
   * leaves the data untouched.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion == 1 && newVersion == 2) {
      db.execSQL(SQL_CREATE_BOOKS_TABLE);
    }

    onCreate(db);
  }

  /**
   * Reads columns by position, so the projection must be url, title, date, bookmarked_date,
   * element_index in that order, as getHistory passes. The cursor is only advanced here; closing
   * it is left to the caller.
   */
  @NonNull
  private ArrayList<HistoryItem> cursorToHistoryItems(Cursor cursor) {
    ArrayList<HistoryItem> historyItems = new ArrayList<>();
    while (cursor.moveToNext()) {
      HistoryItem historyItem = new HistoryItem(
              cursor.getString(0),
              cursor.getString(1),
              cursor.getLong(2),
              cursor.getLong(3),
              cursor.getInt(4));
      historyItems.add(historyItem);
    }
    return historyItems;
  }

  /**
   * Same positional rule for books: the projection must be file_name, title, date, element_index,
   * as getBooks passes.
   */
  @NonNull
  private ArrayList<BookItem> cursorToBookItems(Cursor cursor) {
    ArrayList<BookItem> booksItems = new ArrayList<>();
    while (cursor.moveToNext()) {
      BookItem bookItem = new BookItem(
              cursor.getString(0),
              cursor.getString(1),
              cursor.getLong(2),
              cursor.getInt(3));
      booksItems.add(bookItem);
    }
    return booksItems;
  }

  /**
   * Writes the item into the row that still holds the old url currentUrl, so a row can be renamed.
   * For example, with currentUrl a and item url b, the row found for a gets url b. If no row
   * matches a, a new row is inserted with url b.
   */
  public void updateItemUrl(HistoryItem historyItem, String currentUrl) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(COL_URL, historyItem.getUrl());
    cv.put(COL_DATE, historyItem.getDate());
    cv.put(COL_BOOKMARKED_DATE, historyItem.getBookmarkedDate());
    cv.put(COL_TEXT_INDEX, historyItem.getTextIndex());
    String title = historyItem.getTitle();
    // An empty title is left out, so an update keeps the stored title instead of blanking it.
    if (!TextUtils.isEmpty(title)) {
      cv.put(COL_TITLE, title);
    }

    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor cursor = readableDatabase.query(TABLE_ARTICLES, new String[] {"ROWID"}, "url=?", new String[] {currentUrl}, null, null, null);
    if (cursor.moveToFirst()) {
      // Item already exists
      long id = cursor.getLong(0);
      db.update(TABLE_ARTICLES, cv, COL_ROWID + "=?", new String[]{String.valueOf(id)});
    } else {
      // New item
      db.insert(TABLE_ARTICLES, COL_TITLE, cv);
    }
    cursor.close();
  }

  /**
   * Upsert keyed by the item's own url: the first row with that url is overwritten, otherwise one
   * row is inserted. COL_TITLE is only the null-column hint for insert, which matters only when cv
   * is empty, and here url is always set.
   */
  public void updateArticle(HistoryItem historyItem) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(COL_URL, historyItem.getUrl());
    cv.put(COL_DATE, historyItem.getDate());
    cv.put(COL_BOOKMARKED_DATE, historyItem.getBookmarkedDate());
    cv.put(COL_TEXT_INDEX, historyItem.getTextIndex());
    String title = historyItem.getTitle();
    if (!TextUtils.isEmpty(title)) {
      cv.put(COL_TITLE, title);
    }

    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor cursor = readableDatabase.query(TABLE_ARTICLES, new String[] {"ROWID"}, "url=?", new String[] {historyItem.getUrl()}, null, null, null);
    if (cursor.moveToFirst()) {
      // Item already exists
      long id = cursor.getLong(0);
      db.update(TABLE_ARTICLES, cv, COL_ROWID + "=?", new String[]{String.valueOf(id)});
    } else {
      // New item
      db.insert(TABLE_ARTICLES, COL_TITLE, cv);
    }
    cursor.close();
  }

  public ArrayList<HistoryItem> getHistory() {
    SQLiteDatabase db = getReadableDatabase();
    // Returns every article row, including bookmark-only rows whose date is -1, with the newest
    // visit first.
    Cursor cursor = db.query(TABLE_ARTICLES, new String[]{COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE, COL_TEXT_INDEX}, null, null, null, null, "date DESC");
    ArrayList<HistoryItem> historyItems = cursorToHistoryItems(cursor);
    cursor.close();
    return historyItems;
  }

  public void removeItem(HistoryItem historyItem) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE_ARTICLES, COL_URL + "=?", new String[]{historyItem.getUrl()});
  }

  /**
   * Sets date to -1 on every row rather than deleting rows, so bookmark dates and reading
   * positions survive.
   */
  public void clearHistory() {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put(COL_DATE, -1);
    db.update(TABLE_ARTICLES, contentValues, null, null);
  }

  public List<BookItem> getBooks() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(TABLE_BOOKS, new String[]{COL_FILE_NAME, COL_TITLE, COL_DATE, COL_TEXT_INDEX}, null, null, null, null, "date DESC");
    ArrayList<BookItem> historyItems = cursorToBookItems(cursor);
    cursor.close();
    return historyItems;
  }

  public void removeBook(String fileName) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE_BOOKS, COL_FILE_NAME + "=?", new String[]{fileName});
  }

  /**
   * Stores only the file name and the current time in milliseconds; title stays null and
   * element_index takes its default of 0.
   */
  public void addBook(String fileName) {
    ContentValues cv = new ContentValues();
    cv.put(COL_FILE_NAME, fileName);
    cv.put(COL_DATE, System.currentTimeMillis());

    getWritableDatabase().insert(TABLE_BOOKS, COL_TITLE, cv);
  }

  /**
   * Changes only the reading position and, when it is non-empty, the title, for every row with
   * this file name. date is not touched, so the list order stays by add date.
   */
  public void updateBook(BookItem bookItem) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(COL_TEXT_INDEX, bookItem.getTextIndex());

    String title = bookItem.getTitle();
    if (!TextUtils.isEmpty(title)) {
      cv.put(COL_TITLE, title);
    }

    db.update(TABLE_BOOKS, cv, COL_FILE_NAME + "=?", new String[]{bookItem.getFileName()});
  }
}
