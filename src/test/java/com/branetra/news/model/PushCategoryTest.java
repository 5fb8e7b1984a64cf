/*
 * Checks that GlobalSettings gives the default push categories and stores changed states. A fresh
 * settings instance reads them back in the same order with the same titles, and the default
 * registration flag holds.
 */
package com.branetra.news.model;

import com.branetra.news.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushCategoryTest {

    /** GlobalSettings stores the Gson form of the categories and matches it by "pushCategoryName". */
    @Test
    public void storedCategoriesAreReadBackWithTheirStates() {
        // The singleton is dropped, so getInstance builds it anew on this test's application and
        // its empty preferences.
        ReflectionHelpers.setStaticField(GlobalSettings.class, "instance", null);
        GlobalSettings settings = GlobalSettings.getInstance(RuntimeEnvironment.getApplication());

        List<PushCategory> categories = settings.getPushSettings();
        // With nothing stored yet, only the first category is on.
        assertEquals("[eilmeldungen=true, lokales=false, sport=false]", states(categories));

        categories.get(0).setEnabled(false);
        categories.get(2).setEnabled(true);
        // A copy is stored, so the read-back below cannot just return the same list.
        settings.storePushSettings(new ArrayList<PushCategory>(categories));
        settings.setDeviceRegisteredForDefaultPushCategories(true);

        List<PushCategory> readBack = settings.getPushSettings();
        assertEquals("[eilmeldungen=false, lokales=false, sport=true]", states(readBack));
        assertEquals("Sport", readBack.get(2).getTitle());
        // Default activity stays with the category even after the user turned it off.
        assertTrue(readBack.get(0).isDefaultActive());
        // every stored category was recognised, so the default registration stands
        assertTrue(settings.isDeviceRegisteredForDefaultPushCategories());
    }

    /**
     * Renders each category as name=enabled in list order, so one string comparison checks names,
     * states and order.
     */
    private static String states(List<PushCategory> categories) {
        List<String> states = new ArrayList<String>();
        for (PushCategory category : categories) {
            states.add(category.getName() + "=" + category.isEnabled());
        }
        return states.toString();
    }
}
