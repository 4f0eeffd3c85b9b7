package com.wellario.seattleclouds.asynctasks;

/**
 * Told on the UI thread when a start-up task has finished.
 */
public interface AsyncTaskListener {
	void asyncTaskFinished();
}
