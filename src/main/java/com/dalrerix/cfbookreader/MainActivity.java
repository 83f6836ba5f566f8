package com.dalrerix.cfbookreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import c.a.a.a.d;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.j;

import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import db.BookDatabase;
import model.Chapter;
import model.Page;
import com.dalrerix.cfbookreader.c.ReaderPrefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the whole reader. The ViewFlipper shows five screens by child index: 0 chapter list, 1
 * pages, 2 bookmarks, 3 about, 4 search results. Book data comes in as JSON through the intent, is
 * stored in BookDatabase, and the page content is unzipped under bookDir.
 */
public class MainActivity extends e {

    private LayoutInflater inflater;

    //Book related data and their lists
    private BookDatabase database;
    private ArrayList<Page> pages;

    //Search results and bookmarks
    public ArrayList<Page> searchResultPages;
    public ArrayList<Page> bookmarkPages;
    private ArrayList<Chapter> chapters;


    //App ui fields and views
    private Dialog progressDialog;
    private boolean dataDownloaded;


    /**
     * Passed to every PageFragment. A message with what == 1 carries a page key in obj; the page
     * is looked up and opened with skipToPage. Any other what value is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                database.open();

                // get the page to call skipToPage
                Page page = database.getPage(msg.obj.toString());

                // release
                database.release();

                if (page != null) {
                    skipToPage(page.getId(), page.getChapterKey());
                }
            }
        }
    };

    //List containers
    private LinearLayout chapterListLayout;
    private LinearLayout bookmarksListLayout;
    private LinearLayout searchListLayout;
    private LinearLayout pageErrorLayout;
    private LinearLayout bookmarksErrorLayout;
    private LinearLayout searchErrorLayout;
    private LinearLayout homeErrorLayout;

    //Header saved states
    private boolean openedFromBookmarks, openedFromSearch;
    private int savedViewStateFromMenu, savedViewStateFromInfo;
    private boolean searchPending;
    private String lastChapterHeader = "";
    private String lastHomeHeader = "";

    //Search related
    private boolean searchOpen;
    private String searchKeyword = "";

    //Bookmarks
    private boolean pageBookmarked;
    private boolean bookmarksLoaded;

    //Context Menu fields
    private boolean contextMenuOpen;

    //The key id used to find all the data in the database tables.
    private String currentKeyId = "0";

    private int selectedChapterIndex;

    //File location of the book and last updated values
    private File bookDir;
    private String lastUpdatedAt = "";

    //Main views & adapter
    private View homeView, pageView, bookmarksView, infoView, searchView;
    private PageAdapter pageAdapter;
    private ViewFlipper pageFlipper;
    private ViewPager pager;

    // set up pagination indicator
    private PageIndicator pageIndicator;

    //About Us & zipped data
    private ArrayList<String> zippedNames;
    private WebView aboutWebView;

    //Date
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

    /*
     * This method updates the top bar header title
     * Called typically at the start and when appropriate chapter/section/subsection
     * .is displayed for viewing
     */

    private void updateHeading() {
        Log.v("CFBookReader", "setHeading() called " + "currentKeyId: " + currentKeyId);
        String name = database.getChapterTitle(currentKeyId);
        ((TextView) findViewById(R.id.tvHeader)).setText(name);
        if (currentKeyId.equals("0"))
            ((TextView) findViewById(R.id.tvHeader)).setText("Contents");
    }

    /*
     * Stores current state of the screen, included currently
     * open search bar, if open.
     * Called before opening the information view (of the book).
     *
     */
    private void saveHeaderState() {
        // Saves state before showing About (child 3). About itself leaves savedViewStateFromInfo as
        // it was.
        hideHeaderButtons();
        if (searchOpen) {
            hideSearchField();
        }
        if (pageFlipper.getDisplayedChild() == 0) {
            savedViewStateFromInfo = 0;
            lastHomeHeader = ((TextView) findViewById(R.id.tvHeader)).getText().toString();
        } else if (pageFlipper.getDisplayedChild() == 1) {
            savedViewStateFromInfo = 1;
            lastChapterHeader = ((TextView) findViewById(R.id.tvHeader)).getText().toString();
        } else if (pageFlipper.getDisplayedChild() == 2) {
            savedViewStateFromInfo = 2;
        } else if (pageFlipper.getDisplayedChild() == 4) {
            savedViewStateFromInfo = 4;
        }
    }

    private void showBookmarkButton() {
        findViewById(R.id.ivBookmarks).setVisibility(View.VISIBLE);
        findViewById(R.id.ivSearch).setVisibility(View.GONE);
    }

    private void showContextMenu() {
        findViewById(R.id.llContextMenu).setVisibility(View.VISIBLE);
        contextMenuOpen = true;
    }

    private void showSearchField() {
        findViewById(R.id.etSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.tvHeader).setVisibility(View.GONE);
        searchOpen = true;
    }

