/*
 * Installed in place of Robolectric's context shadow, it records each bind intent in BOUND and,
 * before the bind goes through, points the bind at the binder registered in BINDERS for the
 * intent's component.
 */
package com.mivorio.dev540217.app739743;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds as Android does, for AndroidHost: each bind gets the binder of the service it names
 * (Robolectric otherwise hands every bind the last binder registered), and every bind is noted,
 * because Robolectric also lists a bound intent among the started services. Registered in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    /**
     * Guarded by its own lock, since binds may come from threads other than the one that reads the
     * list.
     */
    static final List<Intent> BOUND = new ArrayList<Intent>();
    static final Map<ComponentName, IBinder> BINDERS = new HashMap<ComponentName, IBinder>();

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        synchronized (BOUND) {
            BOUND.add(service);
        }
        // With no binder registered for the component, the bind falls through unchanged to
        // Robolectric's default.
        IBinder binder = BINDERS.get(service.getComponent());
        if (binder != null) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), binder);
        }
        return super.bindService(service, connection, flags);
    }
}
