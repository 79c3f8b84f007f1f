package com.mivorio.dev540217.app739743;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric lists a bound intent among the started services; this notes every bind so that
 * AndroidHost starts only what was started (registered in robolectric.properties).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    static final List<Intent> BOUND = new ArrayList<Intent>();

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        synchronized (BOUND) {
            BOUND.add(service);
        }
        return super.bindService(service, connection, flags);
    }
}
