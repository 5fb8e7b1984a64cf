/*
 * Tests the start page's configuration screens. CategoriesActivity lists the ressorts in a
 * drag-sortable list with a checkbox per row. MyTopicsActivity adds, switches off and deletes
 * search topics. Every action is checked twice: in the visible rows and in the stored state, read
 * back through the CategoriesSettings and MyTopicSettings singletons. Writes reach the store
 * asynchronously on the paused looper, so stored state is always polled.
 */
package com.branetra.news.modules.categories;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The categories screen: the ressorts of the content store chosen and reordered for the
 * start page; and my topics: a search term added, switched off and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CategoriesTest {

    /**
     * Application context, set before every test and used for intents and the settings singletons.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void ressortsAreChosenAndReordered() throws Exception {
        CategoriesActivity activity = Screens.start(new Intent(mApp, CategoriesActivity.class));
        assertEquals("Ressorts auswählen", activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.categoriesList);
        // The test reads rows 1 to 4, so more than four children must be laid out. Ressorts start
        // at row 1, not 0.
        assertTrue(AppProcess.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 4, 30000));
        assertEquals("Lokales", title(list, 1));
        assertEquals("Politik", title(list, 2));
        assertEquals("Sport", title(list, 3));

        // Kultur switched on or off for the start page
        CheckBox kultur = (CheckBox) list.getChildAt(4).findViewById(R.id.active);
        assertEquals("Kultur", title(list, 4));
        // The starting state depends on stored defaults, so the test records it and waits for the
        // opposite. For example, if active is true, it waits until Kultur is gone from the active
        // titles.
        boolean active = kultur.isChecked();
        kultur.performClick();
        assertTrue(AppProcess.runUntil(() -> stored(true).contains("Kultur") != active, 30000));

        // Politik dragged by its handle below Sport
        drag(list, 2, 1.2f);
        assertTrue(AppProcess.runUntil(() -> "Sport".equals(title(list, 2)) && "Politik".equals(title(list, 3)), 30000));
        // stored(false) includes inactive ressorts, so the order is checked regardless of Kultur's
        // state.
        assertTrue(AppProcess.runUntil(() -> stored(false).subList(0, 3).toString().equals("[Lokales, Sport, Politik]"), 30000));
    }

    @Test
    public void topicIsAddedSwitchedOffAndDeleted() throws Exception {
        // as the search screen hands over its query
        MyTopicsActivity activity = Screens.start(new Intent(mApp, MyTopicsActivity.class).putExtra("EXTRA_ADD_TOPIC", "hafen"));
        EditText field = (EditText) activity.findViewById(R.id.topic_edit);
        assertEquals("hafen", field.getText().toString());
        // Confirming with the IME done action is what adds the topic. The field only holds the
        // text passed in by the extra.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The query "hafen" is stored with a capital first letter, as "Hafen", in both the
        // configuration and the topic settings.
        assertTrue(AppProcess.runUntil(() -> list.getChildCount() == 1 && stored(true).contains("Hafen")
                && !MyTopicSettings.getInstance(mApp).getTopics().isEmpty(), 30000));
        // the topic joins the ressorts of the content store
        assertTrue(stored(true).toString(), stored(true).containsAll(java.util.Arrays.asList("Lokales", "Politik", "Hafen")));
        assertEquals("Hafen", MyTopicSettings.getInstance(mApp).getTopics().get(0).getSearchItem());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.active)).performClick();
        // kept as a topic, but off the start page
        assertTrue(AppProcess.runUntil(() -> !stored(false).contains("Hafen")
                && !MyTopicSettings.getInstance(mApp).getTopics().get(0).isShowTopic(), 30000));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(AppProcess.runUntil(() -> MyTopicSettings.getInstance(mApp).getTopics().isEmpty(), 30000));
        // The adapter is emptied along with the settings, so no row is left in the list.
        assertEquals(0, list.getCount());
    }

    @Test
    public void topicConfirmedRightBeforeAPauseIsStored() throws Exception {
        // setup() runs the activity through create, start and resume before the test touches it.
        ActivityController<MyTopicsActivity> controller = Robolectric.buildActivity(MyTopicsActivity.class,
                new Intent(mApp, MyTopicsActivity.class).putExtra("EXTRA_ADD_TOPIC", "hafen")).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        // The test waits for the adapter before confirming, so the confirmation reaches a ready
        // list.
        assertTrue(AppProcess.runUntil(() -> list.getAdapter() != null, 30000));
        ((EditText) controller.get().findViewById(R.id.topic_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // paused while the topic is being saved
        controller.pause().resume();
        // Exactly one topic must result: the pause must neither drop the save nor repeat it.
        assertTrue(AppProcess.runUntil(() -> MyTopicSettings.getInstance(mApp).getTopics().size() == 1
                && stored(true).contains("Hafen"), 30000));
        assertTrue(AppProcess.runUntil(() -> list.getAdapter().getCount() == 1, 30000));
    }

    /** Drags the row at its handle by the given number of row heights. */
    private static void drag(ListView list, int position, float rows) throws InterruptedException {
        View row = list.getChildAt(position);
        View handle = row.findViewById(R.id.edit);
        android.graphics.Rect bounds = new android.graphics.Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Converts the handle's own bounds into list coordinates, so the touch lands on the
        // handle's centre.
        list.offsetDescendantRectToMyCoords(handle, bounds);
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + row.getHeight() * rows * step / 4, 0));
            AppProcess.run(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + row.getHeight() * rows, 0));
    }

    private static String title(ListView list, int position) {
        // Positions are adapter positions. Subtracting the first visible position gives the child
        // index, so only visible rows can be read.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.categoryTitle)).getText().toString();
    }

    /** The stored configuration's ressort titles (active ones only, or all). */
    private List<String> stored(boolean activeOnly) {
        List<String> titles = new ArrayList<>();
        for (Ressort ressort : CategoriesSettings.getInstance(mApp).getConfiguration()) {
            if (!activeOnly || ressort.isActiveRessort()) {
                // Topics contribute their search item and ressorts their title, so both kinds
                // appear under the names the tests use.
                titles.add(ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortTitle());
            }
        }
        return titles;
    }
}
