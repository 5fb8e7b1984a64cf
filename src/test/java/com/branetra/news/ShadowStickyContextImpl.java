/*
 * Makes removeStickyBroadcast actually drop the sticky intent from Robolectric's store, which it
 * finds by the intent's action, so later receivers no longer get an already handled result.
 */
package com.branetra.news;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Host part, not a test: Robolectric keeps a sticky broadcast but does nothing on
 * removeStickyBroadcast, so a result the app has taken in and removed (the e-paper's services
 * report every result so) would reach each later receiver again, which on a device it does not.
 * This shadow, named in robolectric.properties, is Robolectric's own for ContextImpl plus the
 * removal.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStickyContextImpl extends ShadowContextImpl {

    @Implementation
    @SuppressWarnings("unchecked")
    protected void removeStickyBroadcast(Intent intent) {
        // The instrumentation's shadow holds the sticky intents, keyed by action.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try {
            // The map is private and reached by reflection; if the field is not there, the
            // NoSuchFieldException ends the test as an IllegalStateException.
            Field field = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
            // Removal goes by action alone, so any sticky intent with that action goes, whatever
            // its extras.
            field.setAccessible(true);
            ((Map<String, Intent>) field.get(instrumentation)).remove(intent.getAction());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
