package com.mivorio.dev640283.app695426;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information; the screen keeps the running one to cancel it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
