/*
 * AsyncTask: doInBackground deletes on a worker thread and onPostExecute hands the combined result
 * to the listener.
 */
package com.braratra.iwanfals;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener, on the main thread, whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteResultListener
	{
		void onResult(boolean success);
	}
	private final DeleteResultListener listener;
	FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for(String path : paths)
			result &= new File(path).delete();
		return(result);
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onResult(success);
	}
} // end of FileDeleteTask
