/*
 * Copies one task row, then every row whose parent column holds that task's id, on a background
 * thread. Each copy gets a fresh random id, and the child copies point at the new parent's id. A
 * progress dialog opens before the work and is dismissed when the status comes back, followed by a
 * toast. The status is 1 only when the parent copy was inserted and the original id was nonzero,
 * and the child pass runs only in that case.
 */
package com.caltavex.mytoodle;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;

public class CloneTask extends AsyncTask<Long, Void, Integer> {
    private Context context;
    private Uri uri;
    private ProgressDialog progressDialog;

    public CloneTask(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    protected Integer doInBackground(Long... params) {

        assert (this.uri != null);

        long clonedTaskId = 0L;
        long originalServerId = 0L;
        Uri clonedUri = null;
        String[] selectionArgs = { String.valueOf(originalServerId) };
        // Only the first row of the uri's query is cloned, so the uri should name a single task.
        Cursor c = this.context.getContentResolver().query(this.uri, null, null, null, null);
        if (c.moveToFirst()) {
            // clone parent
            TaskWrapper w = new TaskWrapper();
            w.readFromCursor(c);
            // The original id is saved before it is replaced, because the children refer to it in
            // their parent column.
            originalServerId = w.getTask().id;
            w.getTask().id = RandomIds.nextRandomLong();
            clonedTaskId = w.getTask().id;
            clonedUri = context.getContentResolver().insert(TasksContract.contentUri, w.toContentValues());
        }
        c.close();

        int status = 0;
        if (clonedUri != null && originalServerId != 0L) {
            Log.d("CloneTaskAsyncTask", "orig_serverid=" + originalServerId + ",clonedUri=" + clonedUri.toString());
            status = 1;
            // clone children
            selectionArgs[0] = String.valueOf(originalServerId);
            String selection = "parent=?";
            // Every column name listed in TasksContract.columnMap is requested, so that
            // readFromCursor can fill the whole task.
            String[] columns = TasksContract.columnMap.keySet().toArray(new String[] {});
            Cursor childCursor = this.context.getContentResolver().query(TasksContract.contentUri, columns, selection, selectionArgs, null);
            while (childCursor.moveToNext()) {
                TaskWrapper w = new TaskWrapper();
                w.readFromCursor(childCursor);
                w.getTask().id = RandomIds.nextRandomLong();
                // Only direct children are copied, and they now point at the copy; the original
                // rows are left unchanged.
                w.getTask().parent = clonedTaskId;
                context.getContentResolver().insert(TasksContract.contentUri, w.toContentValues());
            }
            childCursor.close();
        }
        return status;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, "Cloning Task...", false);
    }

    @Override
    protected void onPostExecute(Integer status) {
        showResult(status);
    }

    protected void showResult(Integer status) {
        // Closes the dialog opened in onPreExecute before the result toast is shown.
        progressDialog.dismiss();
        if (status==0) {
            Toast.makeText(context, "Task was not cloned.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Task was cloned.", Toast.LENGTH_LONG).show();
        }
    }
}
