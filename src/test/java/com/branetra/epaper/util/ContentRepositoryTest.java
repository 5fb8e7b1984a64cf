/*
 * Checks that ContentRepository merges each new server list of issues of one title into what it
 * stores without losing an issue the reader has downloaded. The test stores a two-issue list and
 * unpacks a zip of two page PDFs into the second issue. It then stores two more lists, one that
 * repeats that issue and one that leaves it out. The final store must hold exactly two issues: the
 * downloaded one, with its id, state, pages and files, and the newest listed issue, still on the
 * server. The private list helper builds the Book and Page objects that each store call takes.
 */
package com.branetra.epaper.util;

import android.content.Context;
import android.os.Environment;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentRepositoryTest {

    /** A new list replaces issues only on the server; a downloaded issue stays with its pages and files. */
    @Test
    public void mergeKeepsDownloadedIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields between tests in one JVM, so these two statics of
        // ContentRepository are set back to null and 0 before the repository is built here.
        ReflectionHelpers.setStaticField(ContentRepository.class, "sHelper", null);
        ReflectionHelpers.setStaticField(ContentRepository.class, "sOpenCount", 0);
        ContentRepository repository = new ContentRepository(context);
        try {
            repository.addAvailableBooks(list("20240102", "20240101"));
            List<Book> issues = repository.getBooksByName("Stadtausgabe");
            assertEquals(2, issues.size());
            // Index 1 of the stored list is the issue downloaded below, and the final asserts
            // expect the kept issue at the same index.
            Book older = issues.get(1);

            // The zip goes into the cache folder under the app's external directory. It holds
            // p1.pdf and p2.pdf, the same names that list gives the two pages, each just the four
            // bytes %PDF.
            File cache = new File(new File(Environment.getExternalStorageDirectory(),
                    context.getString(R.string.external_app_dir)), "cache");
            cache.mkdirs();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cache, "issue.zip")));
            for (String name : new String[] { "p1.pdf", "p2.pdf" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[] { '%', 'P', 'D', 'F' });
                zip.closeEntry();
            }
            zip.close();
            repository.addBookPDFContent(older, "issue.zip");

            // The second list repeats 20240101 next to a new issue, and the third names only
            // 20240104. So 20240102 and 20240103 must drop out, while the downloaded issue stays
            // even when a list omits it.
            repository.addAvailableBooks(list("20240103", "20240101"));
            repository.addAvailableBooks(list("20240104"));

            issues = repository.getBooksByName("Stadtausgabe");
            assertEquals(2, issues.size());
            Book kept = issues.get(1);
            assertEquals(older.get_id(), kept.get_id());
            assertEquals(Book.STATE_IS_DOWNLOADED, kept.getState());
            assertEquals(2, repository.getOrderedPagesForBook(kept).size());
            assertTrue(new File(kept.getLocalDirectory(), "pdfs/p2.pdf").isFile());
            assertEquals(Book.STATE_IS_AVAILABLE_ON_SERVER, issues.get(0).getState());
            assertEquals(1, repository.getBooksForRack(System.currentTimeMillis()).size());
        } finally {
            repository.close();
        }
    }

    /** The server's list of issues as BookUtils parses it: in list order, two pages each. */
    private static List<Book> list(String... pubDates) throws Exception {
        List<Book> books = new ArrayList<Book>();
        Date now = new Date();
        for (String pubDate : pubDates) {
            Book book = new Book("Stadtausgabe", "1", new SimpleDateFormat("yyyyMMdd").parse(pubDate), now, "/oz",
                    pubDate + ".zip", now, now, null, null, Book.STATE_IS_AVAILABLE_ON_SERVER);
            book.setProductId("oz");
            book.setOrder(1);
            List<Page> pages = new ArrayList<Page>();
            for (int i = 0; i < 2; i++) {
                // Page numbers 0 and 1 get the files p1.pdf and p2.pdf, matching the zip entries
                // the test builds, and the thumbnails t0.jpg and t1.jpg.
                pages.add(new Page(0, i, "p" + (i + 1) + ".pdf", null, "t" + i + ".jpg", Page.STATE_IS_AVAILABLE_ON_SERVER));
            }
            book.setPages(pages);
            books.add(book);
        }
        return books;
    }
}
