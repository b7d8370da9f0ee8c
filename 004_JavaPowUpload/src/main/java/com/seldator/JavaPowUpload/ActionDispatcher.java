package com.seldator.JavaPowUpload;

/**
 * ActionDispatcher
 */
public interface ActionDispatcher {

  /**
   * This method used to dispatch requested action
   * @param actionCode int
   * @param arguments Object[]
   */
  void dispatch(int actionCode, Object[] arguments);

}
