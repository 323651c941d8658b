/*
 * Immutable pairing of a jsoup-parsed document with the URL it was loaded from, both set once in
 * the constructor.
 */
package com.mirero.eyesfreereader;

import org.jsoup.nodes.Document;

public class Article {

    private final Document mDocument;
    private final String mUrl;

    public Article(String url, Document document) {
        mDocument = document;
        mUrl = url;
    }

    public Document getDocument() {
        return mDocument;
    }

    public String getUrl() {
        return mUrl;
    }
}
