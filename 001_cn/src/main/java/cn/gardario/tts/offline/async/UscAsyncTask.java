/*
 * Runs a callback's onRun off the main thread with the execute arguments, then passes its result
 * to onEnd on the main thread. The owner's busy flag is set before the work starts and cleared
 * just before onEnd runs.
 */
package cn.gardario.tts.offline.async;

import android.os.AsyncTask;

import cn.gardario.tts.offline.LogUtil;

/**
 * Runs a {@link TaskCallback} in the background and marks the owner busy while it runs.
 */
class UscAsyncTask extends AsyncTask<Object, Object, Object> {

	TaskCallback callback = null;
	final OfflineTtsEngine owner;

	public UscAsyncTask(OfflineTtsEngine owner, TaskCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	public void release() {
		callback = null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		LogUtil.e("USCAsyncTask:" + params);
		return callback.onRun(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		owner.busy = false;
		callback.onEnd(result);
	}

	@Override
	protected void onPreExecute() {
		owner.busy = true;
		super.onPreExecute();
	}
}
