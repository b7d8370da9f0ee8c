package com.seldator.JavaPowUpload.exceptions;

/**
 * Ends an upload that cannot go on, e.g. a chunked upload whose chunk the server refused.
 */
public class UploadAbortException extends Exception {

	private static final long serialVersionUID = 1L;

	public UploadAbortException(String message) {
		super(message);
	}
}
