/*
 * Sets up process-wide state when the application starts. MultiDex is installed while the base
 * context attaches. onCreate then stores the application context and resources in static fields
 * and forces EarlyStartupComponent to initialise. The com.flurry setup and AdHelper.initialize
 * follow, and LateStartupComponent is initialised last, in that order.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;
    private a squareRef;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.squareRef = a.a;
        resources = getResources();
        context = getApplicationContext();
        // Reading Holder.INSTANCE forces the component to initialise.
        EarlyStartupComponent earlyComponent = EarlyStartupComponent.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.11");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryCallbacks();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f, builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
        AdHelper.initialize();
        LateStartupComponent lateComponent = LateStartupComponent.Holder.INSTANCE;
    }
}
