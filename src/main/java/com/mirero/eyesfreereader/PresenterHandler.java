/*
 * Chooses the presenter helper that fits the content type the reader opens, and records an
 * analytics event for the kind opened. PresenterHelper is the contract each helper fulfils:
 * supplying texts, title and menu, handling menu, long-press and bookmark actions, and showing
 * errors. One instance is created eagerly and shared.
 */
package com.mirero.eyesfreereader;

import com.mirero.eyesfreereader.Presenters.ArticlePresenterHelper;
import com.mirero.eyesfreereader.Presenters.BookPresenterHelper;
import com.mirero.eyesfreereader.Presenters.ReaderPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the presenter helper that matches the reader's content type
 */
public class PresenterHandler {

    /**
     * Callback that receives the processed text pieces together with their language.
     */
    interface ContentProcessedListener {
        void onContentProcessed(List<String> texts, String language);
    }

    public interface PresenterHelper{
        ArrayList<String> getTexts();
        String getTitle();
        int getMenuResId();

        void onMenuItemClicked( int itemId );

        void onPrevLongClick( AloudReaderUniversal aloudReader );

        void onNextLongClick( AloudReaderUniversal aloudReader );

        void onDestroy();

        void onBookmarkClick();

        void showError();

        void showContentProblemStateView();
    }

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static PresenterHandler instance = new PresenterHandler();

    public PresenterHelper getReaderViewPresenterHelper( History.DataType dataType, ReaderPresenter readerPresenter, String contentId) {

        PresenterHelper ret;

        // Only BOOK gets the book helper; every other value, including HISTORY and null, gets the
        // article helper.
        if( dataType == History.DataType.BOOK ) {

            Utils.logEvent("opened BOOK or DOC");
            ret = new BookPresenterHelper(readerPresenter, contentId);
        } else {

            Utils.logEvent("opened ARTICLE");
            ret = new ArticlePresenterHelper( readerPresenter, contentId );
        }

        return ret;
    }

    public static PresenterHandler getInstance() {
        return instance;
    }
}
