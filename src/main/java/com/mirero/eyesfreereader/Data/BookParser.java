/*
 * Contract for turning a book stream into paragraph strings and a title.
 */
package com.mirero.eyesfreereader.Data;

import java.io.InputStream;
import java.util.ArrayList;

public interface BookParser {
	public ArrayList<String> getTexts(InputStream inputStream);
	public String getTitle();
}
