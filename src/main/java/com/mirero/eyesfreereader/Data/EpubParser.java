/*
 * Reads an EPUB from a stream with epublib and flattens every content resource into the own text
 * of each HTML element in its body, in document order. getTexts must run before getTitle, because
 * only getTexts sets the title. When that title is non-empty, getTexts also records it in History
 * under the content id.
 */
package com.mirero.eyesfreereader.Data;

import android.text.TextUtils;
import android.util.Log;

import com.mirero.eyesfreereader.History;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EpubParser implements BookParser {
	String mContentId;
	String mTitle;
	Book mBook;

	public EpubParser(String contentId) {
		mContentId = contentId;
	}

	/**
	 * Returns null when the EPUB itself cannot be read. An error while reading a resource's bytes
	 * ends the loop, but the texts gathered so far are still returned.
	 */
	@Override
	public ArrayList<String> getTexts(InputStream inputStream) {

		
		try {		
			mBook = new EpubReader().readEpub(inputStream);
			mTitle = mBook.getTitle(); 
			if (!TextUtils.isEmpty(mTitle)) {
				History.getInstance().updateBookTitle(mContentId, mTitle);
			}
		} catch (IOException e1) {
			Log.e(getClass().getSimpleName(), "Couldn't read mBook from assets");
			return null;
		} 
		List<Resource> contents = mBook.getContents();
		ArrayList<String> texts = new ArrayList<String>();
		try {
			
			for (Resource r: contents) {
				String str;
					// The bytes are decoded with the platform default charset.
					str = new String(r.getData());
					org.jsoup.nodes.Document d = Jsoup.parse(str);
					Elements elements = d.body().getAllElements();
					for (Element element: elements) {
							// ownText leaves out the text of child elements, which the loop visits
							// on their own, so nested text is not added twice.
							str = element.ownText();
							// single-character texts are skipped
							if (!TextUtils.isEmpty(str)) {
								if (str.length() == 1) {
									continue;
								} else {
										 texts.add(str);
								}
							}
					}
			}
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Reading Bytes");
		}
		
		return texts;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
}
