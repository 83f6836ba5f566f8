/*
 * Each test signs up a new user and logs in, so every test begins on the contents screen of a
 * freshly imported book. Helpers read the UI by view id: screen gives the ViewFlipper child (0
 * contents, 1 pages, 2 bookmarks, 3 about, 4 search results), pager the ViewPager of pages, and
 * page the WebView at a pager position. Tests change files in the served data folder and give them
 * a later modified time so the book counts as changed. The book JSON in the reader's intent tells
 * where each page's zip is unpacked.
 */
package com.dalrerix.cfbookreader;

import static com.dalrerix.cfbookreader.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrerix.cfbookreader.c.ReaderPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** The import, the update check, the contents, pages, bookmarks and search. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	/**
	 * Reassigned whenever a test reopens the reader, so view and the other helpers look at the
	 * newest activity.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		main = logIn(signUp());
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private String header() {
		return text(main.getWindow().getDecorView(), R.id.tvHeader);
	}

	private int screen() {
		return ((ViewFlipper) view(R.id.vfPageContainer)).getDisplayedChild();
	}

	private ViewPager pager() {
		return (ViewPager) view(R.id.vfWebPageContainer);
	}

	/** Clicks the row of a list whose TextView with the id shows the text. */
	private void clickRow(int listId, int textId, String text) {
		ViewGroup list = (ViewGroup) view(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(text(list.getChildAt(i), textId))) {
				list.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		// Reached only when no row matches, failing with the text that was looked for.
		fail("no row " + text);
	}

	private void back() {
		// Calls onKeyDown directly with a real down event, then idles so the screen change
		// settles.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private WebView page(int position) {
		return (WebView) pager().getAdapter().a(position).getView();
	}

	private String bookPath(String zipName) {
		// Each zip is unpacked into a folder under .CFBookReader named by the sha1 of its zip
		// name.
		return new File(main.getExternalFilesDir(null), ".CFBookReader/" + ReaderPrefs.getInstance(main).sha1(zipName)).getPath();
	}

	private void drag(float fromX, float toX, boolean lift) {
		long down = SystemClock.uptimeMillis();
		float y = pager().getHeight() / 2f;
		pager().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Five moves 20 ms apart, evenly spaced; e.g. from 0.9w to 0.1w they land at 0.74w, 0.58w,
		// 0.42w, 0.26w and 0.1w.
		for (int i = 1; i <= 5; i++) {
			pager().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		// Without the up, the pager is left mid-drag, which the last swipe check relies on.
		if (lift) {
			pager().dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
		}
		idle();
	}

	/** The pages of the first chapter in the book JSON the reader was opened with. */
	private JSONArray firstChapterPages() throws Exception {
		// objects[0] is the book, and chapters[0] is its first top chapter.
		return new JSONObject(main.getIntent().getStringExtra(AppConfig.resultJsonKey)).getJSONArray("objects")
				.getJSONObject(0).getJSONArray("chapters").getJSONObject(0).getJSONArray("pages");
	}

	private int bookmarkIcon() {
		return shadowOf(((ImageView) view(R.id.ivBookmarks)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstImportStoresAndUnzipsTheWholeBook() throws Exception {
		JSONObject book = new JSONObject(main.getIntent().getStringExtra(AppConfig.resultJsonKey)).getJSONArray("objects").getJSONObject(0);
		// The description's folder is unpacked too, not just the pages'.
		assertTrue(new File(bookPath(book.getString("zipped_description")), "index.html").isFile());
		JSONArray pages = firstChapterPages();
		for (int i = 0; i < pages.length(); i++) {
			assertTrue(new File(bookPath(pages.getJSONObject(i).getString("zipped_content")), "index.html").isFile());
		}
		assertTrue(ReaderPrefs.getInstance(main).isDataDownloaded());
		assertEquals("The book has been updated.", dialogMessage());
		assertEquals(0, screen());
		// The served book has three top chapters.
		assertEquals(3, ((ViewGroup) view(R.id.llChapterList)).getChildCount());
	}

	@Test
	public void aChangedBookIsImportedAgainAndAnUnchangedOneIsNot() throws Exception {
		// The dialog from setUp's import; an unchanged book must not show a newer one.
		AlertDialog imported = ShadowAlertDialog.getLatestAlertDialog();
		main.finish();
		start();
		main = (MainActivity) next();
		// The same dialog instance means no new one appeared, so the unchanged book was not
		// imported again.
		assertSame(imported, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, ((ViewGroup) view(R.id.llChapterList)).getChildCount());

		File radios = new File(data, "book/radios.html");
		Files.write(radios.toPath(), "<p>Spare antennas ride in the lid.</p>".getBytes(), StandardOpenOption.APPEND);
		// A later modified time, along with the new text, marks the page as changed.
		radios.setLastModified(System.currentTimeMillis() + 60000);
		main.finish();
		start();
		main = (MainActivity) next();
		// Waits for an update dialog other than the first import's.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != imported && "Book Updated".equals(dialogTitle()));
		click(main, R.id.ivSearch);
		((EditText) view(R.id.etSearch)).setText("antennas");
		click(main, R.id.ivSearch);
		// Only the changed page holds the added word, so exactly one result shows its new text was
		// stored and indexed.
		assertEquals(1, ((ViewGroup) view(R.id.llSerchList)).getChildCount());
	}

	@Test
	public void aFailedDownloadLeavesTheBookToBeFetchedAgainOnTheNextStart() throws Exception {
		AlertDialog imported = ShadowAlertDialog.getLatestAlertDialog();
		File radios = new File(data, "book/radios.html");
		File batteries = new File(data, "book/batteries.html");
		// Both pages change, and radios.html changes again after the reader's intent is taken, so
		// that page's download fails while batteries.html still unpacks.
		Files.write(batteries.toPath(), "<p>Carry a spare pack.</p>".getBytes(), StandardOpenOption.APPEND);
		batteries.setLastModified(System.currentTimeMillis() + 60000);
		Files.write(radios.toPath(), "<p>Label each channel.</p>".getBytes(), StandardOpenOption.APPEND);
		main.finish();
		start();
		Intent reader = nextIntent();
		Files.write(radios.toPath(), "<p>Log each call.</p>".getBytes(), StandardOpenOption.APPEND);
		main = (MainActivity) open(reader);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != imported && "Book Updated".equals(dialogTitle()));
		// The pages of chapters[1], its first subchapter, and that one's second subchapter, read
		// from the intent's JSON.
		JSONArray pages = new JSONObject(reader.getStringExtra(AppConfig.resultJsonKey)).getJSONArray("objects").getJSONObject(0)
				.getJSONArray("chapters").getJSONObject(1).getJSONArray("subchapters").getJSONObject(0)
				.getJSONArray("subchapters").getJSONObject(1).getJSONArray("pages");
		// The failed page leaves no .zip behind, its neighbour is unpacked, and the downloaded
		// flag stays false.
		assertFalse(new File(bookPath(pages.getJSONObject(0).getString("zipped_content")) + ".zip").exists());
		assertTrue(new File(bookPath(pages.getJSONObject(1).getString("zipped_content")), "index.html").isFile());
		assertFalse(ReaderPrefs.getInstance(main).isDataDownloaded());

		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		main.finish();
		start();
		main = (MainActivity) next();
		// The next start sees the flag unset and imports again, this time successfully.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != failed && "Book Updated".equals(dialogTitle()));
		assertTrue(ReaderPrefs.getInstance(main).isDataDownloaded());
	}

	@Test
	public void unzipMakesTheFoldersOfTheZip() throws Exception {
		// The zip holds a directory entry before the file inside it.
		File zip = File.createTempFile("page", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("images/"));
			out.putNextEntry(new ZipEntry("images/map.txt"));
			out.write("map".getBytes());
		}
		File folder = new File(bookPath("media/folders.zip"));
		// unzipFile is called directly with the zip name, the zip's path and the target folder.
		main.unzipFile("media/folders.zip", zip.getPath(), folder.getPath());
		assertEquals("map", new String(Files.readAllBytes(new File(folder, "images/map.txt").toPath())));
	}

	@Test
	public void contentsDescendAndBackClimbs() throws Exception {
		assertEquals("Contents", header());
		// Field Work has subchapters, so clicking it lists them instead of opening pages.
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Field Work");
		assertEquals("Field Work", header());
		assertEquals("Equipment", text(((ViewGroup) view(R.id.llChapterList)).getChildAt(0), R.id.tvSectionHeading));
		back();
		assertEquals("Contents", header());
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Appendix");
		// Appendix has no subchapters, so the message shows in place of a list.
		assertEquals("No chapter available.", text(main.getWindow().getDecorView(), R.id.tvHomeErrorMsg));
		back();
		// Back from the empty chapter hides the message again.
		assertEquals(View.GONE, view(R.id.llHomeErrorMsg).getVisibility());
		back();
		// Back at the top of the contents finishes the reader.
		assertTrue(main.isFinishing());
	}

	@Test
	public void pagesSwipeAndFollowLinks() throws Exception {
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Getting Started");
		assertEquals(1, screen());
		assertEquals(3, pager().getChildCount());
		JSONArray pages = firstChapterPages();
		// Page 0 loads the index.html of its unpacked zip by file URL.
		assertEquals("file://" + bookPath(pages.getJSONObject(0).getString("zipped_content")) + "/index.html", shadowOf(page(0)).getLastLoadedUrl());
		click(main, R.id.ivBookmarks);
		// Once the page is bookmarked, the icon switches to the remove drawable.
		assertEquals(R.drawable.icon_bookmark_remove, bookmarkIcon());

		int width = pager().getWidth();
		assertTrue(width > 0);
		// A swipe from 90% to 10% of the width moves to page 1 and leaves the pager scrolled by
		// exactly one width.
		drag(width * 0.9f, width * 0.1f, true);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(width, pager().getScrollX());
		// Page 1 is not bookmarked, so the icon is back to add.
		assertEquals(R.drawable.icon_bookmark_add, bookmarkIcon());
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 20, Bitmap.Config.ARGB_8888));
		view(R.id.indicator).draw(canvas);
		ShadowLegacyCanvas lines = Shadow.extract(canvas);
		// The indicator draws one line per page, the current one in a colour different from the
		// other two.
		assertEquals(3, lines.getLinePaintHistoryCount());
		assertNotEquals(lines.getDrawnLine(0).paint.getColor(), lines.getDrawnLine(1).paint.getColor());
		assertEquals(lines.getDrawnLine(0).paint.getColor(), lines.getDrawnLine(2).paint.getColor());

		drag(width * 0.1f, width * 0.9f, true);
		assertEquals(0, pager().getCurrentItem());
		// At page 0, a rightward drag without lifting still leaves scrollX at 0, since there is no
		// page before it.
		drag(width * 0.1f, width * 0.9f, false);
		assertEquals(0, pager().getScrollX());

		pager().setCurrentItem(2);
		// An outside link starts an ACTION_VIEW intent instead of loading in the page.
		shadowOf(page(2)).getWebViewClient().shouldOverrideUrlLoading(page(2), "https://www.example.org/weather");
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/weather", outside.getDataString());
		// An app-internal link to page 202 opens that page's chapter, Radios, at position 0.
		shadowOf(page(2)).getWebViewClient().shouldOverrideUrlLoading(page(2), "app://page/202");
		idle();
		assertEquals("Radios", header());
		assertEquals(0, pager().getCurrentItem());
		assertEquals(2, pager().getChildCount());
	}

	@Test
	public void pagesAreShownAgainAfterTheReaderIsRecreated() throws Exception {
		// A controller is kept so recreate can rebuild the same reader, as a configuration change
		// does.
		ActivityController<MainActivity> reader = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		main = reader.get();
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Getting Started");
		// After the reader is recreated, the same chapter opens again with its three pages.
		main = reader.recreate().get();
		idle();
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Getting Started");
		assertEquals(1, screen());
		assertEquals(3, pager().getChildCount());
	}

	@Test
	public void bookmarksListOpenAndRemove() throws Exception {
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Field Work");
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Equipment");
		clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Radios");
		// Bookmarks the second page of Radios.
		pager().setCurrentItem(1);
		click(main, R.id.ivBookmarks);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		click(main, R.id.ivContextMenu);
		click(main, R.id.llBookmarksContextMenu);
		assertEquals(2, screen());
		View row = ((ViewGroup) view(R.id.llBookmarks)).getChildAt(0);
		// The row shows the chapter path of the bookmarked page, from the top chapter down.
		assertEquals("Field Work", text(row, R.id.tvBookmarkSectionName));
		assertEquals("Equipment", text(row, R.id.tvBookmarkChapName));
		assertEquals("Radios", text(row, R.id.tvBookmarkSubChapName));
		row.performClick();
		assertEquals(1, screen());
		// Opening the bookmark returns to the same pager position.
		assertEquals(1, pager().getCurrentItem());
		back();
		// Back from a page opened from Bookmarks returns to Bookmarks.
		assertEquals(2, screen());
		((ViewGroup) view(R.id.llBookmarks)).getChildAt(0).findViewById(R.id.ivBookmarksRemove).performClick();
		assertEquals(0, ((ViewGroup) view(R.id.llBookmarks)).getChildCount());
		assertEquals("No bookmarks available.", text(main.getWindow().getDecorView(), R.id.tvBookmarksErrorMsg));
	}

	@Test
	public void searchListsSnippetsAndOpensTheHighlightedPage() throws Exception {
		click(main, R.id.ivSearch);
		assertEquals(View.VISIBLE, view(R.id.etSearch).getVisibility());
		((EditText) view(R.id.etSearch)).setText("Co");
		click(main, R.id.ivSearch);
		// Two characters are rejected with a toast, and no search runs.
		assertEquals("Please enter minimum 3 characters", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.etSearch)).setText("Compass");
		((EditText) view(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action runs the search as the icon does.
		idle();
		assertEquals(4, screen());
		ViewGroup results = (ViewGroup) view(R.id.llSerchList);
		// Three pages contain the word.
		assertEquals(3, results.getChildCount());
		View first = results.getChildAt(0);
		assertEquals("Getting Started", text(first, R.id.tvSearchChapName));
		CharSequence snippet = ((TextView) first.findViewById(R.id.tvSearchSnippet)).getText();
		// The snippet is cut around the match, so it does not begin with the page's opening words.
		assertFalse(snippet.toString().startsWith("Reading the book"));
		int match = snippet.toString().indexOf("Compass");
		ForegroundColorSpan[] red = ((Spanned) snippet).getSpans(match, match + 7, ForegroundColorSpan.class);
		// Forcing the alpha bits on makes a red span compare equal whatever alpha it carries.
		assertEquals(Color.RED, red[0].getForegroundColor() | 0xFF000000);
		first.performClick();
		idle();
		assertEquals(1, screen());
		assertEquals(1, pager().getCurrentItem());
		// The opened page is loaded as HTML data with the match wrapped in red bold.
		assertTrue(shadowOf(page(1)).getLastLoadDataWithBaseURL().data.contains("<font color='red'><strong>Compass</strong></font>"));
		back();
		assertEquals(4, screen());

		((EditText) view(R.id.etSearch)).setText("zebra");
		click(main, R.id.ivSearch);
		// A word found nowhere shows the empty-result message.
		assertEquals("No result found.", text(main.getWindow().getDecorView(), R.id.tvSearchErrorMsg));
	}

	@Test
	public void aFailingFragmentTransactionLogsTheManagerStateAndRethrows() throws Exception {
		ShadowLog.clear();
		// After the state is saved, the next fragment commit throws IllegalStateException.
		new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle());
		try {
			clickRow(R.id.llChapterList, R.id.tvSectionHeading, "Getting Started");
			fail("the transaction went through after the state was saved");
		} catch (IllegalStateException expected) {
			// More than one FragmentManager log line shows the manager's state was logged before
			// the exception came out.
			assertTrue(ShadowLog.getLogsForTag("FragmentManager").size() > 1);
		}
	}
}
