/*
 * Checks that ArticleFinder picks the article out of a served page by each of its strategies: an
 * articleBody item property, the longest article element, a content element, the densest text, and
 * the section of a lone heading. It also checks that scripts, sharing blocks, comments and footers
 * are stripped out. A page with too little text gives a result with a null document, and an
 * address that does not answer gives null itself. Each check serves its page at a new path through
 * page() and reads the body text of the found document.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArticleFinderTest extends ReaderTestCase {
    /** More text than any article below, so that only the strategy under test finds the article. */
    private static final String OTHER = "<div class=\"teaser\">" + paragraphs("Unrelated teaser", 8) + "</div>";
    /**
     * Counts the pages served so far, so each page() call gets its own path (/page1, /page2, ...)
     * and a second found() in one test never reads an earlier page.
     */
    private int mPages;

    private static String paragraphs(String name, int count) {
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            // Each paragraph carries its name and number, so paragraphs("Marked", 2) holds "Marked
            // 1" and "Marked 2", which the assertions then look for.
            html.append("<p>").append(PageServer.paragraph(name + " " + i)).append("</p>");
        }
        return html.toString();
    }

    /** A served page with that body. */
    private String page(String body) {
        return mServer.serve("/page" + (++mPages), "<html><head><title>Found</title></head><body>" + body + "</body></html>");
    }

    /** The text of the article found on a page with that body. */
    private String found(String body) {
        return new ArticleFinder().findArticle(page(body)).getDocument().body().text();
    }

    @Test
    public void findsTheArticleBodyByItsItemProp() {
        String text = found(OTHER + "<div class=\"post\"><div itemprop=\"articleBody\">" + paragraphs("Marked", 2) + "</div></div>");
        assertTrue(text.contains("Marked 2"));
        assertFalse(text.contains("teaser"));
    }

    @Test
    public void findsALongArticleElement() {
        String text = found(OTHER + "<article>" + paragraphs("Tagged", 5) + "</article>");
        // The found document's body is expected to begin with the page title, Found, ahead of the
        // article text.
        assertTrue(text.startsWith("Found"));
        assertTrue(text.contains("Tagged 5"));
        assertFalse(text.contains("teaser"));

        // of several article elements, the longest
        text = found("<article>" + paragraphs("Also", 5) + "</article><article>" + paragraphs("Zeal", 8) + "</article>");
        assertTrue(text.contains("Zeal 8"));
        assertFalse(text.contains("Also 1"));
    }

    @Test
    public void findsTheContentElement() {
        String text = found(OTHER + "<div id=\"content\">" + paragraphs("Content", 4) + "</div>");
        assertTrue(text.contains("Content 4"));
        assertFalse(text.contains("teaser"));
    }

    @Test
    public void findsTheDensestTextWithoutMarkers() {
        // The link block holds less text than the story, so the densest element is the story, and
        // "News" must not appear.
        String text = found("<div class=\"links\"><a href=\"/a\">Home</a> <a href=\"/b\">News</a></div>"
                + "<div class=\"story\"><div class=\"text\">" + paragraphs("Dense", 6) + "</div></div>");
        assertTrue(text.contains("Dense 1"));
        assertTrue(text.contains("Dense 6"));
        assertFalse(text.contains("News"));
    }

    @Test
    public void findsTheSectionOfTheOnlyHeading() {
        String text = found("<section><h1>Found</h1>" + paragraphs("Headed", 3) + "</section>");
        assertTrue(text.contains("Headed 3"));
    }

    @Test
    public void cleansOutScriptsSharingCommentsAndFooters() {
        String text = found("<article>" + paragraphs("Clean", 5)
                + "<script>var tracking = 1;</script>"
                + "<div class=\"social\">Share on everything</div>"
                + "<div class=\"comment\">First comment here</div>"
                + "<footer>Footer words</footer></article>");
        assertTrue(text.contains("Clean 5"));
        for (String junk : new String[]{"tracking", "Share on", "First comment", "Footer words"}) {
            assertFalse(junk, text.contains(junk));
        }
    }

    @Test
    public void aPageWithoutAnArticleGivesNoDocumentAndNoConnectionNothing() {
        // Too little text still gives a result whose document is null, while an unserved path
        // gives no result at all.
        assertNull(new ArticleFinder().findArticle(page("<p>Short.</p>")).getDocument());
        assertNull(new ArticleFinder().findArticle(mServer.url("/missing")));
    }
}
