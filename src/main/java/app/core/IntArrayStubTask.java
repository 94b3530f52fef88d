/*
 * An AsyncTask taking strings whose background step always throws AbstractMethodError.
 */
package app.core;

import android.os.AsyncTask;

final class IntArrayStubTask extends AsyncTask<String, Void, Integer[]> {
    @Override
    protected Integer[] doInBackground(String... strings) {
        throw new AbstractMethodError();
    }
}
