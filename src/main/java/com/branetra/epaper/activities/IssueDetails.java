/*
 * Shows the pages of one book, picked by a numeric id from the launching intent, either as a grid
 * of thumbnails or by handing the book straight to an external viewer. onCreate resolves the id,
 * loads the ordered pages and the book from ContentRepository, then picks the path by whether the
 * book has a complete PDF zip. In the grid, a nested adapter labels each cell by position and gets
 * its thumbnail from a map held by the application object, shared under a lock and filled by
 * decoding on a miss. Tapping a cell passes that page and the loaded book to ViewerUtils.
 */
package com.branetra.epaper.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.epaper.util.MiscUtils;
import com.branetra.epaper.util.ViewerUtils;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.List;

public class IssueDetails extends Activity {

    /**
     * Only a suffix: the full key is the broadcast_prefix string resource followed by this value,
     * and the same key is used for the intent extra and for the saved instance state.
     */
    private static final String INTENT_EXTRAS_KEY_BOOK_ID = "BookId";
    public static final String TAG = "IssueDetails";

    /**
     * Stays -1 only until onCreate reads an id from the saved state or the intent.
     */
    private long bookId = -1;
    private Book mBook = null;

    /**
     * Static entry point that puts the id under the prefixed key, so callers need not know the
     * key's spelling.
     */
    public static void show(Context context, long bookId) {
        Intent intent = new Intent(context, IssueDetails.class);
        intent.putExtra(context.getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_BOOK_ID, bookId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first and the intent's extras afterwards, so an id in the intent
        // overwrites a restored one; Bundle.getLong yields 0 if the key is absent from a bundle
        // that exists.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getLong(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_BOOK_ID);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookId = bundle.getLong(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_BOOK_ID);
        }

        // The repository is opened just for these two lookups and closed before any UI is built;
        // the page list and book object are kept after the close.
        ContentRepository repo = new ContentRepository(this);
        List<Page> pages = repo.getOrderedPagesForBook(bookId);
        mBook = repo.findBookById(bookId);
        repo.close();

        String completePDFZip = mBook.getCompletePDFZip();
        if (completePDFZip == null || TextUtils.isEmpty(completePDFZip)) {
            GridView gridView = createGridOfThumbs(pages);
            setContentView(gridView);
        } else {
            // Complete book content package is opened in the external viewer.
            Page page = pages.get(0);
            // The first page in repository order is passed along with the book.
            ViewerUtils.showPageInExternalViewer(this, mBook, page);
        }

    }

    /**
     * A column width of 250 pixels with AUTO_FIT lets the column count follow the screen: on a
     * 1080-pixel-wide grid, 1080 / 250 = 4.32 gives 4 columns, and STRETCH_COLUMN_WIDTH widens
     * them to share the leftover space.
     */
    private GridView createGridOfThumbs(List<Page> pages) {
        GridView gridView = new GridView(this);
        gridView.setAdapter(new PageListAdapter(this, pages));
        gridView.setColumnWidth(250);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly to indexes in the page list, because the adapter's
                // getItem returns pages.get(position).
                Page page = (Page) parent.getAdapter().getItem(position);
                ViewerUtils.showPageInExternalViewer(IssueDetails.this, mBook, page);
            }
        });
        return gridView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written under the same prefixed key that onCreate reads back from savedInstanceState.
        savedInstanceState.putLong(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_BOOK_ID, bookId);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void showPageInExternalViewer(Page page) {
        if (MiscUtils.canDisplayPdf(this)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            String pageFileUrl = mBook.getLocalDirectory() + File.separator + "pdfs" + File.separator
                    + page.getLocalPdfFileName();
            Log.d(TAG, "Launch external PDF viewer with = " + pageFileUrl);
            intent.setDataAndType(Uri.parse("file://" + pageFileUrl), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.pdf_reader_required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it keeps no reference to the activity beyond the context passed in, which it uses
     * to inflate rows and reach the application object.
     */
    private static class PageListAdapter extends BaseAdapter {

        /**
         * Caches the two child views of a row so recycled rows skip findViewById.
         */
        protected static class ViewHolder {

            ImageView thumbnail;
            TextView description;
        }

        Context context;
        List<Page> pages;

        public PageListAdapter(Context context, List<Page> pages) {
            this.context = context;
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object getItem(int index) {
            return pages.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The id is just the position; pages have no other id here.
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater layoutInflator = LayoutInflater.from(context);
                // Fresh-view branch: the label is one-based, so index 0 shows "Seite 1" and index
                // 9 shows "Seite 10".
                view = (LinearLayout) layoutInflator.inflate(R.layout.pagelist_item, null);

                // keine Beschreibung vorhanden, erstmal Seite... Nr X anzeigen
                String description = "Seite " + Integer.toString(index + 1);

                TextView tv = (TextView) view.findViewById(R.id.description);
                tv.setText(description);

                ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
                // A failure is only logged; the image view then keeps whatever image the layout
                // gives it.
                try {
                    Bitmap bm =  getBitmapFromCurrentThumbsMap(index);
                    iv.setImageBitmap(bm);
                } catch (Exception e) {
                    Log.w(TAG, "Thumbnail could not be loaded", e);
                }
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumbnail = iv;
                viewHolder.description = tv;

                view.setTag(viewHolder);
            } else {
                // Recycled branch: the row last showed some other position, so both the image and
                // the label are rewritten through the holder stored in the tag.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                try {
                    Bitmap bm =  getBitmapFromCurrentThumbsMap(index);
                    viewHolder.thumbnail.setImageBitmap(bm);
                    viewHolder.description.setText("Seite " + Integer.toString(index + 1));
                } catch (Exception e) {
                    Log.w(TAG, "Thumbnail could not be loaded", e);
                }
            }
            return view;
        }

        /**
         * Cache lookup keyed by the page's thumbnail file name in the application-wide map. The
         * check and the insert happen under one lock on that map, so two callers cannot both miss
         * and decode the same file, and entries outlive this activity for reuse by later screens.
         */
        private Bitmap getBitmapFromCurrentThumbsMap(int index) {
            Page page = (Page) getItem(index);
            String thumbnailFileName = page.getLocalThumbnailFileName();
            CustomApplication app = ((CustomApplication) context.getApplicationContext());
            synchronized (app.currentThumbnailsMap) {
                Bitmap bm;
                if (app.currentThumbnailsMap.containsKey(thumbnailFileName)) {
                    bm = app.currentThumbnailsMap.get(thumbnailFileName);
                } else {
                    bm = createThumbnail(page);
                    app.currentThumbnailsMap.put(thumbnailFileName, bm);
                }
                return bm;
            }
        }

        /**
         * Decodes the thumbnail file via MiscUtils.decodeFile with the argument 200; on any
         * exception it falls back to the bundled default_epaper_layout bitmap. Both catch branches
         * return that same image and differ only in what they log, so a missing file name and an
         * undecodable file end alike.
         */
        private Bitmap createThumbnail(Page page) {
            Bitmap bm;
            try {
                bm = MiscUtils.decodeFile(new File(page.getLocalThumbnailFileName()), 200);
            } catch (Exception e) {
                if (page.getLocalThumbnailFileName() != null) {
                    Log.e(TAG, "Could not decode thumbnail " + page.getLocalThumbnailFileName(), e);
                    BitmapDrawable t = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_epaper_layout);
                    bm = t.getBitmap();
                } else {
                    Log.e(TAG, "WTF. No local thumbnail found, let's use a standard image", e);
                    BitmapDrawable t = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_epaper_layout);
                    bm = t.getBitmap();
                }
            }
            return bm;
        }
    }
}
