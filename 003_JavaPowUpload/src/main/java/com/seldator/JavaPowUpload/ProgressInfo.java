package com.seldator.JavaPowUpload;

/**
 * Upload/download progress information data.
 */
public class ProgressInfo {

    /**
     * Mode values compared against the private mode field; MODE_COMPRESS switches totals and file
     * counts to the compress figures.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_COMPRESS = 1;
    protected long totalBytes = 0;
    protected long currentFileTotalSize = 0;
    private long bytesRead = 0;
    protected long currentFileBytesRead = 0;
    protected long startTime = 0;
    protected double bandwidth = 0;

    protected int currentFileIndex = 0;
    protected int filesCount = 0;
    protected int compressFilesCount = 0;
    protected long compressTotalSize = 0;
    protected int selectedFilesCount = 0;
    protected int pendingCount = 0;
    protected String currentFileName = "";
    protected String currentFileId = "";
    protected boolean sampleToggle = true;
    protected boolean showExactTotal = true;
    protected boolean paused = false;

    /**
     * Start of the current bandwidth sample window in System.nanoTime() units; addBytes restarts
     * it after each recorded sample.
     */
    long chunkStartNanos = 0;

    private long lastItemEventMillis = 0;
    private long lastRefreshMillis = 0;
    private long chunkElapsedNanos = 0;
    //holds upload bandwidth samples
    private double[] bandwidthSamples;
    private double averageRate = 0;

    private int sampleIndex = 0;
    private int chunkBytes = 0;
    private int[] statistics = null;
    private int mode = 0;
    private String id;
    private long lastTimeMillis = 0;

    /**
     * <p/>
     * Save Manager id
     *
     * @param inst Manager id
     */
    protected ProgressInfo(String inst) {
        // Set the id before reset(), because reset() looks up the Manager by this id.
        id = inst;
        reset();
    }

    /**
     * Resets the progress and sets the mode.
     */
    protected void setMode(int m) {
        // Reset comes first so counters and bandwidth samples from the previous mode do not carry
        // into the new one.
        reset();
        mode = m;
    }


    protected int getMode() {
        return mode;
    }

    /**
     * @return Double: total number of bytes to be downloaded or uploaded.
     */
    public double getTotalSize() {
        // A total of zero or less is reported as 0.
        if (getActiveTotal() > 0) {
            return getActiveTotal();
        }
        return 0;
    }

    /**
     * @return Double: total byte size for the current mode (compress total in compress mode,
     *         otherwise the transfer total).
     */
    private double getActiveTotal() {
        if (mode == MODE_COMPRESS) {
            return compressTotalSize;
        }
        return totalBytes;
    }

    /**
     * @param size total number of bytes to be downloaded or uploaded.
     */
    public void setTotalBytes(long size) {
        totalBytes = size;
    }

    /**
     * @return Double: the number of bytes to be downloaded or uploaded for a current file.
     */
    public double getCurrentFileTotalSize() {
        return currentFileTotalSize;
    }


    /**
     * @return Number of bytes already downloaded or uploaded.
     */
    public double getBytesRead() {
        return bytesRead;
    }

    public void setBytesRead(double b) {
        bytesRead = (long) b;
    }

    /**
     * @return number of bytes already downloaded or uploaded for current file.
     */
    public double getCurrentFileBytesRead() {
        // The value is always whole bytes, returned as a double.
        return (new Long(currentFileBytesRead)).longValue();
    }

    /**
     * @return Current upload/download speed (bytes/sec).
     */
    public double getBandwidth() {
        return bandwidth;
    }

    /**
     * @return number of files to be downloaded or uploaded during whole session.
     */
    public int getFilesCount() {
        if (mode == MODE_COMPRESS) {
            return compressFilesCount;
        }
        return filesCount;
    }

    public void setFilesCount(int count) {
        filesCount = count;
    }

    protected void setStatistics(int[] status) {
        // The array reference is kept, not copied, and replaceTokens reads it later. Indexes 6, 7
        // and 8 are read only when the array is long enough; with a shorter array the previous
        // counts stay as they were.
        statistics = status;
        if (statistics.length >= 7) {
            filesCount = statistics[6];
        }
        if (statistics.length >= 8) {
            compressFilesCount = statistics[7];
        }
        if (statistics.length >= 9) {
            compressTotalSize = statistics[8];
        }
    }

