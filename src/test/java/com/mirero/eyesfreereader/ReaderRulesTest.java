/*
 * Checks the reader's rules away from the screen. It covers how ReaderPresenter's private
 * recomposeTexts joins and cuts text pieces, and how AloudReaderUniversal moves through pieces,
 * pauses and resumes on the shadow speech engine. It also covers what the TXT, FB2 and EPUB
 * parsers return. Piece lengths are compared rather than texts, using strings of one repeated
 * character built to an exact length. The reading tests wait for the reader to settle before each
 * next call, since input given in its start phase is ignored, and they clean the reader at the
 * end.
 */
package com.mirero.eyesfreereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirero.eyesfreereader.Data.EpubParser;
import com.mirero.eyesfreereader.Data.FB2Parser;
import com.mirero.eyesfreereader.Data.TxtParser;
import com.mirero.eyesfreereader.Presenters.ReaderPresenter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ReaderRulesTest extends AppTestCase {

    /**
     * Returns exactly length copies of filler; a length of zero or less gives the empty string.
     */
    private static String text(int length, char filler) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(filler);
        }
        return text.toString();
    }

    /**
     * Calls the private static recomposeTexts by reflection, passing an ArrayList copy, because
     * the reflective lookup matches the declared parameter type ArrayList exactly.
     */
    private static List<String> recompose(String... pieces) {
        return ReflectionHelpers.callStaticMethod(ReaderPresenter.class, "recomposeTexts",
                ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(pieces))));
    }

    private static List<Integer> lengths(List<String> pieces) {
        List<Integer> lengths = new ArrayList<>();
        for (String piece : pieces) {
            lengths.add(piece.length());
        }
        return lengths;
    }

    @Test
    public void shortPiecesJoinTheNextOnesAndLongOnesAreSplit() {
        // The pieces of 50 and 60 join into one piece of 111, with one character going between
        // them. Adding the 350 would pass 400, so that piece stays apart, and it is not cut
        // either.
        assertEquals(Arrays.asList(111, 350), lengths(recompose(text(50, 'a'), text(60, 'b'), text(350, 'c'))));
        // A piece of 150 stands alone even though 150 + 150 stays under 400, and the empty piece
        // leaves no trace.
        assertEquals(Arrays.asList(150, 150), lengths(recompose(text(150, 'a'), text(150, 'b'), "")));
        // a short piece stops taking others before the sum reaches 400
        assertEquals(Arrays.asList(90, 350), lengths(recompose(text(90, 'a'), text(350, 'b'))));
    }

    @Test
    public void longPiecesAreCutAtFullStopsThenSpacesThenHard() {
        // A 750-character piece is cut into parts of at most 200, at the last full stop that fits,
        // and the stop stays with the earlier part. The stops at 150, 300 and 450 give three parts
        // of 150. The last 300-character sentence has no stop or space within 200, so it is cut
        // hard into 200 and 100.
        String sentences = text(149, 's') + "." + text(149, 't') + "." + text(149, 'u') + "." + text(299, 'v') + ".";
        assertEquals(Arrays.asList(150, 150, 150, 200, 100), lengths(recompose(sentences)));
        // With only spaces to cut at, each part takes two 99-character words plus the space after
        // each, 200 in all, leaving the last word of 99; a run with neither stops nor spaces is
        // cut every 200.
        String words = text(99, 'w') + " " + text(99, 'x') + " " + text(99, 'y') + " " + text(99, 'z') + " "
                + text(99, 'q') + " " + text(99, 'r') + " " + text(99, 'p');
        assertEquals(Arrays.asList(200, 200, 200, 99), lengths(recompose(words)));
        assertEquals(Arrays.asList(200, 200, 200, 100), lengths(recompose(text(700, 'h'))));
    }

    /**
     * Starts a reader on pieces named Piece 0, Piece 1 and so on, at index from, and returns only
     * once it is speaking and takes input.
     */
    private static AloudReaderUniversal startReading(int pieces, int from) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pieces; i++) {
            texts.add("Piece " + i);
        }
        AloudReaderUniversal reader = new AloudReaderUniversal(Locale.US);
        reader.init(texts, from);
        settle(reader);
        return reader;
    }

    /** Waits until the reader speaks and takes input again. */
    private static void settle(AloudReaderUniversal reader) {
        waitUntil(() -> ReaderTestCase.isReading(reader));
    }

    @Test
    public void nextPreviousAndGoToMoveTheReadingIndex() {
        AloudReaderUniversal reader = startReading(10, 3);
        assertEquals(3, reader.getCurrentTextPieceNumber());
        // Each move waits for the new index and then for the reader to settle, since a call made
        // while it is starting is ignored.
        reader.next(true);
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 4);
        settle(reader);
        reader.prev();
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 3);
        settle(reader);
        reader.goToTextPiece(8);
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 8);
        settle(reader);
        // From 8, moving backward by 3 lands on 5.
        reader.moveBackward(3);
        settle(reader);
        assertEquals(5, reader.getCurrentTextPieceNumber());
        // An index past the end is clamped to the last piece, 9 of the 10.
        reader.goToTextPiece(25);
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 9);
        assertEquals("Piece 9", reader.getCurrentText());
        reader.clean();
    }

    @Test
    public void anEngineFallenSilentLeadsOnUntilTheReaderIsCleaned() throws InterruptedException {
        AloudReaderUniversal reader = startReading(5, 1);
        // the reader's polling ticks wait on the main looper while the engine finishes the piece
        Thread.sleep(300);
        // Moving the clock a minute ahead takes the shadow engine past the end of the piece, so
        // isSpeaking turns false. Idling then runs the due work, and the reader moves on to piece
        // 2.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        idle();
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 2);

        settle(reader);
        Thread.sleep(300);
        // The real-time wait comes first so that ticks are already queued when the reader is
        // cleaned; idling afterwards runs them.
        reader.clean();
        idle();
        assertEquals("ticks queued before clean leave the reading where it stopped", 2, reader.getCurrentTextPieceNumber());
    }

    @Test
    public void pausedReadingResumesWhereItStoppedOrFromTheStartAtTheEnd() {
        AloudReaderUniversal reader = startReading(3, 1);
        // The first toggle silences the engine at once, and the second restarts the same piece, 1,
        // rather than the next one.
        reader.togglePlayback();
        assertFalse(ReaderTestCase.speech().isSpeaking());
        reader.togglePlayback();
        settle(reader);
        assertEquals(1, reader.getCurrentTextPieceNumber());

        // finishPiece lets only the current piece end, so the index moves one step at a time: from
        // 1 to 2, and then past the last of the 3 pieces, where reading stops.
        ReaderTestCase.finishPiece();
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 2);
        settle(reader);
        ReaderTestCase.finishPiece();
        idle();
        idle();
        assertFalse("reading stops after the last piece", ReaderTestCase.speech().isSpeaking());
        // Resuming after the end starts over from piece 0.
        reader.resumePlaying();
        waitUntil(() -> reader.getCurrentTextPieceNumber() == 0);
        settle(reader);
        reader.clean();
    }

    @Test
    public void parsersReadTxtFb2AndEpub() throws IOException {
        String story = "One line.\nAnother line.";
        TxtParser txt = new TxtParser("story.txt");
        // A TXT stream comes back as one piece with its line break kept, and its title is the file
        // name.
        assertEquals(Arrays.asList(story), txt.getTexts(new ByteArrayInputStream(story.getBytes(StandardCharsets.UTF_8))));
        assertEquals("story.txt", txt.getTitle());

        // The book is added to History before parsing; the parser then sets the title it finds on
        // that item, as the later asserts check.
        History.getInstance().addBook("tale.fb2");
        FB2Parser fb2 = new FB2Parser("tale.fb2");
        List<String> paragraphs = fb2.getTexts(new ByteArrayInputStream(ReaderBookTest.fb2("A Tale", 3).getBytes(StandardCharsets.UTF_8)));
        assertEquals(3, paragraphs.size());
        assertTrue(paragraphs.get(2).startsWith("A Tale paragraph 3"));
        assertEquals("A Tale", fb2.getTitle());
        assertEquals("A Tale", History.getInstance().getBookItemByFileName("tale.fb2").getTitle());
        // without a book-title it goes by its file name; words in nested tags are read too
        History.getInstance().addBook("untitled.fb2");
        FB2Parser untitled = new FB2Parser("untitled.fb2");
        assertEquals(Arrays.asList("A very quiet night."), untitled.getTexts(new ByteArrayInputStream(
                "<FictionBook><body><p>A <emphasis>very</emphasis> quiet night.</p></body></FictionBook>".getBytes(StandardCharsets.UTF_8))));
        assertEquals("untitled.fb2", untitled.getTitle());

        History.getInstance().addBook("story.epub");
        // The EPUB is written to a file in the cache dir and read back through a stream.
        File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story.epub");
        ReaderBookTest.writeEpub(book, "Epub Story", "First part.", "Second part.");
        EpubParser epub = new EpubParser("story.epub");
        // one-character texts are left out
        assertEquals(Arrays.asList("First part.", "Second part."), epub.getTexts(new FileInputStream(book)));
        assertEquals("Epub Story", epub.getTitle());
        assertEquals("Epub Story", History.getInstance().getBookItemByFileName("story.epub").getTitle());
    }
}
