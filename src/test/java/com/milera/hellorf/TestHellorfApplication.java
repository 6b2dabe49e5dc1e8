/*
 * Test application that puts SoLoader in test mode and starts the stub server before the real
 * startup runs, so both are ready when HellorfApplication initializes Fresco and starts its sync
 * thread.
 */
package com.milera.hellorf;

import com.facebook.soloader.SoLoader;
import com.milera.hellorf.app.HellorfApplication;
import com.milera.hellorf.stubserver.StubServer;

public class TestHellorfApplication extends HellorfApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        StubServer.ensureStarted();
        super.onCreate();
    }
}
