/*
 * Tests BookDatabase on the storage rules it keeps. Chapters form a tree under the root key 0.
 * Pages keep their insertion order and can be looked up by id. Search matches unzipped text
 * literally and ignores case. Bookmarks outlive a reimport. Each test opens a fresh database on
 * the Robolectric application and first builds its own small book, passing on the keys that
 * addChapter returns.
 */
package db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import model.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of book storage that the contents, bookmark and search screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookDatabaseTest {

	private BookDatabase db;

	@Before
	public void setUp() {
		db = new BookDatabase(RuntimeEnvironment.getApplication());
		db.open();
	}

	private Page page(String chapterKey, String id, String zip) {
		Page page = new Page();
		page.setId(id);
		page.setZippedContent(zip);
		db.addPage(chapterKey, page);
		return page;
	}

	/** The depth count of MainActivity's bookmark and search rows. */
	private int depth(String key) {
		// Counts every key on the way to the root, the root included. For a top chapter, the first
		// step gives 0 and the second gives null, so the count is 2; its subchapter gives 3.
		int count = 0;
		do {
			key = db.getParentKey(key);
			count++;
		} while (key != null);
		return count;
	}

	@Test
	public void chaptersFormATreeUnderTheRoot() {
		// addChapter takes a parent key, an id and a name; the key it returns is what later calls
		// use as a parent or for lookups.
		String top = db.addChapter("0", "1", "Top");
		String second = db.addChapter("0", "2", "Second");
		String sub = db.addChapter(top, "3", "Sub");
		String subSub = db.addChapter(sub, "4", "SubSub");
		assertEquals("Top", db.getChaptersFor("0").get(0).getName());
		assertEquals(second, db.getChaptersFor("0").get(1).getId());
		assertEquals(1, db.getChaptersFor(top).size());
		// The root 0 has no title and no parent, and every parent chain ends there.
		assertNull(db.getChapterTitle("0"));
		assertEquals("SubSub", db.getChapterTitle(subSub));
		assertNull(db.getParentKey("0"));
		assertEquals("0", db.getParentKey(top));
		assertEquals(2, depth(top));
		assertEquals(3, depth(sub));
		assertEquals(4, depth(subSub));
	}

	@Test
	public void pagesKeepTheirOrderAndAreFoundById() {
		String chapter = db.addChapter("0", "1", "Top");
		// Page 12 is added before page 11, so the order checked below is insertion order, not id
		// order.
		page(chapter, "12", "b.zip");
		page(chapter, "11", "a.zip");
		ArrayList<Page> pages = db.getPages(chapter);
		assertEquals("12", pages.get(0).getId());
		assertEquals("11", pages.get(1).getId());
		assertEquals(chapter, db.getPage("11").getChapterKey());
		// An unknown page id gives null rather than an error.
		assertNull(db.getPage("99"));
	}

	@Test
	public void searchFindsTheUnzippedTextWhateverItsCase() throws Exception {
		String chapter = db.addChapter("0", "1", "Top");
		page(chapter, "11", "a.zip");
		page(chapter, "12", "b.zip");
		File index = File.createTempFile("index", ".txt");
		Files.write(index.toPath(), "Take the Compass along".getBytes("UTF-8"));
		// Searchable text is registered per zip name, by file path. Only b.zip gets text, so only
		// page 12 can match.
		db.setIndexPath("b.zip", index.getPath());
		// The mixed case against Compass shows the match ignores case.
		ArrayList<Page> found = db.searchPages("cOMPASS");
		assertEquals(1, found.size());
		assertEquals("12", found.get(0).getId());
		assertEquals(chapter, found.get(0).getChapterKey());
		assertEquals("Take the Compass along", found.get(0).getContent());
		// An SQL LIKE wildcard _ would match the in the text; the empty result shows the
		// underscore is matched literally.
		assertTrue(db.searchPages("t_e").isEmpty());
	}

	@Test
	public void bookmarksSurviveAReimport() {
		page(db.addChapter("0", "1", "Top"), "11", "a.zip");
		db.addBookmark("11");
		// Bookmarking twice still leaves a single bookmark, as the size check after the reimport
		// shows.
		db.addBookmark("11");
		// After these calls the chapters and the listed bookmarks are empty. The bookmark itself
		// is kept by page id and shows again once page 11 is added back.
		db.seedTable(1);
		db.seedTable(2);
		assertTrue(db.getChaptersFor("0").isEmpty());
		assertTrue(db.getBookmarks().isEmpty());
		String chapter = db.addChapter("0", "1", "Top");
		page(chapter, "11", "a.zip");
		assertTrue(db.isBookmarked("11"));
		assertEquals(1, db.getBookmarks().size());
		// The restored bookmark points at the chapter key from the new import.
		assertEquals(chapter, db.getBookmarks().get(0).getChapterKey());
		db.removeBookmark("11");
		assertFalse(db.isBookmarked("11"));
	}
}
