/*
 * Tracks the progress of one transfer session for one manager key. addBytes raises the byte
 * counters and keeps a moving-average bandwidth, and the getters derive percentages, time left and
 * time elapsed from those counters. expandPlaceholders fills a status template with these values,
 * and getFormattedStatus picks the upload or download template. isItemEventDue and isRefreshDue
 * limit how often callers report progress. reset clears the session counters and the rate history,
 * and the constructor calls it, so every instance starts from zero.
 */
package com.seldator.JavaPowUpload;

import java.util.regex.Matcher;

/**
 * Holds information on the status of the upload or download and its progress.
 */
public class ProgressInfo {
    /**
     * A value of zero or less means the size is unknown; percentage and time-left getters then
     * return 0.
     */
    protected long totalSize = 0;
    protected long currentFileTotalSize = 0;
    private long bytesRead = 0;
    protected long currentFileBytesRead = 0;
    /**
     * Assigned outside this class; the elapsed-time getters return 0 until it is positive.
     */
    protected long startTime = 0;
    protected double bandwidth = 0;
    protected int currentFileIndex = 0;
    protected int filesCount = 0;
    protected int selectedFilesCount = 0;
    protected int unusedCount = 0;
    protected String currentFileName = "";

    private boolean alternate = true;

    /**
     * When false, #TOTALSIZE# is shown with a "> " prefix, marking the size as a lower bound.
     */
    protected boolean exactSize = true;
    protected boolean unusedFlag = false;

    /**
     * Millisecond stamp of the last rate sample; the elapsed-time getters also use it as "now".
     */
    private long lastSampleTime = 0;
    private long itemEventTime = 0;
    private long refreshTime = 0;
    private long elapsedMillis = 0;

    /**
     * Ring of 20 per-sample rates in bytes per millisecond, written at sampleIndex.
     */
    private double[] rateSamples;
    private double averageRate = 0;
    private int sampleIndex = 0;
    private int bytesSinceSample = 0;

    /**
     * Per-status counts: index 6 supplies filesCount and index 2 supplies the #COMPLETEFILESCOUNT#
     * value.
     */
    private int[] statusCounts = null;
    private String key;


    protected ProgressInfo(String key) {
        this.key = key;
        // reset also resets the upload helper of the manager registered under this key, so
        // constructing an instance has that effect too.
        reset();
    }


    /**
     * @return  The total amount of data to be uploaded or downloaded, in bytes. If it cannot be determined,
     *          returns 0. 
     */    
    public long getTotalSize() {
        if(totalSize > 0) {
            return new Long(totalSize);
        } else {
            return 0;
        }
    }
    
    /**
     * @return  The total amount of data in the current item.
     */
    public long getCurrentFileTotalSize() {
        return currentFileTotalSize;
    }

    /**
     * @return The total amount of data uploaded or downloaded so far through the current session.
     */
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * Sets the amount of data as already uploaded or downloaded.
     */ 
    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    /**
     * @return The amount of data uploaded or downloaded for the current item 
     */
    public long getCurrentFileBytesRead() {
        return new Long(currentFileBytesRead);
    }

    /**
     * @return The amount of uploaded or downloaded data per unit of time (seconds) 
     */
    public double getBandwidth() {
        return bandwidth;
    }

    /**
     *  @return The total number of files (or folders) for the Manager 
     */
    public int getFilesCount() {
        return filesCount;   
    }

    /**
     * An array shorter than 7 is still stored but leaves filesCount unchanged.
     */
    protected final void setStatusCounts(int[] statusCounts) {
        this.statusCounts = statusCounts;

        if(this.statusCounts.length >= 7) {
            this.filesCount = this.statusCounts[6];
        }
    }


    /**
     * @return  The number of files (or folders) currently selected for
     *          upload or download.
     */
    public int getSelectedFilesCount() {
        return selectedFilesCount;    
    }

    /**
     * @return the name of the current file being uploaded or downloaded. 
     */
    public String getCurrentFileName() {
        return currentFileName;
    }


