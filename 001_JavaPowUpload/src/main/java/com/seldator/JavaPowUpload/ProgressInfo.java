package com.seldator.JavaPowUpload;

/**
 * This class is responsible for progress monitoring.
 *
 */
public class ProgressInfo {
    /**
     * totalBytes is never cleared by reset(); it keeps the size set for the whole upload until the
     * owner changes it.
     */
    protected long totalBytes = 0L;
    protected long currentFileTotalBytes = 0L;
    protected long totalBytesRead = 0L;
    protected long currentFileBytesRead = 0L;
    protected long startTimer = 0L;
    protected double bandWidth = 0L;
    protected int currentFileIndex = 0;
    protected int filesCount = 0;
    protected int selectedFilesCount = 0;
    protected String currentFileName = "";

    //флаг - для перерисовки списка по тайм-ауту
    protected boolean flagPaint = true;
    /**
     * When false, the total size shown for #TOTALSIZE# is prefixed with "> " to mark it as a lower
     * bound.
     */
    protected boolean flagCorrectTotalSize = true;
    private long lastTime = 0L;
    private long lastTimeFireJSEvent = 0L;
    private long lastTimeRefreshProgress = 0L;
    private long timeSinseLastTime = 0L;
    /**
     * Ring buffer of the last 20 per-millisecond read rates; cnt is the next slot to write.
     */
    private double[] readSinseLastTimeArr;
    private double readSinseLastTime = 0;
    private int cnt = 0;
    private int readFragmentBytes = 0;
    private String uid;

    /**
     * Class constructor
     *
     */
    protected ProgressInfo(String id) {
        uid = id;

        // reset() calls Manager.getInstance(uid), so the Manager for this id must exist before a
        // ProgressInfo is built.
        reset();
        
    }

    /**
     * Returns size of all files what will be uploaded to server
     * @return total upload size in bytes
     */
    public long getTotalSize() {
        if(totalBytes > 0L) {
            return new Long(totalBytes);
        } else {
            return 0L;
        }
    }

    /**
     * Returns size of current uploading file
     * @return current file size in bytes
     */
    public long getCurrentFileTotalSize() {
        return currentFileTotalBytes;
    }

    /**
     * Returns sum of bytes what have been uploaded by upload process to server
     * @return total bytes sended to server
     */
    public long getBytesRead() {
        return totalBytesRead;
    }

    /**
     * Returns number of bytes what have been uploaded by upload process to server
     * @return current file bytes sended to server
     */
    public long getCurrentFileBytesRead() {
        return new Long(currentFileBytesRead);
    }

    /**
     * Returns connection band width
     * @return current band width
     */
    public double getBandwidth() {
        return bandWidth;
    }

    /**
     * Returns count of all selected files to upload
     * @return count of all selected files (if some folders was selected, that return count of files included to it)
     */
    public int getFilesCount() {
        return filesCount;
    }

    /**
     * Returns count of all selected files to upload (displayed in browser list)
     * @return count of all selected files (if some folders was selected, that return count of files, not include files from folder)
     */
    public int getSelectedFilesCount() {
        return selectedFilesCount;
    }

    /**
     * Returns name of current uploading file
     * @return name of current uploading file
     */
    public String getCurrentFileName() {
        return currentFileName;
    }

    /**
     * Returns index of current uploading file
     * @return index of current uploading file
     */
    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    /**
     * Resets all information counters
     */
    protected void reset() {
        currentFileTotalBytes = 0L;
        totalBytesRead = 0L;
        currentFileBytesRead = 0L;
        startTimer = 0L;
        bandWidth = 0L;
        readFragmentBytes = 0;
        currentFileIndex = 0;
        currentFileName = "";

        lastTime = 0L;
        timeSinseLastTime = 0L;
        readSinseLastTime = 0L;
        readSinseLastTimeArr = new double[20];
        
        lastTimeFireJSEvent = 0L;
        lastTimeRefreshProgress = 0L;
        
        cnt = 0;

        // Starting a fresh progress run also clears the auth state held by this applet's Manager.
        Manager.getInstance(uid).auth.clear();
    }

