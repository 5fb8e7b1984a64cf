/*
 * Opens the panorama ressort at article 2001 before each test and checks its galleries. The inline
 * image pager leads with the article's image followed by the gallery's images, and a tap on one
 * starts FullscreenGalleryActivity at that image. The article page's bridge can also open a
 * gallery by node id, and an unknown id ends in an error dialog. The helpers look through the
 * pager's children, which are only the pages it has created so far, and match them by their text
 * rather than by index.
 */
package com.branetra.news.modules.gallery;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.modules.article.ArticleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery inline in an article and the fullscreen gallery, also opened by the node id the
 * article's page names, and the alert of a gallery that cannot be fetched.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalleryTest {

    /**
     * The 2001 article fragment, set anew in setUp before each test.
     */
    private ArticleFragment mPage;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        mPage = Screens.waitForPage(Screens.openRessort("ressort_panorama_1.json"), "2001");
    }

    @Test
    public void inlineGalleryOpensTheFullscreenGalleryAtItsImage() throws Exception {
        // the leading image first, then the gallery's three images
        ViewPager inline = (ViewPager) mPage.getView().findViewById(R.id.viewpagerImages);
        // Waits for more than one child, so the page with the caption tapped below has been
        // created and not only the first one.
        assertTrue(AppProcess.runUntil(() -> inline.getAdapter() != null && inline.getChildCount() > 1, 30000));
        // Four pages: the leading image plus the gallery's three.
        assertEquals(4, inline.getAdapter().getCount());
        pageWith(inline, R.id.imageCaption, "Die Bühne am Kai").performClick();

        ViewPager images = fullscreen();
        // The tapped caption sits on inline page 1, and the fullscreen pager opens at that same
        // index; its position label counts from one, so it reads "2", and its count label reads
        // "4".
        assertEquals(1, images.getCurrentItem());
        View shown = pageWith(images, R.id.imagePosition, "2");
        assertEquals("Die Bühne am Kai", text(shown, R.id.caption));
        assertEquals("4", text(shown, R.id.imageCount));
        assertEquals("Quelle: Foto: Redaktion", text(shown, R.id.copyright));
    }

    @Test
    public void galleryNamedByTheArticlePageOpensByItsNodeIdOrAlerts() throws Exception {
        Screens.bridge(mPage).openGalleryWithNodeId("3002");
        // The gallery is fetched before any activity starts, so the test polls for a started
        // activity instead of checking once.
        assertTrue(AppProcess.runUntil(() -> shadowOf(mPage.getActivity()).peekNextStartedActivity() != null, 30000));
        ViewPager images = fullscreen();
        assertEquals(2, images.getAdapter().getCount());
        assertEquals("Stände am Morgen", text(pageWith(images, R.id.imagePosition, "1"), R.id.caption));

        // a gallery the content store does not hold
        Screens.bridge(mPage).openGalleryWithNodeId("3999");
        // The failure surfaces as a dialog rather than an exception, so the test polls for its
        // message.
        assertTrue(AppProcess.runUntil(() -> Screens.dialogMessage() != null, 30000));
        // The expected message ends with a space and is matched exactly.
        assertEquals("Beim Laden der Bildergalerie ist ein Fehler aufgetreten. ", Screens.dialogMessage());
    }

    /** The pager of the fullscreen gallery started last, once it shows its images. */
    private static ViewPager fullscreen() throws InterruptedException {
        FullscreenGalleryActivity activity = Screens.startNext();
        ViewPager images = (ViewPager) activity.findViewById(R.id.pager);
        // Visibility alone is not enough: the images must also be present as pager children,
        // because that is what pageWith searches.
        assertTrue(AppProcess.runUntil(() -> images.getVisibility() == View.VISIBLE && images.getChildCount() > 1, 30000));
        return images;
    }

    /**
     * Returns the first child whose view with this id shows exactly this text. Pages the pager has
     * not created are not searched, so a missing page fails with an AssertionError instead of
     * returning null.
     */
    private static View pageWith(ViewGroup pager, int id, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text.equals(text(pager.getChildAt(i), id))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + text);
    }

    private static String text(View page, int id) {
        // Assumes the page has a TextView with this id; otherwise the cast or the getText call
        // throws.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