    /**
     * @return  The number of the current item being uploaded or downloaded.
     */
    public int getCurrentFileIndex() {
        return currentFileIndex;
    }



    /**
     * Only session counters are cleared. totalSize, startTime, exactSize, the file counts and
     * statusCounts keep their values. The new rateSamples array drops all earlier rate history.
     */
    protected final void reset() {

        currentFileTotalSize = 0;
        bytesRead = 0;
        currentFileBytesRead = 0;
        bandwidth = 0;
        bytesSinceSample = 0;
        currentFileIndex = 0;
        currentFileName = "";
        lastSampleTime = 0;
        elapsedMillis = 0;
        averageRate = 0;
        
        rateSamples = new double[20];
        itemEventTime = 0;
        refreshTime = 0;

        sampleIndex = 0;

        Manager.getInstance(key).uploadHelper.reset();
    }


    /**
     * Adds numBytes to the session, current-item and since-sample totals. A new rate sample is
     * taken only when more than 100 ms have passed since the previous one.
     */
    protected final void addBytes(int numBytes) {

        bytesSinceSample += numBytes;
        currentFileBytesRead += numBytes;
        bytesRead += numBytes;

        // After reset lastSampleTime is 0, so the first call always samples over the whole clock
        // value; that rate comes out near 0 and lands in slot 0, which the average skips later.
        if((System.currentTimeMillis() - lastSampleTime) > 100) {

            alternate = !alternate;

            elapsedMillis = System.currentTimeMillis() - lastSampleTime;
            lastSampleTime = System.currentTimeMillis();

            // Bytes per millisecond for this sample window.
            double rate = (double) bytesSinceSample / elapsedMillis;

            rateSamples[sampleIndex] = rate;

            int total = 0;

            // Moves the ring's write position on, wrapping from 19 to 0, so the newest sample
            // overwrites the oldest.
            sampleIndex++;
            if(sampleIndex > 19) sampleIndex = 0;

            averageRate = 0;

            // Averages only positive samples, and skips slots 0 and 1 whenever the next write
            // position is past 2. Example: if the positive samples are 4 and 6, averageRate is 5
            // bytes/ms and bandwidth is 5000 bytes/s.
            for(int i = (sampleIndex > 2 ? 2 : 0); i < 20; i++) {
                if(rateSamples[i] > 0) {
                    averageRate += rateSamples[i];
                    total ++;
                }
            }

            if(total != 0) {
                averageRate /= total;
            } else {
                averageRate = 0;
            }

            // Converts bytes per millisecond to bytes per second.
            bandwidth = averageRate*1000;

            // Starts collecting bytes for the next sample window.
            bytesSinceSample = 0;
        }

    }

    /**
     * Returns true at most once per Common.ItemProgressEventTimeout ms. A true result stamps the
     * current time, so the next true needs a full timeout. After reset the stamp is 0, so the
     * first call is due.
     */
    protected final boolean isItemEventDue() {

        boolean result = (System.currentTimeMillis() - itemEventTime) >= Manager.getInstance(key).getParamLong("Common.ItemProgressEventTimeout");
        if(result) {
            itemEventTime = System.currentTimeMillis();
        }

        return result;
    }

    protected final boolean isRefreshDue() {
        // Same throttling as isItemEventDue, but with its own stamp and the
        // Common.ProgressRefreshTimeout setting.
        boolean result = (System.currentTimeMillis() - refreshTime) >= Manager.getInstance(key).getParamLong("Common.ProgressRefreshTimeout");
        if(result) {
            refreshTime = System.currentTimeMillis();
        }

        return result;
    }


    /**
     * @return the amount of data uploaded or downloaded so far, as a percentage of the
     *  <code>totalSize</code>, or 0 if <code>totalSize</code> is unknown.
     */
    public double getTotalPercent() {
        if(totalSize > 0) {
            // Example: 250 of 1000 bytes gives 25.0.
            return ((double)(bytesRead*100))/((double)totalSize);
        } else {
            return 0;
        }
    }