    /**
     * @return number of checked files ready for to be downloaded or uploaded
     */

    public int getSelectedFilesCount() {
        return selectedFilesCount;
    }

    /**
     * @return current file name or path
     */

    public String getCurrentFileName() {
        return currentFileName;
    }

    public String getCurrentFileId() {
        return currentFileId;
    }

    public FileItem getCurrentFile() {
        // Looks the current file up by id in the Manager's item tree.
        return Manager.getInstance(id).getItemTree().getItem(currentFileId);
    }

    /**
     * @return Index of the current file being uploaded or downloaded
     */

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }


    /**
     * Clears per-transfer progress and sampling state and the Manager's transferStats. totalBytes,
     * filesCount and startTime are not touched here.
     */
    protected void reset() {
        currentFileTotalSize = 0;
        bytesRead = 0;
        currentFileBytesRead = 0;
        bandwidth = 0;
        chunkBytes = 0;
        currentFileIndex = 0;
        currentFileName = "";
        currentFileId = "";
        chunkStartNanos = 0;
        chunkElapsedNanos = 0;
        averageRate = 0;
        // A new 50-slot sample ring, so the average starts from empty.
        bandwidthSamples = new double[ 50 ];
        lastItemEventMillis = 0;
        lastRefreshMillis = 0;
        sampleIndex = 0;
        Manager.getInstance(id).transferStats.reset();
    }

    /**
     * Insert new sample into bandwidth array and calculate the average of its
     * non-zero elements, skipping the first 2 once more than 2 samples are stored
     */
    private void recordSample(double sample) {
        // The sample arrives in bytes per nanosecond; times 1e6 stores bytes per millisecond. For
        // example, 500000 bytes in 0.1 s is 0.005 B/ns, stored as 5000.
        bandwidthSamples[ sampleIndex ] = sample * 1e6;
        sampleIndex++;

        final int minBwSampleIndex = 2;
        int k = 0;
        // Wrap round so the buffer keeps only the last 50 samples.
        if (sampleIndex > bandwidthSamples.length - 1) {
            sampleIndex = 0;
        }
        averageRate = 0;
        int startingIndex = 0;
        if (sampleIndex > minBwSampleIndex) {
            startingIndex = 2; //discard first two samples
        }

        // Zero slots are not yet filled, so skipping them averages only real samples. The loop
        // bound 50 matches the buffer size set in reset().
        for (int i = startingIndex; i < 50; i++) {
            if (bandwidthSamples[ i ] > 0) {
                averageRate += bandwidthSamples[ i ];
                k++;
            }
        }
        if (k != 0) {
            averageRate = averageRate / k;
        }
        else {
            averageRate = 0;
        }
    }

    /**
     * Updates the bandwidth from the average rate and sleeps as needed to enforce the bandwidth limit.
     */

    private void throttle() {
        // Bytes per millisecond times 1e3 gives bytes per second, so the stored 5000 becomes
        // 5,000,000 B/s.
        bandwidth = averageRate * 1e3;
        double mBandwidthLimitParam = Manager.getInstance(id).getParamDouble("Common.BandwidthLimit");
        long sleepTime = 0;
        double total = 0;
        int index = 0;
        if (sampleIndex == 0) {
            index = bandwidthSamples.length - 1;
        }
        else {
            index = sampleIndex - 1;
        }
        total = bandwidthSamples[ index ] * 1000;

        /* bandwidth limit = 4000, let's say
        bandwidth if 8000, sleep for half a second
        bandwidth if 16000, sleep for 3/4 of a second
        bandwidth if 32000, sleep for 7/8 of a second, etc
        */
        if (mBandwidthLimitParam > 0 && bandwidth > mBandwidthLimitParam) //throttle upload if needed
        {
            try {
                // Sleep for the share of the second that is over the limit. With a limit of 4000
                // and a bandwidth of 8000 that is (4000/8000)*1000 = 500 ms.
                sleepTime = (long) ((bandwidth - mBandwidthLimitParam) / bandwidth * 1000);
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            }
            catch (InterruptedException e) {
                // An interrupt only ends the sleep early. It is logged and the transfer goes on.
                e.printStackTrace();
            }
        }
    }

    /**
     * add number of successfully transferred bytes and sleep as necessary to enforce speed Limit
     */
    protected void addBytes(int b) {

        // All three counters are updated on every call, whether or not a sample is taken.
        chunkBytes += b;
        currentFileBytesRead += b;
        bytesRead += b;

        //calculate chunk sample every 100ms
        if (System.nanoTime() - chunkStartNanos > 10) {
            sampleToggle = !sampleToggle;
            chunkElapsedNanos = System.nanoTime() - chunkStartNanos;
            // A sample is recorded only once more than 0.1 s (1e8 ns) has passed since the window
            // began. Bytes keep building up in chunkBytes until then.
            if (chunkElapsedNanos > 0.1e9) {
                chunkStartNanos = System.nanoTime();  //we are going to reset it
                // The elapsed time shown is measured to this moment, so it only moves forward when
                // a sample is recorded.
                lastTimeMillis = System.currentTimeMillis();
                Logger.log("Chunk:" + chunkBytes + " Time (ms):" + chunkElapsedNanos);

                recordSample(chunkBytes / (double) chunkElapsedNanos);
                chunkBytes = 0;
            }

            throttle();
        }

    }

    protected boolean isItemEventDue() {

        if ((System.currentTimeMillis() - lastItemEventMillis) >= Manager.getInstance(id).getParamLong("Common.ItemProgressEventTimeout")) {
            lastItemEventMillis = System.currentTimeMillis();
            return true;
        }
        else {
            return false;
        }
    }

    protected boolean isRefreshDue() {
        // Always due at 100%, so the final state is shown even inside the refresh timeout.
        if (getTotalPercent() == 100 || System.currentTimeMillis() - lastRefreshMillis >= Manager.getInstance(id).getParamLong("Common.ProgressRefreshTimeout")) {

            lastRefreshMillis = System.currentTimeMillis();
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * @return % of the whole download or upload completed.
     */
    public double getTotalPercent() {
        if (getActiveTotal() > 0) {
            // Example: 2,500,000 of 10,000,000 bytes gives 25.0.
            return bytesRead * 100 / getActiveTotal();
        }
        return 0;
    }

    /**
     * @return % of the current file download or upload completed.
     */
    public double getCurrentFilePercent() {
        if (currentFileTotalSize != 0) {
            return (double) (currentFileBytesRead * 100) / currentFileTotalSize;
        }
        return 0;
    }

    /**
     * @return how many hours left.
     */
    public double getHoursLeft() {
        return (long) getSecondsLeft() / 3600;
    }

    /**
     * @return how many min left after hours
     */
    public double getMinLeft() {
        // Example: 3725 s left gives 1 hour, then (3725 - 3600) / 60 = 2 minutes, and getSecLeft
        // gives 5.
        return (long) (getSecondsLeft() - getHoursLeft() * 3600) / 60;
    }

    /**
     * @return how many sec left after hours and min
     */
    public double getSecLeft() {
        if (bandwidth > 0 && getActiveTotal() > 0) {
            return (long) ((getActiveTotal() - bytesRead) / (long) bandwidth) % 60;
        }
        else {
            return 0;
        }
    }

    /**
     * @return how many seconds left.
     */
    private double getSecondsLeft() {
        if (bandwidth > 0 && getActiveTotal() > 0) {
            // Whole seconds, with bandwidth cut to a long. 10,000,000 bytes left at 250,000 B/s
            // gives 40. It is 0 while bandwidth or the total is not positive.
            return (long) ((getActiveTotal() - bytesRead) / (long) bandwidth);
        }
        else {
            return 0;
        }
    }

    /**
     * @return how many hours elapsed.
     */
    public double getHoursElapsed() {
        return (long) getSecondsElapsed() / 3600;
    }

    /**
     * @return how many min elapsed after hours
     */
    public double getMinElapsed() {
        return (long) (getSecondsElapsed() - getHoursElapsed() * 3600) / 60;
    }

    /**
     * @return how many sec elapsed after hours and min
     */
    public double getSecElapsed() {
        return getSecondsElapsed() % 60;
    }

    /**
     * @return how many seconds elapsed.
     */
    public double getSecondsElapsed() {
        if (lastTimeMillis >= startTime && startTime > 0) {
            // The long division drops partial seconds. The result stays 0 until startTime is set
            // to a positive value.
            return (lastTimeMillis - startTime) / 1000;
        }
        else {
            return 0;
        }

    }

    /**
     * @return status text
     */
    public String getFormattedStatus() {

        if (mode == MODE_COMPRESS) {
            return replaceTokens(Manager.getInstance(id).getParam("Upload.ProgressArea.StatusMessage.Compress"));

        }
        else {

            if (!Manager.getInstance(id).getParamBool("Common.UploadMode")) {
                return replaceTokens(Manager.getInstance(id).getParam("Download.ProgressArea.StatusMessage.Downloading"));

            }
            else {
                return replaceTokens(Manager.getInstance(id).getParam("Upload.ProgressArea.StatusMessage.Uploading"));
            }
        }
    }

    /**
     * Replace tokens in the input string.
     *
     * @return String with replaced tokens, or the input string on error
     */
    protected String replaceTokens(String str) {

        // Any exception, including a null str, is logged and the input is returned unchanged.
        try {
            String result = str;
            if (result.indexOf("#TOTALSIZE#") >= 0) {
                // A total of 0 still prints a size; "N/A" is shown only for a negative total.
                if (getActiveTotal() >= 0) {
                    if (showExactTotal) {
                        result = result.replaceAll("#TOTALSIZE#", AppUtils.formatSize(id, getActiveTotal()));
                    }
                    else {
                        result = result.replaceAll("#TOTALSIZE#", "> " + AppUtils.formatSize(id, getActiveTotal()));
                    }

                }
                else {
                    result = result.replaceAll("#TOTALSIZE#", "N/A");
                }
            }


            if (result.indexOf("#TOTALPERCENT#") >= 0) {
                result = result.replaceAll("#TOTALPERCENT#", String.format("%.2f", getTotalPercent()));
            }

            if (result.indexOf("#CURFILEPERCENT#") >= 0) {
                result = result.replaceAll("#CURFILEPERCENT#", String.format("%.2f", getCurrentFilePercent()));
            }

            if (result.indexOf("#FILESNUM#") >= 0) {
                result = result.replaceAll("#FILESNUM#", currentFileIndex + "/" + selectedFilesCount);
            }

            if (result.indexOf("#FILESCOUNT#") >= 0) {
                result = result.replaceAll("#FILESCOUNT#", String.valueOf(getFilesCount()));
            }

            if (result.indexOf("#SELECTEDFILESCOUNT#") >= 0) {
                result = result.replaceAll("#SELECTEDFILESCOUNT#", String.valueOf(selectedFilesCount));
            }

            // If statistics are missing or too short, the token is left in the text as it is.
            if (result.indexOf("#COMPLETEFILESCOUNT#") >= 0 && statistics != null && statistics.length >= 7) {
                result = result.replaceAll("#COMPLETEFILESCOUNT#", String.valueOf(statistics[2]));
            }

            if (result.indexOf("#RATEVALUE#") >= 0) {
                result = result.replaceAll("#RATEVALUE#", AppUtils.formatSize(id, bandwidth) + "");
            }

            if (result.indexOf("#LEFTHOUR#") >= 0) {
                result = result.replaceAll("#LEFTHOUR#", String.format("%02d", (long) getHoursLeft()));
            }

            if (result.indexOf("#LEFTMIN#") >= 0) {
                result = result.replaceAll("#LEFTMIN#", String.format("%02d", (long) getMinLeft()));
            }

            if (result.indexOf("#LEFTSEC#") >= 0) {
                result = result.replaceAll("#LEFTSEC#", String.format("%02d", (long) getSecLeft()));
            }


            if (result.indexOf("#ELAPSEHOUR#") >= 0) {
                result = result.replaceAll("#ELAPSEHOUR#", String.format("%02d", (long) getHoursElapsed()));
            }

            if (result.indexOf("#ELAPSEMIN#") >= 0) {
                result = result.replaceAll("#ELAPSEMIN#", String.format("%02d", (long) getMinElapsed()));
            }

            if (result.indexOf("#ELAPSESEC#") >= 0) {
                result = result.replaceAll("#ELAPSESEC#", String.format("%02d", (long) getSecElapsed()));
            }

            if (result.indexOf("#FILENAME#") >= 0) {
                result = result.replace("#FILENAME#", AppUtils.formatFileName(currentFileName));
            }

            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.log("replaceTokens : " + e.getMessage());
        }
        return str;
    }

}
