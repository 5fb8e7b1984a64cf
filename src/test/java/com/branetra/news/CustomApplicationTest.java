/*
 * Checks that the application Robolectric builds is the app's own class and is the instance
 * getInstance returns. It also checks that the two info node ids are read from string resources
 * and that a job manager exists.
 */
package com.branetra.news;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void onCreateReadsInfoPagesAndBuildsJobQueue() {
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        assertSame(app, CustomApplication.getInstance());
        assertEquals(app.getString(R.string.infoAbout), CustomApplication.NODE_ID_INFO_ABOUT);
        assertEquals(app.getString(R.string.infoHelp), CustomApplication.NODE_ID_INFO_HELP);
        assertNotNull(app.getJobManager());
    }
}
