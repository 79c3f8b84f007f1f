package com.mivorio.dev540217.app739743;

import android.app.IntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

/**
 * Notes an IntentService's plain stopSelf() for AndroidHost, which then stops the service as
 * Android does. The worker calls stopSelf(id) after each intent, at any moment, so the id and the
 * stopped flag alone can't tell the two apart. Registered in robolectric.properties.
 */
@Implements(IntentService.class)
public class HostServiceShadow extends ShadowIntentService {
    /**
     * Volatile, so a stopSelf() made on the worker thread is seen by the thread that reads the
     * flag.
     */
    volatile boolean plainStop;

    @Implementation
    @Override
    protected void stopSelf() {
        plainStop = true;
        super.stopSelf();
    }
}