    /**
     * @return the amount of data uploaded or downloaded for the current item 
     * so far, as a percentage of the <code>currentFileTotalSize</code>
     * Returns 0 if <code>currentFileTotalSize</code> is unknown.
     */
    public double getCurrentFilePercent() {
        // Unlike getTotalPercent, any nonzero size, even a negative one, is used as the divisor.
        if(currentFileTotalSize != 0) {
            return ((double)(currentFileBytesRead*100))/((double)currentFileTotalSize);
        } else {
            return 0;
        }
    }

    /**
     * @return  The number of hours left until the upload or download ends.
     */
    public long getHoursLeft() {

        // Example: 3,725,000 bytes left at 1000 bytes/s gives 3725 s. That is 1 hour, 2 minutes
        // ((3725 − 3600) / 60) and 5 seconds (3725 % 60).
        return computeSecondsLeft() / 3600;
    }

    /**
     *  @return The whole number of minutes left until the upload or download ends (not including
     *  the hours left, in #LEFTHOUR# tag).
     */
    public long getMinLeft() {

        long secondsLeft = computeSecondsLeft();
        // Whole hours are removed before dividing, so the result stays between 0 and 59.
        return (secondsLeft - getHoursLeft()*3600)/60;
    }

    /**
     * @return  The whole number of seconds left until the upload or download ends (not including
     * the hours left, in #LEFTHOUR# tag or the minutes left, in the #LEFTMIN# tag).  
     */
    public long getSecLeft() {
        if((bandwidth > 0) && (totalSize > 0)) {
            long bytesLeft = totalSize - bytesRead;
            // Same quotient as computeSecondsLeft; the modulo keeps only the seconds part.
            long secondsLeft = bytesLeft / (long)bandwidth;

            return secondsLeft % 60;
        } else {
            return 0;
        }
    }

    /**
     * @return  The total number of seconds left until the upload or download ends. 
     */
    private long computeSecondsLeft() {
        if((bandwidth > 0) && (totalSize > 0)) {
            long bytesLeft = totalSize - bytesRead;
            // bandwidth is cut to whole bytes per second before the division, so the result is
            // whole seconds, rounded down.
            return bytesLeft / (long)bandwidth;
        } else {
            return 0;
        }
    }

    /**
     * @return The number of hours that have elapsed since the upload or download has started.
     */
    public long getHoursElapsed() {
        return computeSecondsElapsed() / 3600;
    }


    /**
     * @return the number of minutes that have elapsed (not including the hours).
     */
    public long getMinElapsed() {
        long secondsElapsed = computeSecondsElapsed();
        return (secondsElapsed - getHoursElapsed() * 3600) / 60;
    }


    /**
     * @return  the number of seconds that have elapsed (not including the hours and minutes).
     */
    public long getSecElapsed() {
        return computeSecondsElapsed() % 60;
    }


    /**
     * @return  the total number of seconds that have elapsed.
     */
    private long computeSecondsElapsed() {
        // Measured up to lastSampleTime, not the current clock, so elapsed time moves only when
        // addBytes takes a sample.
        if(lastSampleTime >= startTime && startTime > 0) {
            return (lastSampleTime - startTime) / 1000;
        } else {
            return 0;
        }
    }

    /**
     * @return  the formatted status message accordingly with the Upload.ProgressArea.StatusMessage.Uploading or 
     * Download.ProgressArea.StatusMessage.Downloading parameters (depending on which manager is running)
     * 
     */
    public String getFormattedStatus() {

        // Common.UploadMode decides which template is used.
        if(!Manager.getInstance(key).getParamBool("Common.UploadMode")) {
            return expandPlaceholders(Manager.getInstance(key).getParam("Download.ProgressArea.StatusMessage.Downloading"));
        } else {
            return expandPlaceholders(Manager.getInstance(key).getParam("Upload.ProgressArea.StatusMessage.Uploading"));
        }
    }