    private void showSearchButton() {
        findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.ivBookmarks).setVisibility(View.GONE);
    }

    /*
     * This method rebuilds the linearlayout container of the
     * bookmarks list. When you open the bookmarks view,
     * this  method is called.
     */
    private void updateBookmarksUi() {
        Log.v("CFBookReader", " updateBookmarksUi() called ");

        bookmarksListLayout.removeAllViews();

        database.open();
        bookmarkPages = database.getBookmarks();
        database.release();

        Log.v("CFBookReader", " alDataBookmarkPages.size(): " + bookmarkPages.size());

        // The "No bookmarks" message shows only once an earlier call has run. On the first call,
        // from initBookmarksUi, an empty list keeps the message hidden.
        if (bookmarkPages.size() == 0 && bookmarksLoaded) {
            bookmarksErrorLayout.setVisibility(View.VISIBLE);
            ((TextView) bookmarksView.findViewById(R.id.tvBookmarksErrorMsg)).setText("No bookmarks available.");
            bookmarksLoaded = false;
        } else {
            bookmarksErrorLayout.setVisibility(View.GONE);
        }
        bookmarksLoaded = true;

        database.open();
        for (int i = 0; i < bookmarkPages.size(); i++) {
            View item = inflater.inflate(R.layout.bookmarks_item, null);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    String str_content_id = bookmarkPages.get(position).getId();
                    String str_chapter_id = bookmarkPages.get(position).getChapterKey();
                    navigateToPage(str_content_id, str_chapter_id);
                }
            });
            // The row tag and the delete button tag hold the index into bookmarkPages, parsed back
            // in the click handlers.
            item.setTag("" + i);

            //Get the chapter key values
            String chapterKey = bookmarkPages.get(i).getChapterKey();

            //Get the chapter title
            String chapterName = database.getChapterTitle(chapterKey);
            ((TextView) item.findViewById(R.id.tvBookmarkChapName)).setText(chapterName);

            //Get the section(parent chapter) from chapter key
            String sectionKey = database.getParentKey(chapterKey);

            //Get the section title
            String sectionName = database.getChapterTitle(sectionKey);
            ((TextView) item.findViewById(R.id.tvBookmarkSectionName)).setText(sectionName);

            //Sub-section is empty by default
            ((TextView) item.findViewById(R.id.tvBookmarkSubChapName)).setText("");

            //Counter used to display or hide the sub-section
            int count = 0;
            // Same depth count as in the search list: the number of getParentKey calls until null.
            String tmpKey = chapterKey;
            do {

                //Get the top level keys(parent keys)
                tmpKey = database.getParentKey(tmpKey);
                count++;
            }
            while (tmpKey != null);

            Log.v("CFBookReader", "--count: " + count);

            //A depth of 4 keys means the page belongs to a sub-chapter
            if (count == 4) {

                //use the sub-chapter for the name data since its not empty
                ((TextView) item.findViewById(R.id.tvBookmarkSubChapName)).setText(chapterName);

                //use the section for the subchapter field
                ((TextView) item.findViewById(R.id.tvBookmarkChapName)).setText(sectionName);

                // Depth 4: the section line shows the title two levels above the page's chapter.
                tmpKey = database.getParentKey(sectionKey);
                String topKey = database.getChapterTitle(tmpKey);

                //use the top key for section field.
                ((TextView) item.findViewById(R.id.tvBookmarkSectionName)).setText(topKey);
            }

            //Setup delete bookmark button
            item.findViewById(R.id.ivBookmarksRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), "Bookmark removed from list", Toast.LENGTH_SHORT).show();
                    // Removes the row in the database first, then from the layout. The rebuild
                    // that follows re-reads bookmarks, so the tags of the remaining rows are
                    // renumbered.
                    int position = Integer.parseInt(v.getTag().toString());
                    String strPageId = bookmarkPages.get(position).getId();
                    database.open();
                    database.removeBookmark(strPageId);
                    database.release();
                    removeBookmarkViewAt(position);
                    updateBookmarksUi();
                }
            });
            item.findViewById(R.id.ivBookmarksRemove).setTag("" + i);

            bookmarksListLayout.addView(item);
        }
        database.close();
    }

    /*
     * This method is always called to initialise and update
     * the home view which displays chapters.
     */
    private void updateChapterUi() {

        //Remove all views
        chapterListLayout.removeAllViews();

        //Open the database connection
        database.open();

        //Clear all fields
        chapters.clear();

        //Get all the chapters data
        chapters.addAll(database.getChaptersFor(currentKeyId));

        //Clear all fields
        pages.clear();

        //Get the pages for the current id
        pages.addAll(database.getPages(currentKeyId));

        database.release();

        // Leaf chapters (no subchapters) jump straight to the page view when they have pages. Only
        // when there are neither chapters nor pages does the error message appear.
        if (chapters.size() == 0) {

            //If the page size is greater then 0 then setup the view to display a page
            if (pages.size() > 0) {
                // A fresh adapter is set before updatePageUi, which appends fragments to whatever
                // pageAdapter is current.
                pageAdapter = new PageAdapter(this, a());
                pager.setAdapter(pageAdapter);
                updatePageUi();

                //When viewing pages the bookmarks button is shown
                showBookmarkButton();

                //Hide the search field since we are dealing now with pages
                hideSearchField();
                updateBookmarkIcon();
                pageFlipper.setDisplayedChild(1);
            } else {

                //Show error message if no chapters nor pages available
                homeErrorLayout.setVisibility(View.VISIBLE);
                ((TextView) homeView.findViewById(R.id.tvHomeErrorMsg)).setText("No chapter available.");
            }

            //if sub-chapters available then loop and display
        } else {
            homeErrorLayout.setVisibility(View.GONE);
            for (int i = 0; i < chapters.size(); i++) {
                View item = inflater.inflate(R.layout.chap_item_layout, null);
                item.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                item.setTag("" + i);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedChapterIndex = Integer.parseInt(v.getTag().toString());
                        hideContextMenu();
                        // Descends one level. The header uses the clicked name; back-navigation
                        // later restores titles from the database.
                        currentKeyId = chapters.get(selectedChapterIndex).getId();
                        ((TextView) findViewById(R.id.tvHeader)).setText(chapters.get(selectedChapterIndex).getName());
                        updateChapterUi();

                    }
                });
                String strChapter = chapters.get(i).getName();
                ((TextView) item.findViewById(R.id.tvSectionHeading)).setText(strChapter);
                chapterListLayout.addView(item);
            }
        }
    }

    /*
     * Ensure you call this for dynamically add the fragments and
     * web views of the current pages to the adapter.
     */
    private void updatePageUi() {
        Log.v("CFBookReader", "updatePageUi() called ");
        // Fragments are added in database order. The pager index equals the index in pages, which
        // toggleBookmark and updateBookmarkIcon rely on.
        pager.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            Log.v("CFBookReader", "alPages.get(i).getZipped_content()" + pages.get(i).getZippedContent());
            // Must match the unzip target: bookDir/sha1(zippedContent)/index.html. The search
            // keyword is handed to each fragment along with the handler.
            pageAdapter.addItem(PageFragment.newInstance(this, bookDir.getAbsoluteFile() + "/" + ReaderPrefs.getInstance(getApplicationContext()).sha1(pages.get(i).getZippedContent()) + "/index.html", handler, searchKeyword));
        }

        pageAdapter.b();
        pageIndicator.notifyDataSetChanged();
        Log.v("CFBookReader", " mAdapter.getCount():" + pageAdapter.a());
    }

    /**
     * This method parses the json data of the book received from server and inserts
     * into the local database to enable it for offline access.
     */
    private void createBookTableContent(String strdata) throws JSONException {
        Log.v("CFBookReader", "createBookTableContent() called");
        database.open();
        try {
            dataDownloaded = ReaderPrefs.getInstance(getApplicationContext()).isDataDownloaded();
            Log.v("CFBookReader", "isDataDownloaded: " + dataDownloaded);

            // Tables 1 and 2 are reseeded only when the book is being (re)imported. Chapter rows
            // below are added under the same condition.
            if (!dataDownloaded) {
                database.seedTable(1);
                database.seedTable(2);
            }

            JSONObject jsonObject = new JSONObject(strdata);

            if (jsonObject.has("objects")) {
                JSONArray objects = jsonObject.getJSONArray("objects");
                Log.v("CFBookReader", "length objects: " + objects.length());
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject object_main = objects.getJSONObject(i);

                    // updated_at and zipped_description are saved to prefs on every call, even
                    // when the flag is already true and no chapters are inserted.
                    if (object_main.has("updated_at")) {
                        lastUpdatedAt = object_main.getString("updated_at");
                        ReaderPrefs.getInstance(getApplicationContext()).setLastUpdatedAt(lastUpdatedAt);
                        Log.v("CFBookReader", " updated_at:--------------------------- " + lastUpdatedAt);
                    }

                    // The description zip joins the same download list as the page zips. It is
                    // later unzipped to bookDir/sha1(description).
                    if (object_main.has("zipped_description")) {
                        String description = object_main.getString("zipped_description");
                        zippedNames.add(description);
                        ReaderPrefs.getInstance(getApplicationContext()).setZippedDescription(description);
                    }

                    String name = object_main.getString("name");
                    Log.v("CFBookReader", "obj name: " + name);

                    if (object_main.has("chapters")) {
                        Log.v("CFBookReader", "length chapters: " + object_main.getJSONArray("chapters").length());

                        JSONArray chaptersArry = object_main.getJSONArray("chapters");
                        for (int j = 0; j < chaptersArry.length(); j++) {
                            JSONObject jObjchapter = chaptersArry.getJSONObject(j);
                            String chapterTitle = jObjchapter.getString("name");
                            Log.v("CFBookReader", "-chapter name: " + chapterTitle);
                            Log.v("CFBookReader", "length subchapters: " + jObjchapter.getJSONArray("subchapters").length());
                            if (!dataDownloaded) {
                                String strIdMain = jObjchapter.getString("id");
                                // Top-level chapters hang under parent key "0", the root that
                                // updateHeading shows as "Contents" and that the back key treats
                                // as the top of the tree.
                                String chapterId = database.addChapter("0", strIdMain, chapterTitle);
                                JSONArray pages = jObjchapter.getJSONArray("pages");
                                JSONArray subChapters = jObjchapter.getJSONArray("subchapters");
                                addChapters(chapterId, pages, subChapters);
                            }
                        }
                    }
                }
            }
        } finally {
            // Released whether parsing succeeds or fails
            database.release();
        }
    }


    private void addPages(String chapterId, JSONArray pages) throws JSONException {
        // Every page field is read with getString, so a page missing any of them throws
        // JSONException and aborts the whole import.
        Log.v("CFBookReader", "pages.toString(): " + pages.toString());
        for (int i = 0; i < pages.length(); i++) {
            Page page = new Page();
            page.setId(pages.getJSONObject(i).getString("id"));
            page.setIsTable(pages.getJSONObject(i).getString("is_table"));
            page.setNumber(pages.getJSONObject(i).getString("number"));
            page.setResourceUri(pages.getJSONObject(i).getString("resource_uri"));
            page.setUpdatedAt(pages.getJSONObject(i).getString("updated_at"));
            page.setZippedContent(pages.getJSONObject(i).getString("zipped_content"));
            this.database.addPage(chapterId, page);
            // Each page's zip name is queued for DownloadTask. Duplicate names are queued twice,
            // but the second download is skipped because the file exists.
            this.zippedNames.add(pages.getJSONObject(i).getString("zipped_content"));
        }
    }


    /*
     * This method calls itself recursively and cycles through any depth of
     * chapters, adding them and their pages to the database.
     *
     * The method parametres are
     * @param chapterId the main chapter id added into the content table
     * @param pages the pages or content data inside the chapter
     * @param chaptersSub sub chapter data inside the parent chapter
     */
    private void addChapters(String chapterId, JSONArray pages, JSONArray chaptersSub) {
        // Depth-first: the chapter's own pages are stored first, then each subchapter is inserted
        // and recursed into. An empty "pages" array is allowed, but both arrays must be present on
        // every subchapter.
        try {

            //Save each page inside the chapter
            if (pages.length() > 0) {
                addPages(chapterId, pages);
            }

            //Add all the sub-chapters and call this method again on each array index
            for (int i = 0; i < chaptersSub.length(); i++) {
                String idSub = chaptersSub.getJSONObject(i).getString("id");

                String name = chaptersSub.getJSONObject(i).getString("name");

                // Children are linked to the key returned by addChapter, not to the server id of
                // the parent.
                String chapterIdSub = database.addChapter(chapterId, idSub, name);
                addChapters(chapterIdSub, chaptersSub.getJSONObject(i).getJSONArray("pages"), chaptersSub.getJSONObject(i).getJSONArray("subchapters"));
            }
        } catch (Exception ex) {
            // Written as "throw" so the compiler treats this branch as ending. The original
            // exception, checked or not, reaches the caller unwrapped.
            throw rethrowUnchecked(ex);
        }
    }

    /*
     * Used when you want to remove just the view. Kindly note this method
     * does not handle deletion of data from the database tables.
     */
    private void removeBookmarkViewAt(int position) {
        int count = bookmarksListLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i == position) {
                bookmarksListLayout.removeViewAt(i);
            }
        }
    }

    /**
     * This method reads the book details and begins the process of downloading
     * the files when the book is new or updated
     *
     * @throws JSONException
     */
    private void getBookDetails(String response) throws JSONException {
        // Three outcomes: never fully downloaded, so import and download; downloaded but the
        // server value differs and a network is up, so reimport and download; otherwise build the
        // UI from the existing database. The flag becomes true only in DownloadTask.onPostExecute,
        // so an interrupted run repeats the import on the next start.
        Log.v("CFBookReader", " getBookDetails() called ");

        Log.v("CFBookReader", "alZippedFileNames.size(): " + zippedNames.size());
        String strupdatedValue = ReaderPrefs.getInstance(getApplicationContext()).getLastUpdatedAt();

        /*
         * IS Data Present Check
         * the downloaded flag ensures that the data is fully downloaded
         * otherwise it would lead to uncompleted/missing of data forever.
         */
        dataDownloaded = ReaderPrefs.getInstance(getApplicationContext()).isDataDownloaded();
        Log.v("CFBookReader", " isDataDownloaded: " + dataDownloaded);
        Log.v("CFBookReader", " updated_at: " + lastUpdatedAt);
        Log.v("CFBookReader", " strupdatedValue: " + strupdatedValue);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray objects = jsonObject.getJSONArray("objects");
        // Only the first element of "objects" is compared for updates. Its updated_at is checked
        // against the value saved in prefs by the last import.
        JSONObject object_main = objects.getJSONObject(0);
        String serverUpdateValue = object_main.getString("updated_at");


        //--------------------- Update Check
        //If we have not DOWNLOADED the data
        if (!dataDownloaded) {
            createBookTableContent(response);
            new DownloadTask().execute();


        } else {
            if (!serverUpdateValue.equals(strupdatedValue) && isInternetAvailable()) {
                // Clearing the flag must come before createBookTableContent. That method reads
                // the flag to decide whether to reseed the tables and reinsert chapters and pages.
                ReaderPrefs.getInstance(getApplicationContext()).setDataDownloaded(false);
                createBookTableContent(response);
                new DownloadTask().execute();

            } else {
                Log.v("CFBookReader", "No updates received.");
                // With no network, a differing server value is ignored and the stored book is
                // shown.
                initAllUi();
            }
        }


    }

    /**
     * This methods is called when a result is selected from the search or bookmarks list
     * This requires the destination contentId and chapterId to be found
     *
     * @param contentId The main content block in the html
     * @param chapterId The main chapter/section id for the page.
     */
    private void navigateToPage(String contentId, String chapterId) {
        Log.v("CFBookReader", "navigateToPage() called");

        //Hide the search field
        hideSearchField();

        //Start database connection
        database.open();
        // currentKeyId becomes the parent of the page's chapter, so back from this page returns to
        // the chapter list one level up.
        currentKeyId = database.getParentKey(chapterId);

        //Update the heading
        updateHeading();

        //Show the bookmark button
        showBookmarkButton();

        //Get all pages using the chapterid
        pages = database.getPages(chapterId);

        //Release the database
        database.release();

        //If some pages return then load them otherwise show error
        if (pages.size() > 0) {
            pageErrorLayout.setVisibility(View.GONE);
        } else {
            pageErrorLayout.setVisibility(View.VISIBLE);
        }
        //Position of the page in the pager
        int position = 0;

        //Search the correct page that contains the content and set its position
        for (int i = 0; i < pages.size(); i++) {
            // If no page id matches, position stays 0. If several match, the last one wins.
            if (pages.get(i).getId().equals(contentId)) {
                position = i;
            }
        }

        pageAdapter = new PageAdapter(this, a());
        pager.setAdapter(pageAdapter);

        //Update the ui (load web view)
        updatePageUi();

        //Set the current page
        pager.setCurrentItem(position);

        pageIndicator.setCurrentItem(position);

        //Show the page view
        pageFlipper.setDisplayedChild(1);

        //If not searching from search then we are opening the view from bookmarks section
        if (!openedFromSearch) {
            // Records where the page was opened from, so that back returns to the bookmarks
            // screen. A search origin keeps priority.
            openedFromBookmarks = true;
        }
        updateBookmarkIcon();
    }

    /**
     * This method creates a small snippet of text from the content that has the searched word.
     */
    private String buildSearchSnippet(String content, String strTxt) {
        // Cuts a window around the first match. Example: match at 100 in a 300-char text gives
        // start 40 and end 190. A match at 30 gives start 10, and a match at 10 gives start 0.
        // When fewer than 60 chars follow the match, the window ends right after the keyword.
        Log.v("CFBookReader", "setSearchKeyword() called");
        String snippet;

        //Get the index of the matching character in the content that has the search word(s)
        int position = content.toLowerCase().indexOf(strTxt.toLowerCase());
        int start = 0;

        //Go back few characters to avoid catching the words that are at very left
        if (position > 60) {
            start = position - 60;
        } else if (position > 20) {
            start = position - 20;
        }

        //Update the end point for getting a good text area for the snippet
        int last = strTxt.length() + position;
        // The +90 check runs second, so when both fit, the longer end wins.
        if ((position + 60) < content.length()) {
            last = position + 60;
        }
        if ((position + 90) < content.length()) {
            last = position + 90;
        }
        snippet = content.substring(start, last);
        // Pattern.quote makes regex characters in the keyword literal, and quoteReplacement keeps
        // "$" or "\" from acting as group references. (?i) highlights every match regardless of
        // case.
        return (snippet + "...").replaceAll("(?i)" + Pattern.quote(strTxt), Matcher.quoteReplacement("<font color='red'><strong>" + strTxt + "</strong></font>"));
    }

    /*
     * This method is called when a user performs a search.
     * It displays the relevant matches.
     *
     * ------- THIS METHOD SHOWS RESULTS AND EACH SEARCH RESULT
     * ------- HANDLES A CLICK TO LOAD THE PAGE.
     */
    private void updateSearchUi(String strSearchTxt) {
        Log.v("CFBookReader", "updateSearchUi() called");
        // Double quotes are turned into spaces before the text is passed to searchPages.
        strSearchTxt = strSearchTxt.replaceAll("\"", " ");
        Log.v("CFBookReader", " strSearchTxt: " + strSearchTxt);
        searchListLayout.removeAllViews();
        searchResultPages.clear();

        database.open();
        // Replaces the list instance, so the click handlers below read the new results through the
        // field.
        searchResultPages = database.searchPages(strSearchTxt);
        database.release();

        if (searchResultPages.size() == 0) {
            searchErrorLayout.setVisibility(View.VISIBLE);
            ((TextView) searchView.findViewById(R.id.tvSearchErrorMsg)).setText("No result found.");
        } else {
            searchErrorLayout.setVisibility(View.GONE);
        }
        Log.v("CFBookReader", " alDataSearchPages.size(): " + searchResultPages.size());
        database.open();
        for (int i = 0; i < searchResultPages.size(); i++) {
            Log.v("CFBookReader", " alDataSearchPages.get(i).getContent_id(): " + searchResultPages.get(i).getId());
            View item = inflater.inflate(R.layout.search_item, null);
            // The tag holds the index into searchResultPages that the click handler parses back.
            item.setTag("" + i);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openedFromSearch = true;
                    int position = Integer.parseInt(v.getTag().toString());
                    String str_content_id = searchResultPages.get(position).getId();
                    String str_chapter_id = searchResultPages.get(position).getChapterKey();
                    navigateToPage(str_content_id, str_chapter_id);
                }
            });
            String strContent = searchResultPages.get(i).getContent();
            ((TextView) item.findViewById(R.id.tvSearchSnippet)).setText(Html.fromHtml(buildSearchSnippet(strContent, strSearchTxt)));
            String chapterKey = searchResultPages.get(i).getChapterKey();
            String chapterTitle = database.getChapterTitle(chapterKey);

            ((TextView) item.findViewById(R.id.tvSearchChapName)).setText(chapterTitle);

            String parentKey = database.getParentKey(chapterKey);
            String sectionTitle = database.getChapterTitle(parentKey);
            ((TextView) item.findViewById(R.id.tvSearchSectionName)).setText(sectionTitle);

            ((TextView) item.findViewById(R.id.tvSearchSubChapName)).setText("");
            // Counts getParentKey calls until null. For example, key -> A -> B -> C -> null gives
            // 4. The result picks which labels each row shows.
            int count = 0;
            String tmpKey = chapterKey;
            do {
                tmpKey = database.getParentKey(tmpKey);
                count++;

            }
            while (tmpKey != null);

            Log.v("CFBookReader", "--count: " + count);

            // At count 4, the labels shift up one level: the subchapter line gets the page's
            // chapter, the chapter line gets the parent, and the section line gets the
            // grandparent.
            if (count == 4) {
                ((TextView) item.findViewById(R.id.tvSearchSubChapName)).setText(chapterTitle);
                ((TextView) item.findViewById(R.id.tvSearchChapName)).setText(sectionTitle);
                tmpKey = database.getParentKey(parentKey);
                String topKey = database.getChapterTitle(tmpKey);
                ((TextView) item.findViewById(R.id.tvSearchSectionName)).setText(topKey);
            }

            searchListLayout.addView(item);
        }

        database.release();

    }

    /*
     * A general dialog which is used through out the app
     */
    private void showMessageDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Initialises all screens once the data is available
     */
    private void initAllUi() {
        Log.v("CFBookReader", "initAllUi() called");
        initChapterUi();
        initPagesUi();
        initBookmarksUi();
        initInfoUi();
        initSearchUi();
    }

    private void handleBackPress() {
        homeErrorLayout.setVisibility(View.GONE);
        try {
            pageIndicator.b(0);
        } catch (IndexOutOfBoundsException ex) {
            // no pages to select
        }

        //If the search field is open then close it
        if (searchOpen) {
            // An open search field is closed first, and the back press ends there. The keyword and
            // header are reset only when the results screen is showing.
            hideSearchField();
            hideContextMenu();
            if (pageFlipper.getDisplayedChild() == 4) {
                showSearchButton();
                ((TextView) findViewById(R.id.tvHeader)).setText("Contents");
                ((EditText) findViewById(R.id.etSearch)).setText("");
                searchKeyword = "";
                hideKeyboard();
            }

            return;
        }
        //If context menu currently open then close it
        //Otherwise perform regular back tasks
        hideContextMenu();
        if (pageFlipper.getDisplayedChild() == 0) {
            Log.v("CFBookReader", "FROM HOME_SCREEN currentKeyId: " + currentKeyId);
            // Key "0" is the root of the contents, so back from there leaves the activity.
            if (currentKeyId.equals("0")) {
                finish();
            } else {
                // updateHeading queries the database, so it gets its own open/release pair.
                database.open();
                currentKeyId = database.getParentKey(currentKeyId);
                database.release();
                database.open();
                updateHeading();
                database.release();
                updateChapterUi();
            }
        } else if (pageFlipper.getDisplayedChild() == 1) {
            // Page view: back returns to search results or bookmarks if the page was opened from
            // there. Otherwise the adapter is emptied and the parent chapter list is rebuilt.
            if (openedFromSearch) {
                openedFromSearch = false;
                pageFlipper.setDisplayedChild(4);
                showSearchButton();
                showSearchField();
            } else if (openedFromBookmarks) {
                pageFlipper.setDisplayedChild(2);
                hideHeaderButtons();
                openedFromBookmarks = false;
                ((TextView) findViewById(R.id.tvHeader)).setText("Bookmarks");
                updateBookmarksUi();
            } else {

                pageAdapter.clearItems();

                pageAdapter.b();

                pageAdapter = new PageAdapter(this, a());
                pager.setAdapter(pageAdapter);
                showSearchOnly();
                database.open();
                currentKeyId = database.getParentKey(currentKeyId);
                database.release();
                database.open();
                updateHeading();
                database.release();
                pageFlipper.setDisplayedChild(0);
                updateChapterUi();
                Log.v("CFBookReader", "From viewpage screen");
            }
        } else if (pageFlipper.getDisplayedChild() == 2) {
            restoreFromMenuState();
        } else if (pageFlipper.getDisplayedChild() == 3) {
            //restore from info ui
            restoreFromInfoState();
        } else if (pageFlipper.getDisplayedChild() == 4) {
            pageFlipper.setDisplayedChild(0);
        }
    }


    private void restoreFromMenuState() {
        // Index values are flipper children. Only 0, 1, 3 and 4 are restored; any other saved
        // value leaves the current screen unchanged.
        if (savedViewStateFromMenu == 0) {
            pageFlipper.setDisplayedChild(0);
            showSearchButton();
            ((TextView) findViewById(R.id.tvHeader)).setText(lastHomeHeader);
        } else if (savedViewStateFromMenu == 1) {
            pageFlipper.setDisplayedChild(1);
            ((TextView) findViewById(R.id.tvHeader)).setText(lastChapterHeader);
            showBookmarkButton();
        } else if (savedViewStateFromMenu == 3) {
            pageFlipper.setDisplayedChild(3);
        } else if (savedViewStateFromMenu == 4) {
            pageFlipper.setDisplayedChild(4);
            showSearchField();
            showSearchButton();
        }
    }

    private void restoreFromInfoState() {
        // saveHeaderState records 0, 1, 2 or 4. Opening About from About keeps the previously saved
        // value.
        if (savedViewStateFromInfo == 0) {
            pageFlipper.setDisplayedChild(0);
            showSearchButton();
            ((TextView) findViewById(R.id.tvHeader)).setText(lastHomeHeader);
        } else if (savedViewStateFromInfo == 1) {
            pageFlipper.setDisplayedChild(1);
            showBookmarkButton();
            updateBookmarkIcon();
            ((TextView) findViewById(R.id.tvHeader)).setText(lastChapterHeader);
        } else if (savedViewStateFromInfo == 2) {
            pageFlipper.setDisplayedChild(2);
            ((TextView) findViewById(R.id.tvHeader)).setText("Bookmarks");

        } else if (savedViewStateFromInfo == 4) {
            pageFlipper.setDisplayedChild(4);
            showSearchField();
            showSearchButton();
        }
    }

    private void showSearchOnly() {
        findViewById(R.id.ivBookmarks).setVisibility(View.GONE);
        findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
    }

    private void hideContextMenu() {
        findViewById(R.id.llContextMenu).setVisibility(View.GONE);
        contextMenuOpen = false;
    }

    /**
     * Hides the keyboard of the search field
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
    }

    private void hideHeaderButtons() {
        findViewById(R.id.ivSearch).setVisibility(View.GONE);
        findViewById(R.id.ivBookmarks).setVisibility(View.GONE);
    }

    private void hideSearchField() {
        findViewById(R.id.etSearch).setVisibility(View.GONE);
        findViewById(R.id.tvHeader).setVisibility(View.VISIBLE);
        searchPending = false;
        searchOpen = false;
    }

    private void initFields() {
        Log.v("CFBookReader", "init() called");
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        database = new BookDatabase(this);
        chapters = new ArrayList<Chapter>();
        pages = new ArrayList<Page>();
        searchResultPages = new ArrayList<Page>();
        bookmarkPages = new ArrayList<Page>();
        zippedNames = new ArrayList<String>();
        // The same folder DownloadTask creates and writes into; page and About paths are built
        // from it.
        bookDir = new File(getExternalFilesDir(null), ".CFBookReader");
    }

    private void initBookmarksUi() {
        bookmarksListLayout = (LinearLayout) bookmarksView.findViewById(R.id.llBookmarks);
        bookmarksErrorLayout = (LinearLayout) bookmarksView.findViewById(R.id.llBookmarksErrorMsg);
        updateBookmarksUi();
    }

    private void initChapterUi() {
        chapterListLayout = (LinearLayout) homeView.findViewById(R.id.llChapterList);
        homeErrorLayout = (LinearLayout) homeView.findViewById(R.id.llHomeErrorMsg);
        updateChapterUi();
    }

    private void initInfoUi() {
        Log.v("CFBookReader", "initInfoUi() called");
        String updatedAtDevice = ReaderPrefs.getInstance(getApplicationContext()).getLastUpdatedAtDevice();

        // The device update time is stamped once, when none is stored yet, and then kept.
        if (updatedAtDevice.length() == 0) {
            updatedAtDevice = dateFormat.format(new Date());
        }

        ReaderPrefs.getInstance(getApplicationContext()).setLastUpdatedAtDevice(updatedAtDevice);

        ((TextView) infoView.findViewById(R.id.tvLastUpdatedAt)).setText(updatedAtDevice);
        ((TextView) infoView.findViewById(R.id.tvLastUpdatedAt)).setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
        aboutWebView = (WebView) infoView.findViewById(R.id.wvAboutUs);
        String strZipped = ReaderPrefs.getInstance(getApplicationContext()).getZippedDescription();
        // The About page is the unzipped description: bookDir/sha1(zipped_description)/index.html.
        String strPath = bookDir.getAbsoluteFile() + "/" + ReaderPrefs.getInstance(getApplicationContext()).sha1(strZipped) + "/index.html";
        aboutWebView.loadUrl("file://" + strPath);
    }

    private void initPagesUi() {
        pageErrorLayout = (LinearLayout) pageView.findViewById(R.id.llPageErrorMsg);
        pager = (ViewPager) pageView.findViewById(R.id.vfWebPageContainer);
        pageAdapter = new PageAdapter(this, a());
        pager.setAdapter(pageAdapter);
        // Bind the line indicator to the pager
        pageIndicator = (LinePageIndicator) pageView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(new ViewPager.f() {
            @Override
            public void a(int state) {

            }

            @Override
            public void a(int position, float positionOffset,
                          int positionOffsetPixels) {

            }

            @Override
            public void b(int position) {
                Log.v("CFBookReader", " onPageSelected() called");
                // Refreshes the icon and closes the context menu each time this listener callback
                // fires.
                updateBookmarkIcon();
                hideContextMenu();
            }
        });
    }

    private void initSearchUi() {
        searchListLayout = (LinearLayout) searchView.findViewById(R.id.llSerchList);
        searchErrorLayout = (LinearLayout) searchView.findViewById(R.id.llSearchErrorMsg);
    }

    private void initViews() {
        Log.v("CFBookReader", "initUi() called");

        // Child order in the layout must match the indices used everywhere: 0 home, 1 pages, 2
        // bookmarks, 3 about, 4 search.
        pageFlipper = (ViewFlipper) findViewById(R.id.vfPageContainer);

        pageFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        pageFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContextMenu();
            }
        });

        //Get references from all the views
        homeView = pageFlipper.getChildAt(0);
        pageView = pageFlipper.getChildAt(1);
        bookmarksView = pageFlipper.getChildAt(2);
        infoView = pageFlipper.getChildAt(3);
        searchView = pageFlipper.getChildAt(4);

        findViewById(R.id.llHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContextMenu();
            }
        });

        findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();

            }
        });

        findViewById(R.id.ivBookmarks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });

        findViewById(R.id.ivContextMenu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!contextMenuOpen) {
                    showContextMenu();
                } else {
                    hideContextMenu();
                }
            }
        });

        findViewById(R.id.llBookmarksContextMenu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveCurrentState();
                hideContextMenu();

                //Hide the header buttons
                hideHeaderButtons();

                //Set the bookmarks screen heading
                ((TextView) findViewById(R.id.tvHeader)).setText("Bookmarks");

                //Update the user interface
                updateBookmarksUi();

                pageFlipper.setDisplayedChild(2);
            }
        });

        findViewById(R.id.llInfoContextMenu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveHeaderState();
                hideContextMenu();

                //Hide the header buttons
                hideHeaderButtons();

                //Set the about screen heading
                ((TextView) findViewById(R.id.tvHeader)).setText("About");

                pageFlipper.setDisplayedChild(3);
            }
        });

        findViewById(R.id.llLogoutContextMenu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout only blanks the stored user id and password, then closes the activity.
                // Book data and the downloaded flag stay.
                ReaderPrefs.getInstance(getApplicationContext()).setUserid("");
                ReaderPrefs.getInstance(getApplicationContext()).setPassword("");
                finish();
            }
        });

        findViewById(R.id.etSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideContextMenu();
            }
        });

        ((EditText) findViewById(R.id.etSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId,
                                          KeyEvent event) {
                // Only the IME search action is consumed; other editor actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });

        findViewById(R.id.ivSearchBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
    }

    private void toggleBookmark() {
        Log.v("CFBookReader", "saveOrRemovePage() called");
        // Acts on the page at the pager's current index. pageBookmarked must be in sync, which
        // updateBookmarkIcon ensures on every page change.
        int currentFrgPosition = pager.getCurrentItem();
        Log.v("CFBookReader", "saveOrRemovePage() called currentFrgPosition: " + pager.getCurrentItem());
        database.open();
        if (!pageBookmarked) {
            ((ImageView) findViewById(R.id.ivBookmarks)).setImageResource(R.drawable.icon_bookmark_remove);
            Toast.makeText(getApplicationContext(), "Bookmark added", Toast.LENGTH_SHORT).show();
            pageBookmarked = true;
            database.addBookmark(pages.get(currentFrgPosition).getId());
            bookmarkPages = database.getBookmarks();
        } else {
            ((ImageView) findViewById(R.id.ivBookmarks)).setImageResource(R.drawable.icon_bookmark_add);
            Toast.makeText(getApplicationContext(), "Bookmark removed", Toast.LENGTH_SHORT).show();
            database.removeBookmark(pages.get(currentFrgPosition).getId());
            pageBookmarked = false;
        }
        database.release();
    }

    private void performSearch() {
        //if the search field is currently not open then open it, if its open then
        //search and accept the search key word
        if (!searchPending && !searchOpen) {
            // First tap only opens the field. Later taps, or the IME search action, run the query.
            hideContextMenu();
            showSearchField();
            searchPending = true;

        } else {
            hideContextMenu();
            searchKeyword = ((EditText) findViewById(R.id.etSearch)).getText().toString();

            // Keywords shorter than 3 characters are rejected before any database query.
            if (searchKeyword.length() < 3) {
                Toast.makeText(getApplicationContext(), "Please enter minimum 3 characters", Toast.LENGTH_SHORT).show();
            } else {
                updateSearchUi(searchKeyword);
                pageFlipper.setDisplayedChild(4);

                //Hide the keyboard
                hideKeyboard();
            }
        }
    }

    private void updateBookmarkIcon() {
        Log.v("CFBookReader", " setAddorRemoveBookmarkIcon() called");

        // Reads the bookmark state of the page at the pager's current index. Both the icon and
        // pageBookmarked follow it.
        int currentFrgPosition = pager.getCurrentItem();
        Log.v("CFBookReader", " currentFrgPosition: " + currentFrgPosition);
        database.open();
        boolean isPageBookMarked = database.isBookmarked(pages.get(currentFrgPosition).getId());
        database.release();
        Log.v("CFBookReader", "isPageBookMarked: " + isPageBookMarked);

        //If page is bookmarked
        if (isPageBookMarked) {

            //Allow user to remove bookmark now
            ((ImageView) findViewById(R.id.ivBookmarks)).setImageResource(R.drawable.icon_bookmark_remove);
            pageBookmarked = true;
        } else {

            //Allow user to add bookmark now
            ((ImageView) findViewById(R.id.ivBookmarks)).setImageResource(R.drawable.icon_bookmark_add);
            pageBookmarked = false;
        }
    }

    private void saveCurrentState() {
        // Counterpart of saveHeaderState for the bookmarks screen. It writes
        // savedViewStateFromMenu, which restoreFromMenuState reads.
        hideHeaderButtons();
        if (searchOpen) {
            hideSearchField();
        }
        if (pageFlipper.getDisplayedChild() == 0) {
            savedViewStateFromMenu = 0;
            lastHomeHeader = ((TextView) findViewById(R.id.tvHeader)).getText().toString();
        } else if (pageFlipper.getDisplayedChild() == 1) {
            savedViewStateFromMenu = 1;
            lastChapterHeader = ((TextView) findViewById(R.id.tvHeader)).getText().toString();
        } else if (pageFlipper.getDisplayedChild() == 4) {
            savedViewStateFromMenu = 4;
        }
    }

    /**
     * Unlike navigateToPage, this sets currentKeyId to the chapter itself. It also clears both
     * origin flags, so back goes to the parent chapter list.
     */
    public void skipToPage(String contentId, String chapterId) {
        Log.v("CFBookReader", "skipToPage() called");

        //Hide the search ui
        hideSearchField();

        //Open the database connection
        database.open();

        //Set the current key id
        currentKeyId = chapterId;

        //Update the heading
        updateHeading();

        //Show the bookmark button in header
        showBookmarkButton();

        //Get the pages
        pages = database.getPages(chapterId);

        //Release the database
        database.release();

        if (pages.size() > 0) {
            pageErrorLayout.setVisibility(View.GONE);
        } else {
            pageErrorLayout.setVisibility(View.VISIBLE);
        }
        int position = 0;

        //Find the content and save its position
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getId().equals(contentId)) {
                position = i;
            }
        }

        //Initialise and update the page container in adapter
        pageAdapter = new PageAdapter(this, a());
        pager.setAdapter(pageAdapter);

        updatePageUi();

        //Set this position as current item in container
        pager.setCurrentItem(position);

        pageIndicator.setCurrentItem(position);

        //Set the correct view
        pageFlipper.setDisplayedChild(1);

        //Set these states false since we are not opening from these views(search & bookmarks)
        openedFromBookmarks = false;
        // Both flags cleared: back from here follows the chapter path, not the search or bookmarks
        // screen.
        openedFromSearch = false;

        //NOW SET THE CORRECT ICON FOR BOOKMARK STATE
        updateBookmarkIcon();
    }

    /*
     * This method unzips the files downloaded to users phone
     * then saved. It updates the databases with the index.txt
     * path for each content block.
     */
    public void unzipFile(String zippedContent, String zipFile, String tmpdirectory) {
        // Runs on an UnzipThread, once per downloaded zip. Each call extracts into its own
        // sha1-named folder, which pages and the About view later read as <folder>/index.html.
        Log.v("CFBookReader", "unZipIt() called");
        ZipInputStream zipInStream = null;
        byte[] readByteArr = new byte[1024];

        try {

            //Check if the directory exists
            File unzipDestinationDirectory = new File(tmpdirectory);
            // mkdir creates only the last path level. The parent book directory is created
            // earlier, in DownloadTask, before this runs.
            if (!unzipDestinationDirectory.exists()) {
                unzipDestinationDirectory.mkdir();
            }

            //Entries are only written below the destination directory
            String destinationPath = unzipDestinationDirectory.getCanonicalPath() + File.separator;

            //Create the stream for the zipped file
            zipInStream = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry = null;

            //Loop through the zip file and read entry after entry
            while ((zipEntry = zipInStream.getNextEntry()) != null) {
                String strEntry = zipEntry.getName();

                int size;
                File writeFileEntry = new File(tmpdirectory + File.separator + strEntry);
                // Compares canonical paths so that an entry name containing ".." or an
                // absolute-looking path cannot resolve outside the destination directory. Such
                // entries are logged and skipped, not written.
                if (!writeFileEntry.getCanonicalPath().startsWith(destinationPath)) {
                    Log.v("CFBookReader", "unZipIt() skipped entry outside destination: " + strEntry);
                    continue;
                }
                // A folder entry is made as a folder, for the entries inside it.
                if (zipEntry.isDirectory()) {
                    writeFileEntry.mkdirs();
                    continue;
                }
                // Entries may sit in subfolders, and an entry can come before any entry for its
                // folder, so the parent chain is created before every write.
                new File(writeFileEntry.getParent()).mkdirs();//<--- Created to hold the files(parent)

                FileOutputStream fileOutputStream = new FileOutputStream(writeFileEntry);

                //Store file to phone memory
                try {
                    while ((size = zipInStream.read(readByteArr)) > 0) {
                        fileOutputStream.write(readByteArr, 0, size);
                    }
                } finally {
                    fileOutputStream.close();
                }
            }
            zipInStream.closeEntry();
            zipInStream.close();

            /*
             * Add data to the database so after migrating to database
             * we can use index.html since its relative to extracted zip.
             * ..index.txt is the absolute path.
             */
            if (!dataDownloaded) {
                // The index path is recorded only during a first or refreshed download, while the
                // downloaded flag is still false.
                database.open();
                database.setIndexPath(zippedContent, tmpdirectory + "/" + "index.txt");
            }

        } catch (Exception ex) {
            Log.v("CFBookReader", "unZipIt() Error:" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            //Release the database
            if (!dataDownloaded) {
                // Mirrors the condition around database.open() above, so open and release always
                // pair up even when extraction throws.
                database.release();
            }
        }
    }

    /*
     * This function checks that the internet connection is present
     * or not. If returns true then automatic updates found are downloaded
     */
    public boolean isInternetAvailable() {
        Log.v("CFBookReader", "isInternetAvailable() called");
        // Returns true only when there is an active network and it is both available and
        // connected.
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        //If no active network is found
        if (conMgr.getActiveNetworkInfo() == null) {
            return false;

            //If active network found
        } else {
            //If network is present but internet is not available then also return false
            if (!(conMgr != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())) {
                Log.v("CFBookReader", "Internet connection not present");
                return false;
            }
        }
        return true;
    }

    public void showProgressDialog() {

        //Return if dialog is currently showing
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        // A full-screen, non-cancelable dialog. It is dismissed only in
        // DownloadTask.onPostExecute. A second call while it is showing does nothing.
        progressDialog = new Dialog(this, android.R.style.Theme);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.process_dialog);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        initFields();
        initViews();

        // The book JSON arrives as an intent extra; an empty one (an offline start with a stored
        // book) shows the stored book. On a missing extra or a parse failure the stored book is
        // shown as it is.
        String data = getIntent().getStringExtra(AppConfig.resultJsonKey);
        try {
            if (data.length() == 0) initAllUi();
            else getBookDetails(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            initAllUi();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; leaving the activity happens only through finish() at the
        // root.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private ArrayList<Thread> unzipThreads = new ArrayList<Thread>();

    private class UnzipThread extends Thread {

        private String zippedContent;
        private String zipFile;
        private String tmpDir;

        public UnzipThread(String zippedContent, String zipFile, String tmpDir) {
            this.zippedContent = zippedContent;
            this.zipFile = zipFile;
            this.tmpDir = tmpDir;
            unzipThreads.add(this);
        }

        @Override
        public void run() {
            unzipFile(zippedContent, zipFile, tmpDir);
        }
    }

    /*
     * AsyncTask - This network worker thread is
     * used to download the files from the server
     */

    private class DownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Null when every zip is downloaded, else the last failure.
            String failure = null;
            try {
                // Each name is fetched from AppConfig.baseUrl + name and stored as
                // bookDir/sha1(name).zip. An existing zip is not downloaded again but is still
                // unzipped. A zip that fails to download is not kept, and the others are still
                // fetched.
                for (int i = 0; i < zippedNames.size(); i++) {
                    String strsavedfile = zippedNames.get(i);
                    String strUrl = AppConfig.baseUrl + strsavedfile;
                    File bookDirectory = new File(getExternalFilesDir(null), ".CFBookReader");
                    if (!bookDirectory.exists()) {
                        bookDirectory.mkdirs();
                    }
                    File destFile = new File(bookDirectory, ReaderPrefs.getInstance(getApplicationContext()).sha1(zippedNames.get(i)) + ".zip");
                    if (!destFile.exists()) {
                        Log.v("CFBookReader", "file does not exist");
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            URL url = new URL(strUrl);
                            URLConnection conn = url.openConnection();
                            conn.connect();
                            conn.getContentLength();
                            // download the file
                            input = new BufferedInputStream(url.openStream());
                            output = new FileOutputStream(destFile);
                            byte data[] = new byte[3072];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            output.flush();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            failure = String.valueOf(ex);
                            destFile.delete();
                            continue;
                        } finally {
                            if (output != null) output.close();
                            if (input != null) input.close();
                        }

                        // Extraction goes to the folder bookDir/sha1(name), the same path that
                        // updatePageUi and initInfoUi build.
                        new UnzipThread(zippedNames.get(i), destFile.getAbsoluteFile().toString(), bookDirectory.getAbsoluteFile() + "/" + ReaderPrefs.getInstance(getApplicationContext()).sha1(zippedNames.get(i))).start();

                    } else {
                        Log.v("CFBookReader", "file exists");
                        new UnzipThread(zippedNames.get(i), destFile.getAbsoluteFile().toString(), bookDirectory.getAbsoluteFile() + "/" + ReaderPrefs.getInstance(getApplicationContext()).sha1(zippedNames.get(i))).start();
                    }
                }
                // Every zip is unzipped and indexed before the flag is set in onPostExecute.
                for (Thread unzipThread : unzipThreads) {
                    unzipThread.join();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                failure = String.valueOf(ex);
            }
            return failure;
        }

        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The only place the downloaded flag becomes true, once every zip is downloaded. Until
            // then, every start repeats the import.
            if (result == null) {
                dataDownloaded = true;
                ReaderPrefs.getInstance(getApplicationContext()).setDataDownloaded(dataDownloaded);
            }

            initAllUi();
            showMessageDialog("Book Updated", "The book has been updated.");
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }
    }

    /**
     * The cast to T is erased at runtime, and at the call site T is inferred as RuntimeException.
     * So a checked exception such as JSONException passes through unchanged without the caller
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /*
     * The page adapter holds the page fragments shown in the pager
     */
    class PageAdapter extends j {

        /**
         * Holds the pager's fragments in insertion order. a() returns their count and a(int)
         * returns the one at that index.
         */
        private ArrayList<d> items = new ArrayList<d>();

        @Override
        public int a() {
            return items.size();
        }

        public PageAdapter(Context context, f fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public d a(int position) {
            return this.items.get(position);
        }

        public void addItem(d fragment) {
            this.items.add(fragment);
        }

        public void clearItems() {
            items.clear();
        }

    }

}
