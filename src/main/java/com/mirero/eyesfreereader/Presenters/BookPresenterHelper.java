/*
 * Adapts the shared reader presenter to local book files. It picks a parser from the content id's
 * extension, reads the book file into text pieces, and groups those pieces into pages of PAGE_SIZE
 * for long-press navigation, the title, the go-to-page dialog and the page-text view. The
 * presenter's aloud reader holds the pieces and the current index, and page numbers here are
 * derived from that index by integer division. The helper is registered on the default EventBus
 * for go-to-page events from construction until onDestroy.
 */
package com.mirero.eyesfreereader.Presenters;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.mirero.eyesfreereader.AloudReaderUniversal;
import com.mirero.eyesfreereader.GoToPageDialog;
import com.mirero.eyesfreereader.Data.BookParser;
import com.mirero.eyesfreereader.Data.EpubParser;
import com.mirero.eyesfreereader.Data.FB2Parser;
import com.mirero.eyesfreereader.Data.TxtParser;
import com.mirero.eyesfreereader.Events.GoToBookPageNumberEvent;
import com.mirero.eyesfreereader.Events.ShowTextEvent;
import com.mirero.eyesfreereader.History;
import com.mirero.eyesfreereader.MyApplication;
import com.mirero.eyesfreereader.OfflineArticleHandler;
import com.mirero.eyesfreereader.PresenterHandler;
import com.mirero.eyesfreereader.R;
import com.mirero.eyesfreereader.ReaderFragment;
import com.mirero.eyesfreereader.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookPresenterHelper implements PresenterHandler.PresenterHelper {
    /**
     * Number of text pieces per page: page n (counting from 1) covers indexes (n-1)*10 through
     * n*10-1.
     */
    public static final int PAGE_SIZE = 10;
    private ReaderPresenter mReaderPresenter;
    private ReaderFragment mView;
    private String mContentId;
    private BookParser mBookParser;
    private Context mAppContext;
    private String mTitle;

    public BookPresenterHelper(ReaderPresenter readerPresenter, String contentId) {
        this.mReaderPresenter = readerPresenter;
        mView = mReaderPresenter.getView();
        mContentId = contentId;
        // Registered as soon as it is built so it can receive GoToBookPageNumberEvent; onDestroy
        // is the matching unregister.
        EventBus.getDefault().register(this);
        mAppContext = MyApplication.getAppContext();
        // The parser is chosen once and stays null for any extension other than fb2, epub or txt.
        mBookParser = getParser();
    }

    private BookParser getParser() {
        // Takes the text after the last dot, lowercased, so "book.FB2" gives "fb2". With no dot,
        // lastIndexOf returns -1 and the whole id is compared.
        String extension = mContentId.substring(mContentId.lastIndexOf(".") + 1, mContentId.length()).toLowerCase();
        BookParser parser = null;
        if (extension.equals("fb2")) {
            Utils.logEvent("opened FB2");
            parser = new FB2Parser(mContentId);
        } else if (extension.equals("epub")) {
            Utils.logEvent("opened EPUB");
            parser = new EpubParser(mContentId);
        } else if (extension.equals("txt")) {
            Utils.logEvent("opened TXT");
            parser = new TxtParser(mContentId);
        }
        return parser;
    }

    @Override
    public void onNextLongClick(AloudReaderUniversal aloudReader) {
        int indexOfCurrent = aloudReader.getCurrentTextPieceNumber();
        // For example, a current index of 23 gives a page end of 29, so 7 moves land on 30, the
        // first piece of the next page.
        int indexOfLast = getPageIndexes(indexOfCurrent)[1];
        // gives number of text pieces from current to last inclusive
        int numberOfMoves = indexOfLast - indexOfCurrent + 1;
        aloudReader.moveForward(numberOfMoves);
    }

    @Override
    public void onPrevLongClick(AloudReaderUniversal aloudReader) {
        int indexOfCurrent = aloudReader.getCurrentTextPieceNumber();
        int indexOfFirst = getPageIndexes(indexOfCurrent)[0];
        // Long press moves to the first piece of the previous page. Example: current 23, page
        // starts at 20, so 23 - 20 + 10 = 13 moves land on 10.
        int numberOfMoves = (indexOfCurrent - indexOfFirst + PAGE_SIZE);
        aloudReader.moveBackward(numberOfMoves);
    }

    @Override
    public void onBookmarkClick() {
        // do nothing
    }

    @Override
    public ArrayList<String> getTexts() {
        ArrayList<String> retrievedTexts = null;
        InputStream inputStream = null;
        try {
            // On FileNotFoundException this returns null, which the presenter's task turns into
            // showError.
            inputStream = new FileInputStream(OfflineArticleHandler.getInstance(MyApplication.getAppContext()).getBookFile(mContentId));
            retrievedTexts = mBookParser.getTexts(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return retrievedTexts;
    }

    @Override
    public String getTitle() {
        mTitle = mBookParser.getTitle();
        // While content is still loading there is no reader, so only the bare book title is
        // returned.
        if (getAloudReader() == null) {
            return mTitle;
        } else {
            // The page number counts from 1: piece 23 gives page 3. The result joins the page
            // string, the page number, a slash, the page count and the book title.
            int currentPageNumber = getAloudReader().getCurrentTextPieceNumber() / PAGE_SIZE + 1;
            int numberOfPages = getNumberOfPages();
            return mAppContext.getString(R.string.page) + " " + currentPageNumber + " / " + numberOfPages + " " + mTitle;
        }
    }

    /** Whole pages: 30 pieces make 3 pages and 31 make 4. */
    private int getNumberOfPages() {
        return (getAloudReader().getTexts().size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public int getMenuResId() {
        return R.menu.reader_book_overflow;
    }

    @Override
    public void showContentProblemStateView() {
        // no such state
    }

    @Override
    public void showError() {

        // Retry reruns the whole load through the presenter, which starts a new processing task.
        View.OnClickListener onRetryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReaderPresenter.processContent();
            }
        };

        String title;
        String message;
        String buttonTitle;
        // Both branches share the title and differ only in the message and button strings.
        if (History.getInstance().isBookmarked(mContentId)) {
            title = MyApplication.getAppContext().getString(R.string.something_wrong);
            message = MyApplication.getAppContext().getString(R.string.had_no_connection_when_saved);
            buttonTitle = MyApplication.getAppContext().getString(R.string.try_load);
        } else {
            title = MyApplication.getAppContext().getString(R.string.something_wrong);
            message = MyApplication.getAppContext().getString(R.string.not_sure_why);
            buttonTitle = MyApplication.getAppContext().getString(R.string.retry);
        }
        mView.showState(title, message, buttonTitle, onRetryClickListener);
    }

    @Override
    public void onMenuItemClicked(int itemId) {
        switch (itemId) {
            case R.id.reader_book_go_page:
                // Page count and current page both come from the reader's pieces, so the dialog is
                // skipped while loading.
                if (getAloudReader() != null) {
                    // start "Go to page" dialog with total number of pages and current page number
                    GoToPageDialog.newInstance(mAppContext.getString(R.string.go_to_page),
                            mAppContext.getString(R.string.go),
                            mAppContext.getString(R.string.enter_page_number),
                            null,
                            getNumberOfPages(),
                            getAloudReader().getCurrentTextPieceNumber() / PAGE_SIZE + 1)
                            .show(mView.getFragmentManager(), "go_to_page");
                }
                break;
            case R.id.reader_book_show_text:
                // Like the dialog, the text needs the reader's pieces.
                if (getAloudReader() != null) {
                    showPageText();
                }
                break;
            case R.id.reader_article_feedback:
                Utils.sendFeedback(mView.getViewActivity());
        }
    }

    private void showPageText() {
        int currentIndex = getAloudReader().getCurrentTextPieceNumber();
        int[] pageIndexes = getPageIndexes(currentIndex);
        // The last page may be partial, so the end is clamped to keep subList in range. With 25
        // pieces and current 21, the page spans 20–29 and the end is cut to 25.
        int toInclusive = Math.min(pageIndexes[1] + 1, getAloudReader().getTexts().size());
        // subList returns a view backed by the reader's list, not a copy.
        List<String> textList = getAloudReader().getTexts().subList(pageIndexes[0], toInclusive);
        if (!textList.isEmpty()) {
            // This is the offset inside the page, for example 23 gives 3. It matches the index in
            // textList because pages start at multiples of PAGE_SIZE.
            int currentInPage = getAloudReader().getCurrentTextPieceNumber() % PAGE_SIZE;
            EventBus.getDefault().post(new ShowTextEvent(textList, currentInPage));
        }
    }

    private int[] getPageIndexes(int currentIndex) {
        // Integer division rounds down to the page start, so 23 gives from 20 and to 29. The end
        // is not clamped to the number of pieces here.
        int from = (currentIndex / PAGE_SIZE) * PAGE_SIZE;
        int to = from + PAGE_SIZE - 1;
        return new int[]{from, to};
    }

    private AloudReaderUniversal getAloudReader() {
        return mReaderPresenter.getAloudReader();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onGoToPageEvent(GoToBookPageNumberEvent e) {
        // Runs on the posting thread, because this subscription uses the default thread mode, and
        // it needs the reader to exist.
        int numberOfTextPieces = getAloudReader().getTexts().size();
        // calculate index of the first text piece of the page
        int index = (e.getPageNumber() - 1) * PAGE_SIZE;
        // A page number past the end jumps to the start of the last page. Example: 25 pieces give
        // 20, and 5 pieces give 0.
        if (index >= numberOfTextPieces) {
            index = (numberOfTextPieces - 1) / PAGE_SIZE * PAGE_SIZE;
        }
        getAloudReader().goToTextPiece(index);
        System.out.println(numberOfTextPieces);
        // The toast shows the page actually reached, which is the last page when the requested
        // number was clamped.
        String toastText = mAppContext.getString(R.string.page) + " " + (index / PAGE_SIZE + 1);
        Utils.showToast(toastText, Toast.LENGTH_SHORT);
    }
}