    //устанавливаем прочитанный байт кол-во за timeSinseLastTime интервал - записываем в массив и усредняем чтоб отдалить резкие скачки
    private void setReadSinseLastTime(double countbytes) {
        // Write before advancing cnt, so cnt always points at the oldest slot after the call.
        readSinseLastTimeArr[cnt] = countbytes;

        int notnull = 0;

        ++cnt;
        // Wraps after slot 19, matching the array length of 20 allocated in reset().
        if(cnt > 19) {
            cnt = 0;
        }

        this.readSinseLastTime = 0L;
        int start = 0;
        // Once more than two samples have been written in this lap, slots 0 and 1 are left out of
        // the average.
        if(cnt > 2) {
            start = 2;
        }
        for(int i = start; i < 20; ++i) {
            // Zero slots count as empty, so a stalled interval with no bytes does not pull the
            // average down.
            if(readSinseLastTimeArr[i] > 0L) {
                this.readSinseLastTime += readSinseLastTimeArr[i];
                ++notnull;
            }
        }

        if(notnull != 0) {
            // Example: samples 40, 60 and 0 give (40 + 60) / 2 = 50 bytes per ms.
            this.readSinseLastTime = this.readSinseLastTime/(double)(notnull);
        } else {
            this.readSinseLastTime = 0L;
        }
    }

    //устанавливаем BandWidth в Б/сек
    private void setBandWidth() {
        //умножаем на 1000 для получения секунд
        this.bandWidth = (this.readSinseLastTime*1000);
    }

    //устанавливаем прочитанный байт и остальные параметры
    protected void setReadChunk(int readChunkSize) {
        this.readFragmentBytes += readChunkSize;
        this.currentFileBytesRead += readChunkSize;
        this.totalBytesRead += readChunkSize;

        // Rates are resampled at most about every 100 ms; chunks in between only add to
        // readFragmentBytes.
        if((System.currentTimeMillis() - this.lastTime) > 100) {
            //перерисовываем список
            //меняем флаг
            this.flagPaint = !this.flagPaint;
            //время прошедшее с прошлой операции в мсек
            this.timeSinseLastTime = (System.currentTimeMillis() - this.lastTime);

            this.lastTime = System.currentTimeMillis();
            //прочитано с последнего раза за предыдущий интервал
            //приводим результат к виду: прочитанно за 1 мсек (целочисленное деление)
            this.setReadSinseLastTime((double) this.readFragmentBytes / this.timeSinseLastTime);
            //считаем bandwidth
            this.setBandWidth();

            // Clear the fragment only after it has been turned into a rate, or bytes from the next
            // interval would mix in.
            this.readFragmentBytes = 0;
        }
    }

    //проверяем можно ли вызвать очередной раз обработчики событий ItemProgressEvent
    protected boolean canFireJSEvent() {
        // Throttles ItemProgressEvent handlers to one call per Common.ItemProgressEventTimeout ms;
        // a true result also restarts the wait.
        if((System.currentTimeMillis() - this.lastTimeFireJSEvent) >= Manager.getInstance(this.uid).getParamLong("Common.ItemProgressEventTimeout")) {
            this.lastTimeFireJSEvent = System.currentTimeMillis();

            return true;
        } else
            return false;
    }

    //проверяем можно ли обновить визуальную информцию о прогрессе загрузки
    protected boolean canRefreshProgress() {
        // Same throttle for visual refresh, using Common.ProgressRefreshTimeout ms.
        if((System.currentTimeMillis() - this.lastTimeRefreshProgress) >= Manager.getInstance(uid).getParamLong("Common.ProgressRefreshTimeout")) {
            this.lastTimeRefreshProgress = System.currentTimeMillis();

            return true;
        } else
            return false;
    }

    /**
     * Returns filled in percents persent from all files uploading process
     * @return filled in upload process
     */
    public double getTotalPercent() {
        if(totalBytes > 0) {
            // Long arithmetic, so the percent is a whole number: 333 of 1000 bytes gives 33.0.
            return (totalBytesRead * 100 / totalBytes);
        } else {
            return 0.0;
        }
    }

    /**
     * Returns filled in percents persent from currently uploading file
     * @return filled in upload process
     */
    public double getCurrentFilePercent() {
        if(currentFileTotalBytes != 0) {
            return (currentFileBytesRead * 100 / currentFileTotalBytes);
        } else {
            return 0.0;
        }
    }

