/*
 * Tests the issue list of one paper, IssueOverview, together with its download, page grid, PDF
 * viewing and deletion, against a fresh server with a registered PDF viewer. In the adapter, group
 * 0 holds the issues on the server and group 1 the downloaded ones. Downloads are confirmed with
 * yes() and awaited through their progress dialog, and the stored Book and Page rows are read back
 * through short-lived ContentRepository handles. Failure cases add an issue to the stored list
 * whose zip or thumbnail the server cannot supply.
 */
package com.branetra.epaper.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.branetra.epaper.EpaperProcess;
import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.epaper.services.AvailableBooksUpdater;
import com.branetra.epaper.services.BookService;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.news.AppProcess;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IssueOverviewTest {

    /**
     * Set in setUp for each test, together with the rack grid that open() taps.
     */
    private Application app;
    private GridView rackGrid;

    @Before
    public void setUp() throws Exception {
        app = EpaperProcess.fresh();
        // a PDF viewer on the device
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        // Registers an activity that handles ACTION_VIEW for application/pdf, so that the app's
        // intents to view a PDF resolve to an activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        rackGrid = (GridView) rack.findViewById(R.id.gridView1);
        // Every test starts with the rack showing both papers.
        assertTrue(AppProcess.runUntil(() -> rackGrid.getAdapter().getCount() == 2, 30000));
    }

    /** Taps the paper on the rack. */
    private IssueOverview open(int position) {
        // Clicking with a null view is enough to start IssueOverview, and the activity is then
        // built from the intent it started.
        rackGrid.performItemClick(null, position, position);
        return Robolectric.buildActivity(IssueOverview.class, nextStarted()).setup().get();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Book> books(String name) {
        // Each helper opens its own repository and closes it in finally, so every read leaves no
        // handle open, even when it throws.
        ContentRepository repo = new ContentRepository(app);
        try {
            return repo.getBooksByName(name);
        } finally {
            repo.close();
        }
    }

    private List<Page> pages(long bookId) {
        ContentRepository repo = new ContentRepository(app);
        try {
            return repo.getOrderedPagesForBook(bookId);
        } finally {
            repo.close();
        }
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void issuesOnTheServerAndOlderThumbnails() throws Exception {
        IssueOverview overview = open(0);
        ExpandableListView list = overview.getExpandableListView();
        // Three issues on the server and none downloaded before any download.
        assertEquals(3, overview.mAdapter.getChildrenCount(0));
        assertEquals(0, overview.mAdapter.getChildrenCount(1));
        // The second, older issue starts without a thumbnail, and expanding the group is what
        // fetches it.
        assertNull(books("Hauptausgabe").get(1).getLocalThumbnailFileName());

        list.expandGroup(0);
        assertTrue(AppProcess.runUntil(() -> {
            for (Book book : books("Hauptausgabe")) {
                if (book.getLocalThumbnailFileName() == null) {
                    return false;
                }
            }
            return true;
        }, 30000));
        for (Book book : books("Hauptausgabe")) {
            assertTrue(new File(book.getLocalThumbnailFileName()).length() > 0);
        }
    }

    /** Taps an issue of the list, says yes to its download and waits while it runs. */
    private ProgressDialog download(IssueOverview overview, int group, int child) throws Exception {
        // Calls the click handler directly with a null view, and yes() confirms the download
        // prompt.
        overview.onChildClick(overview.getExpandableListView(), null, group, child, 0);
        yes();
        // After the confirmation, the newest dialog is the download's progress dialog.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppProcess.runUntil(() -> !progress.isShowing(), 30000));
        return progress;
    }

    @Test
    public void downloadShowsProgressThenThePageGridThenThePdf() throws Exception {
        IssueOverview overview = open(0);
        Book latest = books("Hauptausgabe").get(0);
        // A progress value above 0 shows that the download reported its progress.
        assertTrue(download(overview, 0, 0).getProgress() > 0);
        Intent grid = nextStarted();
        assertEquals(IssueDetails.class.getName(), grid.getComponent().getClassName());
        // The downloaded issue moves into group 1.
        assertEquals(1, overview.mAdapter.getChildrenCount(1));
        Book book = overview.mAdapter.getChild(1, 0);
        assertEquals(latest.get_id(), book.get_id());
        assertEquals(Book.STATE_IS_DOWNLOADED, book.getState());
        for (Page page : pages(book.get_id())) {
            assertEquals(Page.STATE_IS_DOWNLOADED, page.getState());
            assertTrue(new File(page.getLocalThumbnailFileName()).length() > 0);
            // Each page's PDF lies in the pdfs folder of the book's local directory.
            assertTrue(new File(book.getLocalDirectory(), "pdfs/" + page.getLocalPdfFileName()).length() > 0);
        }

        IssueDetails details = Robolectric.buildActivity(IssueDetails.class, grid).setup().get();
        // The page grid is the first child of the content view.
        GridView gridView = (GridView) ((android.view.ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, gridView.getAdapter().getCount());
        // Position 1 shows "Seite 2", so the grid positions run from page 1 at position 0.
        assertEquals("Seite 2", ((TextView) gridView.getAdapter().getView(1, null, gridView).findViewById(R.id.description)).getText().toString());
        // Tapping position 1 must view seite_2.pdf from the book's pdfs folder.
        gridView.performItemClick(null, 1, 1);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(new File(book.getLocalDirectory(), "pdfs/seite_2.pdf").getPath(), view.getData().getPath());
    }

    @Test
    public void completeIssueGoesStraightToThePdfViewer() throws Exception {
        // The second paper's issue is a single PDF, so it goes to the viewer without a page grid.
        IssueOverview overview = open(1);
        download(overview, 0, 0);
        Book book = overview.mAdapter.getChild(1, 0);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(book.getLocalDirectory(), "pdfs/ausgabe_20240511.pdf").getPath(), view.getData().getPath());
        assertTrue(new File(view.getData().getPath()).length() > 0);

        // a downloaded issue opens again without a download
        overview.onChildClick(overview.getExpandableListView(), null, 1, 0, 0);
        // The same file is viewed again.
        assertEquals(view.getData(), nextStarted().getData());
    }

    /**
     * Builds a menu item whose menu info carries the packed position of the child, as a long press
     * on the expandable list would supply it.
     */
    private static MenuItem contextItem(int id, int group, int child) {
        final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(group, child), 0);
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void deletedIssuesReturnToTheServer() throws Exception {
        IssueOverview overview = open(0);
        download(overview, 0, 0);
        // After the first download the server list shifts up, so child 0 is now the next issue: 3
        // on the server becomes 2 and then 1, and 2 are downloaded.
        download(overview, 0, 0);
        assertEquals(2, overview.mAdapter.getChildrenCount(1));

        // issues only on the server cannot be deleted
        overview.onContextItemSelected(contextItem(Menu.FIRST + 1, 0, 0));
        // Item Menu.FIRST + 1 is the delete action, as the toasts show, and for an issue only on
        // the server it answers with a toast.
        assertEquals(app.getString(R.string.cannot_delete_books_on_server), ShadowToast.getTextOfLatestToast());

        Book deleted = overview.mAdapter.getChild(1, 0);
        overview.onContextItemSelected(contextItem(Menu.FIRST + 1, 1, 0));
        yes();
        assertTrue(AppProcess.runUntil(() -> overview.mAdapter.getChildrenCount(1) == 1, 30000));
        assertEquals(app.getString(R.string.successfully_deleted_book), ShadowToast.getTextOfLatestToast());
        // The deleted issue goes back to the server group, so it has 2 issues again.
        assertEquals(2, overview.mAdapter.getChildrenCount(0));
        // The deleted issue's PDFs are removed from disk.
        assertFalse(new File(deleted.getLocalDirectory(), "pdfs").exists());

        // Item 0 deletes all issues, as the toast checked after it confirms.
        overview.onOptionsItemSelected(new RoboMenuItem(0));
        yes();
        // Both downloaded issues are back on the server, which makes 3 again.
        assertTrue(AppProcess.runUntil(() -> overview.mAdapter.getChildrenCount(0) == 3, 30000));
        assertEquals(app.getString(R.string.successfully_deleted_all_issues), ShadowToast.getTextOfLatestToast());
        for (Book book : books("Hauptausgabe")) {
            assertEquals(Book.STATE_IS_AVAILABLE_ON_SERVER, book.getState());
        }

        // a book the store no longer holds
        app.startService(new Intent(app, BookService.class)
                .putExtra(app.getString(R.string.broadcast_prefix) + "INTENT_EXTRAS_ACTION_NAME",
                        app.getString(R.string.broadcast_prefix) + "INTENT_EXTRAS_ACTION_DELETE_BOOK")
                .putExtra(app.getString(R.string.broadcast_prefix) + "INTENT_EXTRAS_BOOK_ID", 99L));
        assertTrue(AppProcess.runUntil(() -> app.getString(R.string.failed_to_delete_book).equals(ShadowToast.getTextOfLatestToast()), 30000));
    }

    /** Puts an issue whose zip the server does not have into the stored list, its page image at the given URL. */
    private Book listIssueTheServerLacks(String pageImageUrl) {
        // An issue of the first paper whose zip URL the server does not serve, with one page whose
        // image URL the caller chooses.
        Book book = new Book("Hauptausgabe", "1", new Date(), new Date(), "http://epaper.example/epaper/zip/hauptausgabe/20990101.zip",
                "20990101.zip", new Date(), new Date(), null, null, Book.STATE_IS_AVAILABLE_ON_SERVER);
        book.setProductId("");
        book.setOrder(1);
        book.setPages(new ArrayList<Page>(Arrays.asList(new Page(0, 0, "seite_1.pdf", null, pageImageUrl,
                Page.STATE_IS_AVAILABLE_ON_SERVER))));
        ContentRepository repo = new ContentRepository(app);
        // Stored as available on the server, so the overview lists it.
        repo.addAvailableBooks(new ArrayList<Book>(Arrays.asList(book)));
        repo.close();
        return book;
    }

    @Test
    public void failedDownloadKeepsTheIssueOnTheServer() throws Exception {
        // an issue in the list whose zip the server does not have
        Book missing = listIssueTheServerLacks("http://epaper.example/epaper/issues/hauptausgabe/20240515/seite_1.png");

        IssueOverview overview = open(0);
        // The added issue is listed first among the server issues, so it is the one the download
        // below taps.
        assertEquals(missing.get_id(), overview.mAdapter.getChild(0, 0).get_id());
        download(overview, 0, 0);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.download_error_dialog_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // A failed download leaves the issue on the server, with nothing downloaded and no viewer
        // started.
        assertEquals(Book.STATE_IS_AVAILABLE_ON_SERVER, books("Hauptausgabe").get(0).getState());
        assertEquals(0, overview.mAdapter.getChildrenCount(1));
        assertNull(nextStarted());
    }

    @Test
    public void failedOlderThumbnailsDoNotHoldUpTheRackRefresh() throws Exception {
        // an older issue whose thumbnail host refuses the connection
        listIssueTheServerLacks("http://epaper.example:9/seite_1.png");

        // Expanding the group starts fetching the older thumbnails, and the added issue's
        // thumbnail fetch fails.
        open(0).getExpandableListView().expandGroup(0);
        final String failed = app.getString(R.string.broadcast_prefix) + "ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS";
        // Searches a copy of the broadcasts sent so far for the failure action.
        AppProcess.until(() -> new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(sent -> failed.equals(sent.getAction())));
        // The running flag must be cleared after the failure; the cancel test shows that the
        // update holds while this flag is set.
        assertFalse(((CustomApplication) app).downloadOldThumbsIsRunning.get());

        final SharedPreferences sync = app.getSharedPreferences("sync", 0);
        final long synced = sync.getLong("lastSuccessfulAvailableBooksUpdate", -1);
        // A list update started after the failure must still complete and move the sync time
        // forward.
        app.startService(new Intent(app, AvailableBooksUpdater.class)
                .putExtra(AvailableBooksUpdater.EXTRA_ACTION, AvailableBooksUpdater.ACTION_UPDATE_AVAILABLE_BOOKS));
        AppProcess.until(() -> sync.getLong("lastSuccessfulAvailableBooksUpdate", -1) > synced);
    }
}
