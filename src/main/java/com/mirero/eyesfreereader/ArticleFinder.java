/*
 * Extracts the readable article from a web page and turns it into a styled offline document.
 * findArticle first looks for a copy saved under the app's files folder, keyed by the address's
 * hashCode. It returns that copy directly when its body carries the BODY id, unless interrupt()
 * was called. Otherwise it downloads the page, follows one meta refresh and tries container
 * finders in order: itemprop articleBody, the longest article tag, a single id content element,
 * then, after junk removal, a text-density climb and a lone h1's parent. composeArticleAndPost
 * flattens the chosen container into block elements, wraps them in a new document with title, site
 * name and stylesheet, and saves it. The address, parsed page and title live in fields that each
 * call overwrites.
 */
package com.mirero.eyesfreereader;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ArticleFinder {

    /** Longest text first, so the first element after sorting is the longest. */
    private final Comparator<Element> mElementLengthComparator = new Comparator<Element>() {
        @Override
        public int compare(Element lhs, Element rhs) {
            return Integer.compare(rhs.text().length(), lhs.text().length());
        }
    };
    /**
     * Address being read. The offline-copy lookup uses it before decoding, it is decoded before
     * download, and a meta refresh target replaces it; it is also the key for History entries.
     */
    private String mUrl = null;
    private Document mDoc;
    /**
     * Title chosen in composeArticleAndPost: the first h1's text when the page title contains it,
     * otherwise the page title.
     */
    String mTitle;
    private Elements articleElements;
    private Article mArticle;
    /**
     * Set by interrupt(); when true, a saved copy is not returned as is but goes through
     * extraction again.
     */
    private boolean interruptedFragment;
    /**
     * Id put on the body of every document built by getDocument; a saved page whose body has it is
     * taken as already extracted.
     */
    final static public String BODY = "booooooody";

    /**
     * Returns null when a download fails, the address is malformed or the thread is interrupted; a
     * page with no recognised container still gives an Article with a null document.
     */
    public Article findArticle(String curl) {
        mUrl = curl;
        try {
            Log.i(getClass().getSimpleName(), mUrl);
            mDoc = retrieveDocument();
            // A cached page without the marker, or any cached page after interrupt(), falls
            // through and is extracted from the cached HTML rather than downloaded again.
            if (mDoc != null && mDoc.body().attr("id").equals(BODY)) {
                mArticle = new Article(mUrl, mDoc);
                if (!interruptedFragment) return mArticle;
            }
            if (mDoc == null) {
                // Building the URL first makes a malformed address throw MalformedURLException,
                // which the IOException handler turns into a null result.
                URL url = new URL(mUrl);
                mUrl = URLDecoder.decode(mUrl);
                System.out.println(url.toString());
                // This first response is discarded; only the second request, with a 20 second
                // timeout, gives the parsed page.
                Jsoup.connect(mUrl)
                        .followRedirects(true)
                        .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)")
                        .execute();
                mDoc = Jsoup.connect(mUrl).timeout(20000).followRedirects(true)
                        .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
            }
            History.getInstance().updateItemTitle(mUrl, mDoc.title());

            /*
            Метод findUrl, находит адрес по которому перенаправляет meta в атрибуте content.
            Если такой атрибут находится, переопределяем mUrl, URL и мправляем новый HTTP-реквест.
            Если аттрибут не найден, работаем со старым
             */
            Elements redirectMetas = mDoc.getElementsByAttributeValue("http-equiv", "refresh");
            // Only the first refresh meta is followed, and only one hop. The history entry is
            // renamed to the new address and retitled under it before mUrl takes it.
            if (redirectMetas.size() > 0) {
                String url = Utils.findUrl(redirectMetas.first().attr("content"));
                if (url != null) {
                    URL urlFromMeta = new URL(mUrl);

                    mDoc = Jsoup.connect(url).timeout(20000).followRedirects(true)
                            .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
                    History.getInstance().updateItemUrl(mUrl, url);
                    History.getInstance().updateItemTitle(url, mDoc.title());
                    mUrl = url;
                }
            }
            // Thread.interrupted clears the flag while reading it, so an interrupt seen here is
            // consumed and the method falls through to return null.
            if (!Thread.interrupted()) {
                // Finders run from the most explicit markup to the least, and each returns null
                // when its rule does not hold, passing the page to the next.
                Element articleContainer = findArticleByItemProp(mDoc);
                if (articleContainer == null) {
                    articleContainer = findArticleByTag(mDoc);
                }
                if (articleContainer == null) {
                    articleContainer = findArticleById(mDoc);
                }

                // Junk is stripped only inside the chosen container, or across the whole page when
                // none was found, so the density and h1 finders below work on cleaned markup.
                if (articleContainer != null) {

                    cleanHtml(articleContainer);
                } else {
                    cleanHtml(mDoc);
                }


                Element body = mDoc.body();
                if (articleContainer == null && body != null) {
                    articleContainer = findArticleByCoefficient(body);
                }
                if (articleContainer == null && body != null) {
                    articleContainer = findArticleByH1(body);
                }
                return composeArticleAndPost(articleContainer);
            }
        } catch(InterruptedIOException e){
            // Restores the interrupt flag so the caller can still see the cancellation.
            Thread.currentThread().interrupt();
        } catch(IOException ioe){
            Log.i(getClass().getSimpleName(), "Couldn't load string.", ioe);
        }
        return null;
    }

    /**
     * Looks for filesDir/<hashCode of the address>/HTML_FILE and parses it as UTF-8; returns null
     * when that file does not exist.
     */
    private Document retrieveDocument() throws IOException {
        Document doc = null;
        File appFolder = MyApplication.getAppContext().getFilesDir();
        File articleFolder = new File(appFolder, String.valueOf(this.mUrl.hashCode()));
        File htmlFile = new File(articleFolder, OfflineArticleHandler.HTML_FILE);
        if (htmlFile.exists()) {
            doc = Jsoup.parse(htmlFile, "UTF-8");
        }
        return doc;
    }

    /**
     * Prepends an h1 with the title and, when the address parses, a small sitename element with
     * its host. It then reparses the serialized list into a fresh document, so the elements no
     * longer belong to the source page. The head gets the title and a stylesheet link, and the
     * body gets the BODY id.
     */
    @NonNull
    private Document getDocument(Elements elements, String title) {
        Element h1Element = new Element(Tag.valueOf("h1"), "").text(title);
        elements.add(0, h1Element);

        URL url = null;
        try {
            url = new URL(mUrl);
            String host = url.getHost();
            Element sitenameSmallTag = newElement("<small class=\"sitename\">" + host + "</small>");
            elements.add(1, sitenameSmallTag);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }



        Document doc = Parser.htmlParser().parseInput(elements.toString(), "");
        Element head = doc.head();
        doc.head().appendElement("title").text(title);
        String styleTag = "<link id=css rel=\"stylesheet\" type=\"text/css\" " +
                "href=\"file:///data/user/0/com.mirero.articlereader/files/styles.css\">";
        head.append(styleTag);
        doc.body().attr("id", BODY);
        return doc;
    }

    /**
     * Walks every descendant of the container (index 0, the container itself, is skipped) and
     * removes modals, scripts, metas, link-heavy menus, short footers, forms, svgs and videos,
     * comment blocks, and short elements whose class or id contains a junk word. Removing an
     * element does not shrink the list, so its descendants are still visited while already
     * detached.
     */
    private void cleanHtml(Element container) {
        String[] junkElementClassNames = {"social", "footer", "shar", "posts" , "topics" , "aside", "newsletter", "related",
        "ads", "banner", "hidden", "sidebar", "lates", "widget"};
        String[] junkTags = {"footer", "svg", "video" , "form" };

        Elements elements = container.getAllElements();
        for (int i = 1; i< elements.size(); i++) {
            boolean junk = false;
            boolean removed = false;
            Element element = elements.get(i);
            if (!element.tagName().equals("body")) {
                if (element.className().toLowerCase().contains("modal")) {
                    element.remove();
                    continue;
                }
                String[] removeForSureTags = {"modal", "script", "meta"};
                for (String tag : removeForSureTags) {
                    if (element.tagName().equals(tag)) {
                        element.remove();
                        removed = true;
                        break;
                    }
                }
                if (removed) continue;

                // A menu or navigation block goes only when its whole text is shorter than the
                // summed own text of its links.
                if (element.className().toLowerCase().contains("menu") || element.className().toLowerCase().contains("navigation")) {
                    int textLength = element.text().length();
                    int linksLength = 0;
                    Elements links = element.select("a");
                    for (Element link: links) {
                        linksLength+= link.ownText().length();
                    }
                    if (textLength < linksLength) {
                        element.remove();
                        continue;
                    }
                }

                String currentTag = element.tagName();
                for (String junkTag: junkTags) {
                    // These tags count as junk only under 500 characters of text, so a large
                    // form-wrapped body survives.
                    if (currentTag.equals(junkTag) && element.text().length() < 500) {
                        junk = true;
                        break;
                    }
                }

                String className = element.className().toLowerCase();

                if (element.id().contains("comment")) {
                    junk = true;
                }

                // A comment-classed element is junk when it has a single class, or when it has
                // inner divs but no comment-classed element inside.
                if (className.contains("comment")) {
                        boolean containInnerDivs = element.select("div").size() > 0;
                        boolean containCommentClassElements = element.getElementsByAttributeValueContaining("class", "comment").size() > 0;
                        boolean singleClass = element.classNames().size() <= 1;
                        if ((!containCommentClassElements && containInnerDivs) || singleClass) {
                            junk = true;
                        }
                }


                    if (junk) {
                        element.remove();
                    } else {
                        // Elements over 300 characters skip the junk-word test. For example, a
                        // 40-character div with class share-bar matches shar and is removed, but
                        // the same class on a 1000-character block stays.
                        if (element.text().length() > 300) continue;
                        String currentId = element.id().toLowerCase();
                        for (String junkClass : junkElementClassNames) {
                            if (className.contains(junkClass) || currentId.contains(junkClass)) {
                                junk = true;
                                break;
                            }
                        }
                        if (junk) element.remove();
                    }
                }

            }

        }

    /**
     * Scores containers by the own text of their sentence-like descendants, each at least 80
     * characters long with a dot, skipping h1 and comment text, and returns the parent of the
     * highest-scoring one.
     */
    private Element findArticleByTextLength(Element body) {
        Elements texts = body.getElementsContainingOwnText(".");
        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element textBlock : texts) {
            if (textBlock.ownText().length() < 80
                    || textBlock.tagName().equals("h1")
                    || textBlock.className().contains("comment")
                    || textBlock.parent().className().contains("comment")
                    ) {
                continue;
            }
            int textLength = textBlock.ownText().length();
            Element currentParent = textBlock;
            while (!currentParent.tagName().equals("div")
                    && !currentParent.tagName().equals("artcicle")
                    && !currentParent.tagName().equals("noindex")
                    && !currentParent.tagName().equals("body")) {
                currentParent = currentParent.parent();
            }
            if (currentParent.tagName().equals("noindex")
                    || currentParent.tagName().equals("body")
                    || currentParent.attr("style").equals("display:none;"))
                continue;
            MeasuredParent measuredParent = new MeasuredParent(currentParent);
            int position = measuredParents.indexOf(measuredParent);

            if (position >= 0) {
                MeasuredParent existingParent = measuredParents.get(position);
                existingParent.setLength(existingParent.getLength() + textLength);
            } else {
                measuredParents.add(measuredParent);
                measuredParent.setLength(textLength);
            }

        }
        Collections.sort(measuredParents);
        if (measuredParents.size() == 0) return null;
        MeasuredParent largestParent = measuredParents.get(0);
        return largestParent.getParent().parent();

    }

    /**
     * Accepted only when the page has exactly one h1 and that h1's parent holds more than 300
     * characters of text.
     */
    private Element findArticleByH1(Element body) {
        Elements articleTags = body.select("h1");
        if (articleTags.size() == 1) {
            Element h1Block = articleTags.first();
            boolean longEnough = h1Block.parent().text().length() > 300;
            if (h1Block == null || !longEnough) return null;
            return h1Block.parent();
        }
        return null;
    }

    /**
     * Sums the own text of every non-h1 element into its nearest div or article ancestor, or the
     * element itself. Text under noindex, text with no such container below body, and text in a
     * container styled exactly display:none; are ignored. The container with the most text is the
     * starting point, which is then widened upward.
     */
    private Element findArticleByCoefficient(Element body) {
        Elements texts = new Elements();
        Elements allElements = body.getAllElements();
        for (Element element: allElements) {
            if (element.ownText().length() > 0) {
                texts.add(element);

            }
        }
        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element textBlock : texts) {

                if (textBlock.tagName().equals("h1")) {
                    continue;
                }

            int textLength = textBlock.ownText().length();
            Element currentParent = textBlock;
            while (!currentParent.tagName().equals("div")
                    && !currentParent.tagName().equals("article")
                    && !currentParent.tagName().equals("body")
                    && !currentParent.tagName().equals("noindex")) {

                currentParent = currentParent.parent();
            }
            if (currentParent.tagName().equals("noindex")
                    || currentParent.tagName().equals("body")
                    || currentParent.attr("style").equals("display:none;"))
                continue;
            MeasuredParent measuredParent = new MeasuredParent(currentParent);
            int position = measuredParents.indexOf(measuredParent);

            if (position >= 0) {
                MeasuredParent existingParent = measuredParents.get(position);
                existingParent.setLength(existingParent.getLength() + textLength);
            } else {
                measuredParents.add(measuredParent);
                measuredParent.setLength(textLength);
            }

        }

        if (measuredParents.size() == 0) return null;
        Collections.sort(measuredParents);
        Element parent = measuredParents.get(0).getParent();
        Element currentChild = parent;
        int j = currentChild.getElementsContainingOwnText(".").size();
        int childOwnTextLength = calculateOwnText(currentChild.getElementsContainingOwnText("."));

        int parentChildOwnTextLength = 0;

        // Climb the ancestors and widen the container while the extra text per extra element stays dense
        Elements parents = currentChild.parents();
        for (Element e: parents) {
            // The immediate parent is skipped, so the first comparison is the grandparent against
            // the start container.
            if (parents.indexOf(e) == 0) {
                continue;
            }
            // Climbing stops at body, so body itself is never returned from here.
            if (e.tagName().equals("body")) return parent;
        int i = e.getElementsContainingOwnText(".").size();
            parentChildOwnTextLength = calculateOwnText(e.getElementsContainingOwnText("."));
            int ownTextDifference = parentChildOwnTextLength - childOwnTextLength;
            int ownDiffElements = Math.max(1, i - j);

            int elementsDifference = e.getAllElements().size() - currentChild.getAllElements().size();
            // Extra own text per extra dotted element, damped when many elements are added. For
            // example, 2000 more characters over 10 more dotted elements and 50 more elements
            // gives 2000/10/2 = 100, above 25, so the ancestor is taken. 300 characters over 3
            // elements with 200 more elements gives 100/8 = 12.5, so it is not.
            float coefficient = 1.00f * ownTextDifference / ownDiffElements
                    / Math.max(0.04f*elementsDifference,1);
            if (coefficient > 25) parent = e;
            // The baseline moves up even when the ancestor is rejected, so each step compares
            // against the previous ancestor, not the chosen container.
            childOwnTextLength = parentChildOwnTextLength;
            currentChild = e;
            j = i;
        }

        return parent;

    }

    private int calculateOwnText(Elements elementsWithOwnText) {
        int length = 0;
        for(Element element: elementsWithOwnText) {
            length += element.ownText().length();
        }
        return length;
    }

    /**
     * Takes the article element with the longest text and returns it only above 600 characters;
     * shorter article elements are not tried.
     */
    private Element findArticleByTag(Element body) {
        Elements articleTags = body.select("article");
        if (articleTags.size() > 0) {
        Collections.sort(articleTags, mElementLengthComparator);
        Element element = articleTags.first();
            boolean longEnough = element.text().length() > 600;
            if (element == null || !longEnough) return null;
            return element;

        }
        return null;
    }

    /**
     * Returns the shared parent of all articleBody elements, or null when they have different
     * parents.
     */
    private Element findArticleByItemProp(Element body) {
        Elements articlePropElements = body.getElementsByAttributeValue("itemprop", "articleBody");
        if (articlePropElements.size() > 0) {
            Element element = articlePropElements.first().parent();
            for (Element e: articlePropElements) {
                if (!e.parent().equals(element)) return null;
            }
            return element;
        }
        return null;
    }

    /**
     * Needs exactly one element with id content whose text, minus its links' text, reaches 500
     * characters. For example, 1200 characters with 800 in links leaves 400 and gives null.
     */
    private Element findArticleById(Element body) {
        Elements elements = body.getElementsByAttributeValue("id", "content");
        if (elements.size() > 1)
            return null;
        else if (elements.size() > 0) {
            Element mainElement = elements.first();
            Elements links = elements.select("a");
            int linksTextLength = 0;
            for (Element link: links) {
                linksTextLength += link.text().length();
            }
            if (mainElement.text().length() - linksTextLength < 500) mainElement = null;
            return mainElement;
        } else return null;
    }

    /**
     * Returns null if the thread is interrupted before building or before saving.
     */
    private Article composeArticleAndPost(Element articleParent) {
        if (Thread.interrupted()) return null;
        // A page with no article container gives an article without a document.
        if (articleParent == null) return new Article(mUrl, null);
        Elements header = articleParent.select("header");
        if (header.size() > 0) header.remove();
        Elements notNeeded = articleParent.select("noindex");
        for  (int i = notNeeded.size(); i > 0; i-- ) {
            notNeeded.get(i-1).remove();
        }
        String pageTitle = mDoc.title();
        Elements h1Elements = articleParent.select("h1");
        if (h1Elements.size() > 0) {
            Element h1 = h1Elements.get(0);
            String h1Text = h1.text();
            String tempH1Text = h1Text.replace('\u00A0',' ');
            String tempPageTitle = pageTitle.replace('\u00A0', ' ');
            // Spaces and non-breaking spaces are treated as equal for the match. For example, page
            // title "Rain due - News" with h1 "Rain due" gives the title "Rain due" and drops the
            // h1; otherwise the heading would appear twice, since getDocument adds its own h1.
            if (tempPageTitle.contains(tempH1Text)) {
                pageTitle = h1Text;
                h1.remove();
            }
        }
        mTitle = pageTitle;


        articleElements = composeArticle(articleParent);
        // Trailing elements with no text are dropped, back to the last image or text-bearing
        // element.
        for (int i = articleElements.size(); i > 0; i--) {
            Element lastElement = articleElements.get(i-1);
            if (lastElement.tagName().equals("img")) break;
            if (lastElement.text().length() > 0) break;
            articleElements.remove(lastElement);
        }

        Document articleDocument = getDocument(articleElements, mTitle);
        // Inline style attributes are stripped from every element so only the linked stylesheet
        // styles the page.
        for (Element element:articleDocument.getAllElements()) {
            clearStyle(element);
        }

        mArticle = new Article(mUrl, articleDocument);

        if (Thread.interrupted()) return null;
        // The saved document carries the BODY id, which is what findArticle checks on a cached
        // copy.
        OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtmlOnThisThread(mUrl, articleDocument, false);
        return mArticle;
    }

    /**
     * Splits a container's child nodes into chunks at br tags, empty or single-space nodes, and
     * the final node. Each chunk becomes a p, or the element itself when it is a single markup
     * node. An hr becomes its own element without flushing the buffer. Other nodes of two
     * characters or fewer are dropped. For example, "one.<br>two." gives two p elements.
     */
    private Elements parseContentDiv(Element div) {
        Elements divElements = new Elements();
        List<Node> nodes = div.childNodes();
        StringBuilder sb = new StringBuilder();
        int nodeCounter=0;
        for (Node node: nodes) {

            String nodeString = node.toString();
            if (nodeString.equals("<hr>")) {
                Element newElement = new Element(Tag.valueOf("hr"), "");
                divElements.add(newElement);
                continue;
            }
            if (nodeString.equals("<br>") || nodeString.equals("") || nodeString.equals(" ")
                    || nodes.indexOf(node) == nodes.size()-1) {
                if (nodes.indexOf(node) == nodes.size()-1) sb.append(nodeString);
                if (sb.length()!=0) {
                    Element newElement;
                    if (sb.toString().charAt(0) == '<' && nodeCounter == 1) {
                        newElement = newElement(sb.toString());
                    }  else {
                        newElement = new Element(Tag.valueOf("p"), "").append(sb.toString());
                    }
                    sb.setLength(0);
                    nodeCounter = 0;
                    newElement.addClass("my_own_class");
                    divElements.add(newElement);

                }
                continue;
            }
            if (nodeString.length()>2) {
                sb.append(nodeString);
                nodeCounter++;
            }

        }
        return divElements;
    }

    /**
     * The markup must produce an element inside body, or the index lookup fails.
     */
    private Element newElement (String html) {
        Element newElement = Parser.htmlParser().parseInput(html, "");
        newElement.addClass("my_own_class");
        // index 4 skips the document, html, head and body wrappers
        return newElement.getAllElements().get(4);
    }

    /**
     * Flattens the container into an ordered list of pieces, recursing into children that are not
     * taken whole. A container with more than 3 characters of own text is first split by
     * parseContentDiv so its loose text is kept.
     */
    private Elements composeArticle(Element articleParent) {
        Elements articleElements = new Elements();
        Elements children;
        if (articleParent.ownText().length()>3) {
            children = parseContentDiv(articleParent);
        } else {
            children = articleParent.children();
        }
        for (Element element : children) {
            if (element.equals(articleParent)) continue;
            boolean hasImages = element.select("img,amp-img, iframe").size() > 0;
            int imgCount = element.select("img, amp-img").size();
            boolean hasNotTooMuchChildren = true;
            int brCount = element.select("br").size();
            int spanCount = element.select("span").size();
            // br and span are not counted as children, and the count is at least 1. Density is
            // (text minus link text plus 100 per image) divided by that count, using integer
            // division. For example, 400 characters, 100 in links, one image and five children
            // give 80, above 30, so the element may be descended into.
            int childrenCount = Math.max(element.children().size() - brCount - spanCount, 1);
            if (childrenCount > 0) {
                int aTextsLength = calculateOwnText(element.select("a"));
                int textsLength = element.text().length();
                hasNotTooMuchChildren = ((textsLength - aTextsLength + 100*imgCount)/childrenCount > 30);
            }
            // Accepted elements are taken whole; everything else may be descended into
            switch(element.tagName()) {
                case "img": case "hr": case "amp-img": case "iframe":
                    articleElements.add(element);
                    continue;
                    case "h1" : case "h2": case "h3": case "h4": case "h5": case "h6":
                    case "cite": case "i": case "b" : case "mark": case "small": case "del": case "ins":case  "sub":
                    case  "sup": case  "strong" : case  "q" : case  "blockquote": case  "em": case  "ul": case  "ol":
                    case "p": case  "figcaption": case  "pre": case  "code": case  "span": case  "a":
                    if (element.hasText() || hasImages) {
                        articleElements.add(element);
                        continue;
                    }
                    break;
                // Table parts are taken whole only when they contain no div and have text or
                // images; otherwise they may be descended into like other tags.
                case "table": case "td": case "tbody": case "tr":
                    if (!(element.select("div").size() == 0 && (element.hasText() || hasImages))) {
                        break;
                    }
                    articleElements.add(element);
                    continue;
                default:break;
            }

            // Unmatched or rejected elements are explored only when they hold images, an h1 or
            // dense text; the rest are dropped with their subtree.
            if (hasImages || element.select("h1").size()>0 || hasNotTooMuchChildren) {

                articleElements.addAll(composeArticle(element));
            }
        }
        return articleElements;
    }

    /**
     * Accumulates a text length for one container; equality and hash come from the element, so
     * indexOf finds the entry already made for the same container.
     */
    private class MeasuredParent implements Comparable<MeasuredParent> {
        private Element mParent;
        private int mLength;

        MeasuredParent(Element parent) {
            this.mParent = parent;
            this.mLength = 0;
        }

        public Element getParent() {
            return mParent;
        }

        public int getLength() {
            return mLength;
        }

        public MeasuredParent setLength(int length) {
            this.mLength = length;
            return this;
        }

        @Override
        public int compareTo(MeasuredParent another) {

            // Orders by length descending, so after sorting index 0 holds the container with the
            // most text.
            return another.getLength() - this.mLength;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                MeasuredParent that = (MeasuredParent) o;
                result = this.mParent.equals(that.getParent());
            }
            return result;
        }

        @Override
        public int hashCode() {
            return this.mParent.hashCode();
        }

        @Override
        public String toString() {
            return mParent.tag() + " " +mLength;
        }
    }
    private void clearStyle(Element element) { element.removeAttr("style"); }

    /**
     * Only affects the cached-copy check in findArticle; it does not stop an extraction already in
     * progress.
     */
    public void interrupt() {interruptedFragment = true; }



}
