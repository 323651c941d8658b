/*
 * Event object that carries one composed Article to its subscribers.
 */
package com.mirero.eyesfreereader.Events;

import com.mirero.eyesfreereader.Article;

public class ArticleComposedEvent {

	Article mArticle;

	public ArticleComposedEvent(Article article) {
		this.mArticle = article;
	}

	public Article getArticle() {
		return mArticle;
	}
}