    /**
     * Returns approximate count of left hours of the current upload
     * @return approximate count of left hours of the current upload
     */
    public long getHoursLeft() {
        long result = getMinLeft();
        if(result > 0)
            result = result / 60;
        else
            result = 0;

        return result;
    }

    /**
     * Returns approximate count of left minutes of the current upload
     * @return approximate count of left minutes of the current upload
     */
    public long getMinLeft() {
        long result = 0;

        if(bandWidth != 0L && totalBytes > 0) {
            // Whole minutes left: 600000 bytes at 1000 B/s is 600 s, which gives 10.
            result = ((totalBytes - totalBytesRead) / (long)bandWidth) / 60;
        }
        return result;
    }

    /**
     * Returns approximate count of left seconds of the current upload
     * @return approximate count of left seconds of the current upload
     */
    public long getSecLeft() {
        long result = 0;

        if(bandWidth > 0 && totalBytes > 0) {
            // Seconds past the whole minute: 650 s left gives 50, to go with getMinLeft().
            result = ((totalBytes - totalBytesRead) / (long)bandWidth) % 60;
        }

        return result;
    }

    /**
     * Returns formatted upload status string
     * @return upload status String
     */
    public String getFormattedStatus() {
        if(!Manager.getInstance(uid).getParamBool("Common.UploadMode")) {
            return replaceTokens(Manager.getInstance(uid).getParam("Download.ProgressArea.StatusMessage.Downloading"));
        } else {
            return replaceTokens(Manager.getInstance(uid).getParam("Upload.ProgressArea.StatusMessage.Uploading"));
        }
    }

    //заменяем шаблоны в строке статуса
    protected String replaceTokens(String teamplate) {
        try {
            String result = teamplate;
            String totalSizeStr = "";

            //проверяем параметры указанные в шаблоне и заменяем из на правильные значения
            if(result.indexOf("#TOTALSIZE#") >= 0) {
                // A negative total shows as "N/A"; zero is still formatted as a size.
                if(totalBytes >= 0) {
                    if(flagCorrectTotalSize)
                        totalSizeStr = Common.formatBytes(uid, totalBytes);
                    else
                        totalSizeStr = "> " + Common.formatBytes(uid, totalBytes);
                } else
                    totalSizeStr = "N/A";

                result = Common.strReplace(result, "#TOTALSIZE#", totalSizeStr);
            }
            if(result.indexOf("#FILENAME#") >= 0)
                result = Common.strReplace(result, "#FILENAME#", this.currentFileName);
            if(result.indexOf("#TOTALPERCENT#") >= 0)
                result = Common.strReplace(result, "#TOTALPERCENT#", this.getTotalPercent() + "");
            if(result.indexOf("#CURFILEPERCENT#") >= 0)
                result = Common.strReplace(result, "#CURFILEPERCENT#", this.getCurrentFilePercent() + "");
            if(result.indexOf("#FILESNUM#") >= 0)
                result = Common.strReplace(result, "#FILESNUM#", this.currentFileIndex + "/" + this.filesCount);
            //файлов - всего
            if(result.indexOf("#FILESCOUNT#") >= 0)
                result = Common.strReplace(result, "#FILESCOUNT#", String.valueOf(this.filesCount));
            //кол-во отображаемых файлов (исключая те что в папках)
            if(result.indexOf("#SELECTEDFILESCOUNT#") >= 0)
                result = Common.strReplace(result, "#SELECTEDFILESCOUNT#", String.valueOf(this.selectedFilesCount));
            //bandWidth в K/сек
            if(result.indexOf("#RATEVALUE#") >= 0) {
                // Shown in whole KiB per second: 250000 B/s gives 244.
                result = Common.strReplace(result, "#RATEVALUE#", ((int)this.bandWidth / 1024) + "");
            }
            if(result.indexOf("#LEFTHOUR#") >= 0) {
                result = Common.strReplace(result, "#LEFTHOUR#", this.getHoursLeft() + "");
            }
            if(result.indexOf("#LEFTMIN#") >= 0) {
                result = Common.strReplace(result, "#LEFTMIN#", this.getMinLeft() + "");
            }
            if(result.indexOf("#LEFTSEC#") >= 0) {
                result = Common.strReplace(result, "#LEFTSEC#", this.getSecLeft() + "");
            }

            return result;
        }catch(Exception ex) {
            Debug.println(ex.getMessage());
        }

        return teamplate;
    }
}
