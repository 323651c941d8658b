/*
 * Background thread that looks up the article for one URL through ArticleFinder and, when a
 * document is found, saves its HTML offline on this same thread.
 */
package com.mirero.eyesfreereader;

public class FetchArticleThread extends Thread {
  private String mUrl = null;

  public FetchArticleThread(String url) {
    this.mUrl = url;
  }

  @Override
  public void run() {
    ArticleFinder articleFinder = new ArticleFinder();
    Article article = articleFinder.findArticle(mUrl);
    if (article != null && article.getDocument() != null) {
      OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtmlOnThisThread(mUrl,
              article.getDocument(), false);
    }
  }
}
