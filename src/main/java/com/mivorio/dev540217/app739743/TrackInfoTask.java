package com.mivorio.dev540217.app739743;

import android.os.AsyncTask;

/**
 * Common type of the three track-info lookups, so that one field can hold and cancel any of
 * them.
 */
public abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T> {
}
