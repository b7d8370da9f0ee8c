package com.seldator.JavaPowUpload.http;

/**
 * Receives progress notifications while upload data is written.
 */
public interface UploadListener {

  /**
   * Reports the number of bytes just read.
   *
   * @param cnt number of bytes
   * @return true to stop writing
   */
  boolean onProgress(int cnt);
  /**
   * Called once after a file body write, even when it fails.
   */
  void onFinish();
  /**
   * Called before the first progress report of a file body write.
   */
  void onStart();

}