    /**
     * Replaces placeholders with current values.
     */
    protected final String expandPlaceholders(String message) {

        try {
            String result = message;

            // Each placeholder is replaced with replaceAll, which reads the placeholder as a regex
            // and replaces every occurrence.
            if(message.indexOf("#TOTALSIZE#") >= 0) {
                // Only a negative size prints N/A; a zero size is still formatted.
                if(totalSize >= 0) {
                    if(exactSize) {
                        result = result.replaceAll("#TOTALSIZE#", AppUtils.formatSize(key, totalSize));
                    } else {
                        result = result.replaceAll("#TOTALSIZE#", "> " + AppUtils.formatSize(key, totalSize));
                    }
                } else {
                    result = result.replaceAll("#TOTALSIZE#", "N/A");
                }
            }

            if(result.indexOf("#TOTALPERCENT#") >= 0) {
                result = result.replaceAll("#TOTALPERCENT#", String.format("%.2f", new Object[]{getTotalPercent()}));
            }

            if(result.indexOf("#CURFILEPERCENT#") >= 0) {
                result = result.replaceAll("#CURFILEPERCENT#", String.format("%.2f", new Object[]{getCurrentFilePercent()}));
            }

            if(result.indexOf("#FILESNUM#") >= 0) {
                // Shows the current item index over the selected count, for example "3/10".
                result = result.replaceAll("#FILESNUM#", currentFileIndex + "/" + selectedFilesCount);
            }


            if(result.indexOf("#FILESCOUNT#") >= 0) {
                result = result.replaceAll("#FILESCOUNT#", String.valueOf(filesCount));
            }

            if(result.indexOf("#SELECTEDFILESCOUNT#") >= 0) {
                result = result.replaceAll("#SELECTEDFILESCOUNT#", String.valueOf(selectedFilesCount));
            }

            // Left as it is when statusCounts is missing or has fewer than 7 entries.
            if(result.indexOf("#COMPLETEFILESCOUNT#") >= 0 && statusCounts != null && statusCounts.length >= 7) {
                result = result.replaceAll("#COMPLETEFILESCOUNT#", String.valueOf(statusCounts[2]));
            }

            if(result.indexOf("#RATEVALUE#") >= 0) {
                // bandwidth is cut to whole bytes per second before formatting.
                result = result.replaceAll("#RATEVALUE#", String.valueOf(AppUtils.formatSize(key, (long) bandwidth)));
            }

            if(result.indexOf("#LEFTHOUR#") >= 0) {
                // %02d pads to two digits, so 5 becomes "05".
                result = result.replaceAll("#LEFTHOUR#", String.format("%02d", new Object[]{getHoursLeft()}));
            }

            if(result.indexOf("#LEFTMIN#") >= 0) {
                result = result.replaceAll("#LEFTMIN#", String.format("%02d", new Object[]{getMinLeft()}));
            }

            if(result.indexOf("#LEFTSEC#") >= 0) {
                result = result.replaceAll("#LEFTSEC#", String.format("%02d", new Object[]{getSecLeft()}));
            }

            if(result.indexOf("#ELAPSEHOUR#") >= 0) {
                result = result.replaceAll("#ELAPSEHOUR#", String.format("%02d", new Object[]{getHoursElapsed()}));
            }

            if(result.indexOf("#ELAPSEMIN#") >= 0) {
                result = result.replaceAll("#ELAPSEMIN#", String.format("%02d", new Object[]{getMinElapsed()}));
            }

            if(result.indexOf("#ELAPSESEC#") >= 0) {
                result = result.replaceAll("#ELAPSESEC#", String.format("%02d", new Object[]{getSecElapsed()}));
            }

            if(result.indexOf("#FILENAME#") >= 0) {
                result = result.replaceAll("#FILENAME#", Matcher.quoteReplacement(AppUtils.formatFileName(currentFileName)));
            }


            return result;

        } catch(Exception ex) {
            // Any exception during expansion is logged, and the template is returned unexpanded.
            DebugLog.log(ex.getMessage());
            return message;
        }

    }


}
