/*
 * Adapts AsyncTask so subclasses supply ExecuteTask, which runs on the background thread, and
 * HandleTaskResult, which receives its result afterwards on the UI thread. Each run also stamps
 * its start time and duration into shared static fields. performTask starts a task with execute().
 */
package com.gartaro;

import android.os.AsyncTask;

public abstract class CBRepeatingTask<Result> extends AsyncTask<Object, Object, Object>
{
    /**
     * Static, so each run overwrites the values left by the previous one, whatever its subclass.
     */
    public static long lastQueryTime;
    public static long lastQueryDuration;
    private long _startTime;

    protected abstract Result ExecuteTask();
    protected abstract void HandleTaskResult(Result result);

    @Override
    protected void onPreExecute()
    {
        _startTime = System.currentTimeMillis();
        lastQueryTime = System.currentTimeMillis();
    }

    @Override
    protected Object doInBackground(Object... t)
    {
        return(ExecuteTask());
    }

    @Override
    protected void onProgressUpdate(Object... progress)
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result)
    {
        lastQueryDuration = System.currentTimeMillis() - _startTime;
        // The unchecked cast holds because doInBackground only returns ExecuteTask's Result.
        HandleTaskResult((Result)result);
    }

    public static void performTask(CBRepeatingTask task)
    {
        performTask(task, false);
    }

    public static void performTask(CBRepeatingTask task, boolean serial)
    {
        task.execute();
    }
}
