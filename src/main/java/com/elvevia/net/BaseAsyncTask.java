/*
 * Empty generic AsyncTask subclass that gives the network tasks one shared base type.
 */
package com.elvevia.net;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

}
