package com.mivorio.dev540217.app739743;

import android.app.Application;

/**
 * Stand-in for the push SDK's application base: it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
