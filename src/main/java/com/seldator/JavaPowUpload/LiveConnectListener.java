/*
 * Callback contract for objects that receive a numbered event together with its argument array.
 */
package com.seldator.JavaPowUpload;

public interface LiveConnectListener {

    public void receiveEvent(int event, Object[] args);


}
