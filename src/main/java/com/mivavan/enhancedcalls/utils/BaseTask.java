/*
 * Wraps AsyncTask so that a task reports progress, success or failure to one TaskCallBack on the
 * main thread. A subclass's doInBackground calls fail() to mark the run as failed. onPostExecute
 * then sends the stored error to onFail instead of passing the result to onSuccess. The timeout
 * helpers start a task and post a delayed check that cancels it and reports a "Timeout" error if
 * it has not finished by then. The nested classes fix the progress type to Void or add an
 * ImageView holder.
 */
package com.mivavan.enhancedcalls.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

public abstract class BaseTask<Params, Report, Result> extends
        AsyncTask<Params, Report, Result> {

    protected TaskCallBack<Report, Result> mCallback;

    private Context mContext = null;

    private Throwable mError = null;

    private boolean mIsFailed = false;

    private boolean mIsDone = false;

    protected BaseTask(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Returns this, so a task can be built, given its callback and started in one chained
     * expression.
     */
    @SuppressWarnings("unchecked")
    public final BaseTask<Params, Report, Result> setCallback(
            TaskCallBack<Report, Result> callback) {
        mCallback = callback;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgressUpdate(Report... values) {
        if (mCallback != null) {
            // Only the first value of each publishProgress call is forwarded; any further values
            // are dropped.
            mCallback.onReport(values[0]);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        // Set before the callback runs, so isDone already reads true inside onSuccess or onFail.
        mIsDone = true;
        if (!isCancelled()) {
            if (mCallback != null) {
                if (mIsFailed) {
                    mCallback.onFail(mError);
                } else {
                    mCallback.onSuccess(result);
                }
            }
        }
    }

    protected final void fail(int msgResId) {
        fail(mContext.getString(msgResId));
    }

    protected final void fail(String message) {
        fail(new Throwable(message));
    }

    /**
     * Only records the failure: doInBackground keeps running, and its returned result is later
     * ignored in favour of the error. A later call replaces the earlier error.
     */
    protected final void fail(Throwable ex) {
        mIsFailed = true;
        mError = ex;
    }

    public boolean isFailed() {
        return mIsFailed;
    }

    public boolean isDone() {
        return mIsDone;
    }

    /**
     * Also true before the task starts and after it is cancelled, because neither of those sets
     * mIsDone or mIsFailed.
     */
    public boolean isRunning() {
        return (!isDone() && !isFailed());
    }

    @SuppressLint("NewApi")
    public void myExcute(Params... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used
        // here to let several tasks run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    public static <Params, Result> void excuteWithTimeout(
            final BaseTask<Params, ?, ?> task,
            final TaskCallBack.SimpleTaskCallback<Result> callback, long timeOut,
            Params... params) {
        // Starts the task with plain execute, unlike myExcute. new Handler() binds to the calling
        // thread's Looper, so this must be called on a thread that has one.
        task.execute(params);
        Handler han = new Handler();
        han.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!task.isDone() && !task.isCancelled()) {
                    // After cancel(true), onPostExecute is skipped, so the task's own callback
                    // hears nothing and only the callback passed here gets the timeout.
                    task.cancel(true);
                    callback.onFail(new RuntimeException("Timeout"));
                }
            }

        }, timeOut);
    }

    /**
     * Reports the timeout to this object's mCallback, if one is set, not to the callback of the
     * task passed in.
     */
    public <Params, Result> void excuteWithTimeout(
            final BaseTask<Params, ?, ?> task, long timeOut, Params... params) {
        task.execute(params);
        Handler han = new Handler();
        han.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the task has already finished or been cancelled when the delay ends, nothing
                // happens.
                if (!task.isDone() && !task.isCancelled()) {
                    task.cancel(true);
                    if (mCallback != null)
                        mCallback.onFail(new RuntimeException("Timeout"));
                }
            }

        }, timeOut);
    }

    public static abstract class SimpleTask<Params, Result> extends
            BaseTask<Params, Void, Result> {

        protected SimpleTask(Context context) {
            super(context);
        }
    }

    public static abstract class LoadImageTask<Params, Result> extends
            BaseTask<Params, Void, Result> {

        private ImageView mImageView;

        protected LoadImageTask(Context context, ImageView img) {
            super(context);
            setImageView(img);
        }

        public void setImageView(ImageView imageView) {
            this.mImageView = imageView;
        }

        public ImageView getImageView() {
            return mImageView;
        }

    }

    public static class ExcutorHelper {
        @SuppressLint("NewApi")
        public static <P> void executeParallel(AsyncTask<P, ?, ?> task,
                P... params) {
            // Does the same version switch as myExcute, but for any AsyncTask, not only a
            // BaseTask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }

}
