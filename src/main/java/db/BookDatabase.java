/*
 * Holds one SQLiteOpenHelper over three tables. Chapter rows form a tree through parent_key, page
 * rows point at a chapter through chapter_key, and bookmark rows hold page ids that are joined to
 * pages only when read. An import empties the tables with seedTable and adds chapters top-down, so
 * that each insert's returned key becomes the parent for the next level. It then adds pages, and
 * setIndexPath fills in each page's text once its zip is unpacked. Reads build Chapter and Page
 * objects from cursors through the shared queryPages and queryString helpers.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Locale;

import model.Chapter;
import model.Page;

/**
 * The imported book for offline reading: its chapters (a tree under the root key "0"), its pages
 * with their unzipped text, and the bookmarks, kept by page id so that they outlive a re-import.
 * Each user calls open() before and release() or close() after; the connection closes once no user
 * has it open, so that the UI thread and the unzip threads can share one instance.
 */
public class BookDatabase {

	/**
	 * This is the parent_key of top chapters; AUTOINCREMENT keys start at 1, so no chapter row
	 * ever has this key.
	 */
	private static final String ROOT_KEY = "0";
	/**
	 * queryPages reads these columns by position 0 to 7, so the order here and there must change
	 * together. None of these names occur in the bookmark table, so they stay unambiguous in
	 * getBookmarks' join.
	 */
	private static final String PAGE_COLUMNS = "chapter_key, id, is_table, number, resource_uri, updated_at, zipped_content, content";

	private final Helper helper;
	/**
	 * Counts open() calls not yet released; it is only touched under this object's lock.
	 */
	private int users;

	public BookDatabase(Context context) {
		helper = new Helper(context);
	}

	public synchronized void open() {
		// Opens the connection, creating the tables on the first run, before counting, so a
		// failure to open leaves the count unchanged.
		helper.getWritableDatabase();
		users++;
	}

	/** Gives up one open(); the connection closes when no user has it open. */
	public synchronized void release() {
		// The users > 0 test keeps an extra release from driving the count negative; e.g. open,
		// open, release, release closes only on the second release.
		if (users > 0 && --users == 0) {
			helper.close();
		}
	}

	public synchronized void close() {
		// One close undoes one open, not all of them.
		release();
	}

	/**
	 * Every query goes through the helper's cached connection, which getWritableDatabase reopens
	 * if release had closed it.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/** Empties table 1, the chapters, or table 2, the pages, before a (re)import. */
	public void seedTable(int table) {
		// Any other table number is ignored.
		if (table == 1) {
			db().delete("chapter", null, null);
		} else if (table == 2) {
			db().delete("page", null, null);
		}
	}

	/** Adds a chapter under the parent's key and returns the new chapter's own key. */
	public String addChapter(String parentKey, String id, String name) {
		ContentValues values = new ContentValues();
		values.put("parent_key", parentKey);
		values.put("server_id", id);
		values.put("name", name);
		// The new row's _key as text, e.g. "5", is what getChaptersFor and addPage later take as
		// the parent or chapter key; insert gives -1 when the row is not added.
		return String.valueOf(db().insert("chapter", null, values));
	}

	public void addPage(String chapterKey, Page page) {
		ContentValues values = new ContentValues();
		values.put("chapter_key", chapterKey);
		values.put("id", page.getId());
		values.put("is_table", page.getIsTable());
		values.put("number", page.getNumber());
		values.put("resource_uri", page.getResourceUri());
		values.put("updated_at", page.getUpdatedAt());
		values.put("zipped_content", page.getZippedContent());
		// The content column is left null here; setIndexPath fills it after unzipping.
		db().insert("page", null, values);
	}

