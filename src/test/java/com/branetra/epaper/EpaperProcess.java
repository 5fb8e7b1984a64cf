/*
 * Gives e-paper tests one call that brings up the servers and sets the list login before the app
 * process is created, so the first list fetch meets a server that accepts the app.
 */
package com.branetra.epaper;

import android.app.Application;

import com.branetra.news.AppProcess;

import standins.EpaperServer;
import standins.StandIns;

/**
 * Test support for the e-paper, not a test: a fresh app process (see {@link AppProcess#fresh()})
 * with the stand-ins up and the e-paper server's list open to the app's login.
 */
public final class EpaperProcess {

    private EpaperProcess() {
    }

    public static Application fresh() {
        StandIns.start();
        EpaperServer.listLogin("epaper-app", "epaper-list");
        return AppProcess.fresh();
    }
}
