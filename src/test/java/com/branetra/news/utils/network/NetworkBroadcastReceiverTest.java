/*
 * Tests NetworkBroadcastReceiver through an anonymous subclass whose condition() returns
 * mCondition and whose loadContent() counts calls in mLoads. The receiver is fed connectivity
 * changes first by direct onReceive calls, then by registering it after a sticky broadcast and
 * sending a normal one, and finally with no active network, and the count shows when content was
 * loaded.
 */
package com.branetra.news.utils.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest {

    private boolean mCondition;
    private int mLoads;

    /** A connectivity change loads the screen's content only when online and the condition holds. */
    @Test
    public void loadsContentOnlyWhenOnlineAndConditionHolds() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the NetworkUtils singleton so it is created again for this test's application and
        // connectivity manager.
        ReflectionHelpers.setStaticField(NetworkUtils.class, "instance", null);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver() {
            @Override
            protected boolean condition() {
                return mCondition;
            }

            @Override
            protected void loadContent() {
                mLoads++;
            }
        };
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        mCondition = true;
        // Robolectric's default active network is connected, so online and true condition make the
        // first load.
        receiver.onReceive(context, change);
        assertEquals(1, mLoads);

        mCondition = false;
        // Still online, but the condition is false, so the count stays at 1.
        receiver.onReceive(context, change);
        assertEquals(1, mLoads);

        // the sticky broadcast handed over at registration is no change
        mCondition = true;
        // The sticky broadcast is sent before registration, so registering hands it to the
        // receiver through the main looper.
        context.sendStickyBroadcast(change);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Still 1: that handed-over broadcast loads nothing even though online and the condition
        // holds.
        assertEquals(1, mLoads);
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast sent after registration counts as a change and loads.
        assertEquals(2, mLoads);

        // No active network means offline, so the condition holding no longer leads to a load.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(context, change);
        assertEquals(2, mLoads);
    }
}
