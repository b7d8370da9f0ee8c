/*
 * Decides whether HttpClient retries a failed upload request, and undoes upload progress first. On
 * every retry query it resets the progress of each file part's listener and sets the Manager's
 * overall bytes-read counter to the file list's sumActiveLength(). It then refuses the retry when
 * the control panel's action handler has stopRequested set, and otherwise leaves the decision to
 * DefaultHttpRequestRetryHandler's standard rules. The parts arrive at construction as an
 * arbitrary Java array read through java.lang.reflect.Array.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.http.ProgressFileBody;
import com.seldator.JavaPowUpload.http.UploadListener;

import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class UploadRetryHandler extends DefaultHttpRequestRetryHandler {

    /**
     * Any array type, read reflectively; non-null entries are cast to FormBodyPart, so other
     * element types throw ClassCastException.
     */
    private Object releaseParts = null;
    private String managerId;

    public UploadRetryHandler(String instanceId, Object parts) {
        releaseParts = parts;
        managerId = instanceId;
        Logger.log("retry created");
    }

    /**
     * Progress is reset before the stop check, so it is rolled back even when the retry is
     * refused.
     */
    @Override
    public boolean retryRequest(IOException ex, int executionCount, HttpContext context) {
        Logger.log("retry: " + executionCount + " - " + ex.getMessage());
        //Release parts
        releaseParts();
        if (Manager.getInstance(managerId).getControlPanel().getActionHandler().stopRequested) {
            return false;
        } else {
            return super.retryRequest(ex, executionCount, context);
        }
    }

    private void releaseParts() {

        if (releaseParts != null) {
            int length = Array.getLength(releaseParts);
            for (int i = 0; i < length; i++) {
                // Only ProgressFileBody parts carry a listener; a non-null listener is cast to
                // FileUploadTask and its progress reset.
                if (Array.get(releaseParts, i) != null && ((FormBodyPart) Array.get(releaseParts, i)).getBody() instanceof ProgressFileBody) {
                    UploadListener listener = ((ProgressFileBody) ((FormBodyPart) Array.get(releaseParts, i)).getBody()).getListener();
                    if (listener != null) {
                        ((FileUploadTask) listener).resetProgress();
                    }
                }
            }
            // Total bytes read is recomputed from the file list only when parts were given.
            Manager.getInstance(managerId).progressInfo.setBytesRead(Manager.getInstance(managerId).getFileListPanel().sumActiveLength());
        }
    }
}
