package com.mirero.eyesfreereader.Data;

import com.mirero.eyesfreereader.History;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Reads FB2 as XML and makes one text piece per p element.
 */
public class FB2Parser implements BookParser {

	private String mTitle;
	private String mContentId;

	public FB2Parser(String contentId) {
		mContentId = contentId;
	}

	@Override
	public ArrayList<String> getTexts(InputStream inputStream) {
		ArrayList<String> texts;
		try {
			Document document = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
			// FB2 has no html element, under which jsoup's body() looks, so body is found by tag.
			Elements bodyParagraphs = document.getElementsByTag("body").select("p");
			// A book without a book-title element goes by its file name, as a txt book does.
			Element bookTitle = document.getElementsByTag("book-title").first();
			mTitle = bookTitle != null ? bookTitle.text() : mContentId;
			History.getInstance().updateBookTitle(mContentId, mTitle);
			texts = new ArrayList<String>();
			for (Element element: bodyParagraphs) {
				// text takes the words in nested inline tags such as emphasis too, and empty
				// paragraphs are added as empty strings.
				texts.add(element.text());
			}
		} catch (IOException e) {
			// Only stream errors give null; callers must check for it.
			texts = null;
			e.printStackTrace();
		}
		return texts;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
}
