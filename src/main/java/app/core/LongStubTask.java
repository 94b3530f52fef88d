/*
 * A string-fed AsyncTask whose Long-typed background step always throws AbstractMethodError.
 */
package app.core;

import android.os.AsyncTask;

final class LongStubTask extends AsyncTask<String, Void, Long> {
    @Override
    protected Long doInBackground(String... strings) {
        throw new AbstractMethodError();
    }
}
