/*
 * Treats a plain text stream as one piece. getTexts returns a one-element list holding the whole
 * stream, or null if reading fails. The title is the id given to the constructor.
 */
package com.mirero.eyesfreereader.Data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class TxtParser implements BookParser {

	private String mContentId;
	private String mTitle;

	public TxtParser(String currentUrl) {
		this.mContentId = currentUrl;
	}

	@Override
	public ArrayList<String> getTexts(InputStream inputStream) {
		ArrayList<String> texts;
		try {
			 String wholeText = getStringFromStream(inputStream);
			 texts = new ArrayList<String>();
			 texts.add(wholeText);
		} catch (Exception e) {
			texts = null;
			e.printStackTrace();
		}
		return texts;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then decodes all the bytes at
	 * once with the platform default charset.
	 */
	private String getStringFromStream(InputStream is) throws Exception{
	      ByteArrayOutputStream os
	                   = new ByteArrayOutputStream();
	      byte[] buffer = new byte[1024];

	      while(true){
	        int len = is.read(buffer);
	        if (len == -1){
	          break;
	        }
	        os.write(buffer, 0, len);
	      }

	      return os.toString();
	}

	@Override
	public String getTitle() {
		return mContentId;
	}
}
