/*
 * Downloads the file at the first argument's URL into the app's files directory as
 * osmdroid/map.sqlite, on a background thread. Once the server answers 200, doInBackground posts a
 * ShowProgressDialogTask to the main looper, then streams the body in 4 KB chunks and publishes a
 * percent for each chunk. onProgressUpdate forwards each percent through ProgressUpdateTask, and
 * onPostExecute posts DismissProgressDialogTask. The result string is null on success and
 * otherwise describes the failure, which is shown in a toast.
 */
package app.offlinemap;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MapDownloadTask  extends AsyncTask<String, Integer, String> {
    public ProgressDialog progressDialog;
    public final Context context;
    public MapDownloadTask(Context context) {
        this.context = context;
    }
    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    public final String doInBackground(String... strings) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            Log.d("ptg", "starting");
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A non-200 response returns before the dialog is created, so the later dismiss meets
            // a null dialog and its task logs the exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)  {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            new Handler(Looper.getMainLooper()).post(new ShowProgressDialogTask(this));
            // The length is -1 when the server sends none, and then no progress is published.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            // The osmdroid directory must already exist. Otherwise the open fails, and the
            // exception text becomes the result.
            output = new FileOutputStream(context.getFilesDir() + "/osmdroid/map.sqlite");
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                // total is a long so that total * 100 cannot overflow on large files. For example,
                // 2048 of 8192 bytes gives 25.
                total += count;
                if (fileLength > 0) {
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.d("ptg", e.toString());
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                Log.d("ptg", ignored.toString());
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
    @Override
    public final void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // The dismiss is posted even when result holds an error, which the user is shown.
            new Handler(Looper.getMainLooper()).post(new DismissProgressDialogTask(this));
            if (result != null)
                Toast.makeText(context, "Map download failed: " + result, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }
    @Override
    public final void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        Log.d("ptg", "onProgressUpdate: " + progress[0]);
        // onProgressUpdate runs on the main thread, so this Handler binds to the main looper and
        // queues behind the earlier show task.
        new Handler().post(new ProgressUpdateTask(this, progress));
    }
}
