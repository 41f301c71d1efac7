package com.mivavan.enhancedcalls.utils;

/**
 * Callback for a background task: Report is the progress type, Result the success value.
 */
public interface TaskCallBack<Report, Result> {

	// this means that the task is success
	public abstract void onSuccess(Result result);

	// this means the fail task
	public abstract void onFail(Throwable throwEx);

	// this reports progress info
	public abstract void onReport(Report reporter);

	/**
	 * Base for tasks without progress reports; subclasses still handle success and failure.
	 */
	abstract class SimpleTaskCallback<Result> implements
			TaskCallBack<Void, Result> {
		@Override
		public void onReport(Void report) {
		}
	}

	/**
	 * Ignores progress and failure, so only onSuccess must be implemented.
	 */
	abstract class SimplestTaskCallback<Result> implements
			TaskCallBack<Void, Result> {

		@Override
		public void onReport(Void report) {
		}

		@Override
		public void onFail(Throwable throwEx) {
		}
	}
}
