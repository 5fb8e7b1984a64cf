package com.branetra.news.modules.search;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.TextView;

import com.branetra.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** The query of an ACTION_SEARCH intent reaches the search screen. */
    @Test
    public void searchIntentFillsQuery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hafenfest");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        TextView field = (TextView) activity.findViewById(R.id.clearable_edit);
        assertEquals("Hafenfest", field.getText().toString());
    }
}
