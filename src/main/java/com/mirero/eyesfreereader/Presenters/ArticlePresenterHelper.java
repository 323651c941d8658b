/*
 * Gives the reader screen its web-article behaviour: it loads an article and flattens it into text
 * pieces, toggles bookmarks, moves between bookmarks on long presses, shows load and recognition
 * error states, and handles the article overflow menu. Bookmark state is read from the History
 * singleton on each use, but the bookmark index is remembered only from construction. The content
 * id starts as the given url and is replaced by the article's final url once getTexts loads a
 * document. From then on, sharing, opening in a browser and reports use that url. The title also
 * exists only after getTexts.
 */
package com.mirero.eyesfreereader.Presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.mirero.eyesfreereader.AloudReaderUniversal;
import com.mirero.eyesfreereader.Article;
import com.mirero.eyesfreereader.ArticleFinder;
import com.mirero.eyesfreereader.Events.OpenClippedUrlEvent;
import com.mirero.eyesfreereader.Events.ShowTextEvent;
import com.mirero.eyesfreereader.History;
import com.mirero.eyesfreereader.HistoryItem;
import com.mirero.eyesfreereader.MyApplication;
import com.mirero.eyesfreereader.PresenterHandler;
import com.mirero.eyesfreereader.R;
import com.mirero.eyesfreereader.ReaderFragment;
import com.mirero.eyesfreereader.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticlePresenterHelper implements PresenterHandler.PresenterHelper {

	/**
	 * Position of this article in the bookmark list when the helper was built, or -1 if it was not
	 * bookmarked then. It is not refreshed when bookmarks change.
	 */
	private int mCurrentBookmarkIndex = -1;
	private ReaderPresenter mReaderPresenter;
	private History mHistory;
	private String mContentId;
	private ReaderFragment mView;
	private Context mContext;
	private String mTitle;

	/**
	 * The presenter's view must already exist, because the bookmark button state is set here.
	 */
	public ArticlePresenterHelper(ReaderPresenter readerPresenter, String url) {
		mHistory = History.getInstance();
		mReaderPresenter =  readerPresenter;
		mView = mReaderPresenter.getView();
		this.mContentId = url;
		HistoryItem historyItem = mHistory.getItemByUrl(mContentId);
		// indexOf gives -1 when the item is not among the bookmarks, and wasBookmarked reads that
		// as never saved.
		mCurrentBookmarkIndex = mHistory.getBookmarks().indexOf(historyItem);
		mView.updateBookmarkButtonState(mHistory.isBookmarked(mContentId));
		mContext = MyApplication.getAppContext();
	}

	@Override
	public int getMenuResId() {
		return R.menu.reader_article_overflow;
	}
	
	/**
	 * A current bookmark moves to the next one. An article unbookmarked since it was opened still
	 * moves from its old slot, and otherwise a toast says it is not saved. Next passes the old
	 * index minus one while previous passes it unchanged: an old index of 3 gives the arguments
	 * (1, 2) here and (-1, 3) in onPrevLongClick.
	 */
	@Override
	public void onNextLongClick(AloudReaderUniversal aloudReaderUniversal) {
		if (isBookmarked(mContentId)) {
			Utils.openNextBookmark(mContentId);
		} else if (wasBookmarked()) {
			Utils.openArticleByIndex(1, mCurrentBookmarkIndex - 1);
		} else {
			Utils.showToast(R.string.article_is_not_saved, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPrevLongClick(AloudReaderUniversal aloudReaderUniversal) {
		if (mHistory.isBookmarked(mContentId)) {
			Utils.openPreviousBookmark(mContentId);
		} else if(wasBookmarked()) {
			Utils.openArticleByIndex(-1, mCurrentBookmarkIndex);
		} else {
			Utils.showToast(R.string.article_is_not_saved, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * True only for articles that were in the bookmarks when this helper was created, even if they
	 * have been removed since.
	 */
	private boolean wasBookmarked() {
		return mCurrentBookmarkIndex != -1;
	}

	private boolean isBookmarked(String contentId) {
		return History.getInstance().isBookmarked(contentId);
	}
	
	
	
	/**
	 * Toggles the bookmark and logs which way it went. The button is then redrawn from the state
	 * History reports afterwards, not from the assumed result of the toggle.
	 */
	@Override
	public void onBookmarkClick() {
		if (History.getInstance().isBookmarked(mContentId) ) {
			Utils.logEvent("remove_from_bookmarks_via_screen");
			History.getInstance().removeFromBookmarks(mContentId);
		} else {
			Utils.logEvent("add_to_bookmarks_via_screen");
			History.getInstance().addToBookmarks(mContentId);
        }
		mView.updateBookmarkButtonState(History.getInstance().isBookmarked(mContentId));
	}

	@Override
	public ArrayList<String> getTexts() {
		// Stays null when the page could not be loaded; callers treat null as a load failure. A
		// page without an article gives an empty list, which shows the content problem.
		ArrayList<String> recomposedArticleTexts = null;
		ArticleFinder finder = new ArticleFinder();
		Article article = finder.findArticle(mContentId);
		if (article != null) {
			recomposedArticleTexts = new ArrayList<String>();
			if (article.getDocument() != null) {
				// the loaded url may have redirected to another one, keep them in sync
				mContentId = article.getUrl();
				mTitle = article.getDocument().title();
				// Only the direct children of body are walked. Each child's text() merges all its
				// nested text, so one child becomes one piece, and figcaption children are
				// dropped.
				Elements articleElements = article.getDocument().body().children();

				for (Element e: articleElements) {
					if (!e.tagName().equals("body") && !e.tagName().equals("figcaption")) {
						recomposedArticleTexts.add(e.text());
					}
				}
			}
		} 
		return recomposedArticleTexts;
	}

	/**
	 * Puts the localized current-article label in front. mTitle is set only by getTexts after a
	 * document has loaded.
	 */
	@Override
	public String getTitle() {
		return mContext.getString(R.string.current_article) + " " + mTitle;
	}
	
	/**
	 * The report button opens the email report for the current url.
	 */
	@Override
	public void showContentProblemStateView() {
		mView.showState(MyApplication.getAppContext().getString(R.string.couldnt_recognize),
				MyApplication.getAppContext().getString(R.string.please_report),
				MyApplication.getAppContext().getString(R.string.report),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reportContentProblem(mView.getActivity());
					}
				});
		
	}
	
	/**
	 * Builds an email report with the article url, the app's version name and code, and the OS API
	 * level, then opens a chooser. If the package lookup fails, the version stays "?" and the code
	 * stays -1. ACTION_SENDTO with a mailto URI, whose subject and body are URI-encoded, limits
	 * the chooser to mail apps.
	 */
	public void reportContentProblem(Activity activity) {
        String version = "?";
        int versionCode = -1;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String emailSubject = "Eyes-Free-Reader. The article doesn't work correctly";
        String emailBody = mContentId + "\n\n" + 
        		"-----------------" + "\n" +
        		"Information about Eyes-Free Reader version and your system (no sensible information):" + "\n" +
                "- Version of Article Reader: " + version + " (" + versionCode + ")" + "\n" +
                "- Android OS version: " + Build.VERSION.SDK_INT;
        
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode("reports@reader.example")
                         + "?subject=" + Uri.encode(emailSubject) +
         						"&body=" + Uri.encode(emailBody);
         	
         Uri mailto = Uri.parse(uriText);
        emailIntent.setData(mailto);
        activity.startActivity(Intent.createChooser(emailIntent, "Send feedback via..."));
    }
	
	/**
	 * Shows a load-failure state whose button reruns the presenter's content processing.
	 * Bookmarked articles get a hint about having been saved without a connection and a different
	 * button label. The headline is the same in both cases.
	 */
	@Override
	public void showError() {
		View.OnClickListener retryOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mReaderPresenter.processContent();
			}
		};

		boolean isBookmarked = History.getInstance().isBookmarked(mContentId);
		String notLoadedString;
		String stateInstructionString;
		String retryButtonString;
		if (isBookmarked) {
			notLoadedString = MyApplication.getAppContext().getString(R.string.something_wrong);
			stateInstructionString = MyApplication.getAppContext().getString(R.string.had_no_connection_when_saved);
			retryButtonString = MyApplication.getAppContext().getString(R.string.try_load);
		} else {
			notLoadedString = MyApplication.getAppContext().getString(R.string.something_wrong);
			stateInstructionString = MyApplication.getAppContext().getString(R.string.not_sure_why);
			retryButtonString = MyApplication.getAppContext().getString(R.string.retry);
		}

		mView.showState(notLoadedString, stateInstructionString, retryButtonString, retryOnClickListener);
	}



	/**
	 * Each case acts on the current mContentId or on the presenter's texts. An id that matches no
	 * case does nothing.
	 */
	@Override
	public void onMenuItemClicked(int menuItemId) {
		switch (menuItemId) {
		case R.id.reader_article_open_in_browser:
			Intent openInBrowserIntent = new Intent(Intent.ACTION_VIEW);
			openInBrowserIntent.setData(Uri.parse(mContentId));
			mView.getViewActivity().startActivity(openInBrowserIntent);
			break;
		case R.id.reader_aricle_share_url:
			shareText(mContentId, mContext.getString(R.string.check_it_out));
			break;
		case R.id.reader_article_open_clipped:
			EventBus.getDefault().post(new OpenClippedUrlEvent());
			break;
		case R.id.reader_article_show_text:
			showArticleText();
			break;
		case R.id.reader_article_feedback:
			Utils.sendFeedback(mView.getViewActivity());
			break;
		case R.id.reader_article_report_the_problem_with_article:
			reportContentProblem(mView.getViewActivity());
			break;
		// Joins the presenter's texts with a blank line after each piece, and shares nothing when
		// the presenter has no texts. The subject is the article-title label followed by getTitle,
		// which itself begins with the current-article label.
		case R.id.reader_article_share_text:
			StringBuilder textBuilder = new StringBuilder();
			 if (mReaderPresenter.getTexts() != null) {
				 for (String text: mReaderPresenter.getTexts()) {
					 textBuilder.append(text).append("\n\n");
				 }
				 shareText(textBuilder.toString(), mContext.getString(R.string.article_title) + getTitle());
			 }
			break;

		}
		
	}

	/**
	 * Posts the reader's text pieces with its current piece number so the viewer can scroll there.
	 * It does nothing when there is no reader or the reader has no texts.
	 */
	private void showArticleText() {
		List<String> texts = getAloudReader() != null ? getAloudReader().getTexts() : null;
		if (getAloudReader() != null && texts != null) {
			EventBus.getDefault().post(new ShowTextEvent(texts, getAloudReader().getCurrentTextPieceNumber()));
		}
	}

	private AloudReaderUniversal getAloudReader() {
		return mReaderPresenter.getAloudReader();
	}

	/**
	 * Opens a share chooser for plain text, setting both the body and the subject extras.
	 */
	private void shareText(String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.setType("text/plain");
		mView.getViewActivity().startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_article)));
	}
}
