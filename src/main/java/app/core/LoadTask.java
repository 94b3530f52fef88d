/*
 * Base for background loads that start on construction, pass Float progress to an optional
 * LoadingDialog and hand the result to an optional callback once done.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.requisites.views.LoadingDialog;
import app.callback.Callback1;

public abstract class LoadTask<Param, Return> extends AsyncTask<Param, Float, Return> {
    protected LoadingDialog progressView = null;

    private Callback1<Return> callback = null;

    @SuppressLint("NewApi")
    public LoadTask(LoadingDialog progressView, Callback1<Return> callback, Param... args) {
        this.callback = callback;
        this.progressView = progressView;

        // Execution starts here with false for parallel execution, so callers never call execute
        // themselves.
        AppUtils.executeAsyncTask(this, false, args);
    }

    @Override
    protected void onProgressUpdate(Float... num) {
        if (progressView != null) {
            progressView.setProgressFraction(num[0]);
        }
    }

    @Override
    protected void onPostExecute(final Return result) {
        if (callback != null) {
            callback.invoke(result);
        }
    }
}
