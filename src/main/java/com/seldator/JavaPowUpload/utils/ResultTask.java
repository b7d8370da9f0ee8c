package com.seldator.JavaPowUpload.utils;

/**
 * A task that leaves its outcome in result (or reads its input from it), so that the code that ran
 * it can pick it up afterwards.
 */
public abstract class ResultTask implements Runnable {

	public Object result;
}