	/** The subchapters of the key, in the order added. */
	public ArrayList<Chapter> getChaptersFor(String key) {
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		// Ordering by the autoincrement _key returns rows in the order addChapter inserted them.
		Cursor c = db().rawQuery("SELECT _key, name FROM chapter WHERE parent_key = ? ORDER BY _key", new String[] { key });
		try {
			while (c.moveToNext()) {
				// The Chapter's id is the row's _key, not server_id, so it can be passed straight
				// back to getChaptersFor or getPages.
				chapters.add(new Chapter(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return chapters;
	}

	/** The chapter's pages, in the order added. */
	public ArrayList<Page> getPages(String chapterKey) {
		return queryPages("SELECT " + PAGE_COLUMNS + " FROM page WHERE chapter_key = ? ORDER BY _key", chapterKey);
	}

	/** The page whose server id is the id, or null. */
	public Page getPage(String id) {
		// If a page id was added more than once, the first one added wins.
		ArrayList<Page> pages = queryPages("SELECT " + PAGE_COLUMNS + " FROM page WHERE id = ? ORDER BY _key LIMIT 1", id);
		return pages.isEmpty() ? null : pages.get(0);
	}

	/** The chapter's title; null for the root and for a key that is no chapter. */
	public String getChapterTitle(String key) {
		return queryString("SELECT name FROM chapter WHERE _key = ?", key);
	}

	/** The key of the chapter's parent: "0" for a top chapter, null for the root. */
	public String getParentKey(String key) {
		// The root has no row, so it is answered without a query.
		if (ROOT_KEY.equals(key)) {
			return null;
		}
		// A top chapter's stored parent is "0"; a key with no row gives null.
		return queryString("SELECT parent_key FROM chapter WHERE _key = ?", key);
	}

	/** Gives the pages of the zip their unzipped index.txt: its path, and its text for search. */
	public void setIndexPath(String zippedContent, String indexTxtPath) {
		ContentValues values = new ContentValues();
		values.put("index_path", indexTxtPath);
		// readText returns null when the file cannot be read, which stores a null content and so
		// keeps these pages out of searchPages.
		values.put("content", readText(new File(indexTxtPath)));
		// Every page sharing this zip name is updated; if none matches, nothing changes.
		db().update("page", values, "zipped_content = ?", new String[] { zippedContent });
	}

	/** The pages whose text holds the text, whatever its case, in the order added. */
	public ArrayList<Page> searchPages(String text) {
		// Matching is done in Java rather than SQL, by lowercasing both sides with Locale.ROOT so
		// the result does not vary with the device locale; e.g. "compass" matches "Compass".
		String wanted = text.toLowerCase(Locale.ROOT);
		ArrayList<Page> found = new ArrayList<Page>();
		// Loads the text of every page that has some, then filters in memory.
		for (Page page : queryPages("SELECT " + PAGE_COLUMNS + " FROM page WHERE content IS NOT NULL ORDER BY _key")) {
			if (page.getContent().toLowerCase(Locale.ROOT).contains(wanted)) {
				found.add(page);
			}
		}
		return found;
	}

	public void addBookmark(String id) {
		ContentValues values = new ContentValues();
		values.put("page_id", id);
		// The UNIQUE page_id makes a second add of the same page a no-op, so it keeps its first
		// _key and its place in getBookmarks.
		db().insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void removeBookmark(String id) {
		db().delete("bookmark", "page_id = ?", new String[] { id });
	}

	public boolean isBookmarked(String id) {
		return queryString("SELECT page_id FROM bookmark WHERE page_id = ?", id) != null;
	}

	/** The bookmarked pages, in the order bookmarked. */
	public ArrayList<Page> getBookmarks() {
		// The inner join leaves out a bookmark whose page id is not in the page table without
		// deleting it, so it reappears once a later import brings that page back. p._key orders
		// rows when one page id has several pages.
		return queryPages("SELECT " + PAGE_COLUMNS + " FROM bookmark b JOIN page p ON p.id = b.page_id ORDER BY b._key, p._key");
	}

	/**
	 * Builds each Page from the columns by position, as PAGE_COLUMNS lists them; the cursor is
	 * closed even if a getter throws.
	 */
	private ArrayList<Page> queryPages(String sql, String... args) {
		ArrayList<Page> pages = new ArrayList<Page>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				Page page = new Page();
				page.setChapterKey(c.getString(0));
				page.setId(c.getString(1));
				page.setIsTable(c.getString(2));
				page.setNumber(c.getString(3));
				page.setResourceUri(c.getString(4));
				page.setUpdatedAt(c.getString(5));
				page.setZippedContent(c.getString(6));
				page.setContent(c.getString(7));
				pages.add(page);
			}
		} finally {
			c.close();
		}
		return pages;
	}

	private String queryString(String sql, String arg) {
		Cursor c = db().rawQuery(sql, new String[] { arg });
		try {
			// Reads only the first row's first column; no row gives null, and so does a row whose
			// value is SQL NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the whole file as UTF-8 in 4096-char chunks; any IOException, including a missing
	 * file, yields null instead of throwing.
	 */
	private static String readText(File file) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			InputStream in = new FileInputStream(file);
			try {
				Reader reader = new InputStreamReader(in, "UTF-8");
				for (int n; (n = reader.read(buffer)) != -1;) {
					text.append(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			// The database file is book.db at version 1; onCreate runs only when that file has no
			// schema yet.
			super(context, "book.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// parent_key and chapter_key are TEXT while _key is INTEGER; lookups bind strings like
			// "5", which SQLite converts by the INTEGER affinity of _key when comparing.
			db.execSQL("CREATE TABLE chapter (_key INTEGER PRIMARY KEY AUTOINCREMENT, parent_key TEXT NOT NULL, server_id TEXT, name TEXT)");
			db.execSQL("CREATE TABLE page (_key INTEGER PRIMARY KEY AUTOINCREMENT, chapter_key TEXT NOT NULL, id TEXT, is_table TEXT, number TEXT,"
					+ " resource_uri TEXT, updated_at TEXT, zipped_content TEXT, index_path TEXT, content TEXT)");
			// page_id is not tied to the page table, so bookmarks survive seedTable(2) emptying
			// it.
			db.execSQL("CREATE TABLE bookmark (_key INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT NOT NULL UNIQUE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
