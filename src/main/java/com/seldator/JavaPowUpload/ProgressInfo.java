package com.seldator.JavaPowUpload;

/**
 * Handles information about upload/download/compression operations needed for the progress bar and other UI elements.
 */
public class ProgressInfo {

	public static int MODE_TRANSFER = 0;
	public static int MODE_COMPRESS = 1;
	
	protected long totalBytes = 0;
	protected long currentFileTotalSize = 0;
	private long bytesRead = 0;
	protected long currentFileBytesRead = 0;
	/** Bytes of the current file the server already holds, as the chunked check request reports. */
	protected long uploadedSize = 0;
	
	protected long startTime = 0;
	protected double bandwidth = 0;
	
	protected int currentFileIndex = 0;
	
	protected int filesCount = 0;
	protected int compressFilesCount = 0;
	protected long totalBytesFromArray = 0;
	
	protected int selectedFilesCount = 0;
	protected int sentCount = 0;
	
	protected String currentFileName = "";
	protected String currentFileId = "";
	
	protected boolean bandwidthToggle = true;
	protected boolean showPlainSize = true;
	protected boolean cancelled = false;
	protected boolean idle = true;
	long sampleStartNanos=0;
	private long lastItemEventTime = 0;
	private long lastRefreshTime = 0;
	private long lastChunkNanos=0;
	private double[] rateSamples;
	private double averageRate=0;
	private int sampleIndex=0;
	private int bytesInWindow=0;
	private int[] statusCounts=null;
	private int mode = MODE_TRANSFER;
	private String managerKey;
	
	private long endTimeMillis = 0;
	
	protected ProgressInfo(String managerKey){
		this.managerKey = managerKey;
		reset();
	}
	/**
	 * Resets the progress stats and sets the current mode (transfer or compression).
	 * @param mode
	 */
	protected void setMode(int mode){
		// reset runs before the new mode is stored, so stats from the previous mode never carry
		// over.
		reset();
		this.mode = mode;
	}
	
	protected int getMode(){
		return mode;
	}
	
	/**
	 * Returns the total size of upload in bytes.
	 */
	public double getTotalSize() {
		if (getRawTotalSize()>0){
			return getRawTotalSize(); 
		}else{
			return 0.0;
		}
		
	}
	
	private double getRawTotalSize(){
		if (mode == MODE_COMPRESS) {
			return totalBytesFromArray;
		}
		else{
			return totalBytes;
		}				
	}
	
	/**
	 * Sets the total size of upload in bytes.
	 */	
	public void setTotalBytes (long totalBytes) {
			this.totalBytes=totalBytes;
	}
	
	/**
	 * Returns the size of the current file being uploaded in bytes.
	 */
	public double getCurrentFileTotalSize() {
		return currentFileTotalSize;
	}
	
	/**
	 * Returns the total number of bytes sent since the upload started.
	 */
	public double getBytesRead() {
		return bytesRead;
	}
	
	/**
	 * Sets the total number of bytes sent since the upload started.
	 */
	public void setBytesRead(double bytes) {
	    bytesRead = (long)bytes;
	}
	
	/**
	 * Returns the total number of bytes sent for the current file from the beginning of the current file upload
	 */
	public double getCurrentFileBytesRead() {
		return new Long(currentFileBytesRead).longValue();
	}
	
	/**
	 * Returns the overall rate of current upload in bytes per second
	 */
	public double getBandwidth() {
		return bandwidth;
	}
	
	
	
	/**
	 * Returns the number of files, or the number of files to compress in compression mode.
	 */
	public int getFilesCount() {
		if (mode == MODE_COMPRESS) return compressFilesCount;
		else return filesCount;
	}
	
	
	public void setFilesCount(int count){
		filesCount = count;
	}
	
	/**
	 * Reads the counts by position: slot 6 is the file count, 7 the compress file count and 8 the
	 * compressed total. Each is taken only if the array is long enough, and slot 2 is read later
	 * for completed files.
	 */
	protected void setStats(int statusCounts[]){
		this.statusCounts = statusCounts;
		if (this.statusCounts.length>=7){
			filesCount = this.statusCounts[6];	
		}
		if (this.statusCounts.length>=8){
			compressFilesCount = this.statusCounts[7];		
		}
		if (this.statusCounts.length >= 9){
			totalBytesFromArray = this.statusCounts[8];
		}
	}
	
	/**
	 * Returns the number of files selected for upload.
	 */
	public int getSelectedFilesCount() {
		return selectedFilesCount;
	}
	
	/**
	 * Returns the file currently being uploaded.
	 */
	public String getCurrentFileName() {
		return currentFileName;
	}
	
	/**
	 * Returns the id of the file currently being uploaded.
	 */
	public String getCurrentFileId() {
		return currentFileId;
	}
		
	/**
	 * Returns the UploadListItem of the file currently being uploaded.
	 */
	public UploadListItem getCurrentFile() {
		 return Manager.getInstance(managerKey).getFileListPanel().getItemById(currentFileId);
	}	
	
	/**
	 * Returns the index of the current file being uploaded.
	 */
	public int getCurrentFileIndex() {
		return currentFileIndex;
	}
	
	/**
	 * Resets the progress stats.
	 */
	protected void reset() {
		currentFileTotalSize = 0;
		bytesRead = 0;
		currentFileBytesRead = 0;
		bandwidth = 0;
		
		bytesInWindow=0;
		currentFileIndex = 0;
		currentFileName = "";
		currentFileId = "";

		sampleStartNanos=0;
		lastChunkNanos=0;
		averageRate=0;			
		rateSamples = new double[50];
		lastItemEventTime = 0;
		lastRefreshTime = 0;
		sampleIndex = 0;

	}
	
	private void recordRate(double rate){		
		// Each sample is bytes per nanosecond scaled by one million, so the slot holds bytes per
		// millisecond. 50 bytes in 1 ms (0.05 bytes/ns) is stored as 50000.
		rateSamples[sampleIndex] = rate * 1000000D;
		sampleIndex++;
		// The 50 slots form a ring buffer, so the oldest sample is overwritten once the index
		// wraps back to 0.
		if(sampleIndex>49){
			sampleIndex = 0;
		}
		averageRate = 0D;
		int positiveCount=0;
		int samplesToAverage=50;
		int minIndex=0;
		
		// skips the first two slots once the index has moved past them
		if(sampleIndex>2){
			minIndex=2;
		}
		// Only positive samples are averaged, so empty slots after a reset and zero-rate windows
		// don't pull the average down.
		for (int i=minIndex;i<samplesToAverage;i++){
			if (rateSamples[i] > 0){
				averageRate += rateSamples[i]; 
				positiveCount++;
			}
		}
		// When there are no positive samples yet, the average stays 0 rather than dividing by
		// zero.
		if (positiveCount == 0){
			averageRate = 0;
		}
		else{
			averageRate = averageRate / (double)positiveCount;
		}
	}
	
	private void throttle(){
		// averageRate is in bytes per millisecond, so multiplying by 1000 gives bytes per second
		// for bandwidth and the time-left estimates.
		bandwidth = averageRate*1000D;
		double userLimit = Manager.getInstance(managerKey).getParamDouble("Common.BandwidthLimit");

		double currentBandwidth = 0D;
		long timeMs=0;
		
		// The most recent sample sits just behind sampleIndex; at index 0 it is the last slot, 49,
		// after a wrap.
		if (sampleIndex==0){
			currentBandwidth = rateSamples[49] * 1000D;
		}
		else{
			currentBandwidth = rateSamples[sampleIndex - 1] * 1000D;
		}
		
		// Throttling applies only when a positive limit is set and the averaged rate exceeds it.
		// With a limit of 1000 and a bandwidth of 1250, the sleep is (250/1250)*1000 = 200 ms.
		if( userLimit > 0D && bandwidth > userLimit){
			try{
				Logger.write("Rate limit is "+userLimit+" current bw is "+currentBandwidth+" overage bw is "+bandwidth+" time spent on last chunk is "+lastChunkNanos);
				// sleep for the share of a second by which the limit is exceeded
				long timeToAdjustMs = (long) (((bandwidth-userLimit)/bandwidth)*1000d);
				if(timeToAdjustMs > 0){
					Thread.sleep(timeToAdjustMs);
				}
			}catch (InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts bytes toward the totals and closes a rate window when more than 100 ms has passed
	 * since the window began. It then throttles on every call past the tiny lap check, so the
	 * caller thread can block here.
	 */
	protected void addBytes(int bytes) {
		bytesInWindow += bytes;
		currentFileBytesRead += bytes;
		bytesRead += bytes;
		long sampleLap = System.nanoTime()-sampleStartNanos;
		
		if( sampleLap > 10 ){
			bandwidthToggle = !bandwidthToggle;
			lastChunkNanos=System.nanoTime()-sampleStartNanos;
			
			// A sample is recorded only for windows longer than 100 ms, which keeps each rate from
			// being based on a very short timing.
			if(lastChunkNanos>100000000){
				sampleStartNanos=System.nanoTime();
				// endTimeMillis is updated only when a window closes, so the elapsed time advances
				// in steps of at least 100 ms.
				endTimeMillis = System.currentTimeMillis();
				double bw = (double)bytesInWindow/lastChunkNanos;				
				recordRate(bw);
				bytesInWindow=0;
			}
			throttle();
			
		}
	}
	
	protected boolean isItemEventDue(){
		
		// This check also stamps the time, so each call that returns true starts a new timeout
		// period.
		if (System.currentTimeMillis()-lastItemEventTime >= Manager.getInstance(managerKey).getParamLong("Common.ItemProgressEventTimeout")){
			lastItemEventTime = System.currentTimeMillis();
			return true;
		}
		else{
			return false;
		}
	}
	
	protected boolean isRefreshDue(){
		
		// At 100% a refresh is always due, so the final progress is shown even inside the timeout.
		if (getTotalPercent() == 100){
			lastRefreshTime = System.currentTimeMillis();
			return true;
		}
		
		if (System.currentTimeMillis()-lastRefreshTime < Manager.getInstance(managerKey).getParamLong("Common.ProgressRefreshTimeout")){
			return false;
		}
		lastRefreshTime = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * Returns the percentage of completion of the total upload.
	 */
	public double getTotalPercent() {
		if (getRawTotalSize()>0){
			// In compression mode the percentage is taken against the size from setStats, not
			// against totalBytes.
			return (bytesRead*100) / getRawTotalSize(); 
		}
		else{
			return 0.0;
		}
	}

	/**
	 * Returns the percentage of completion of the current file being uploaded.
	 */
	public double getCurrentFilePercent() {
		if (currentFileTotalSize != 0){
			return ((double)(currentFileBytesRead*100))/((double)currentFileTotalSize);
		}
		else{
			return 0.0;
		}		
	}
	
	/**
	 * Returns estimated number of hours left in the upload based on average bandwidth.
	 */
	public double getHoursLeft() {
		// Whole hours come from truncated seconds. For 7384 s left this gives 2.
		return (long)(getSecondsLeftRaw())/3600L;
	}
	
	/**
	 * Returns estimated number of minutes left in the upload based on average bandwidth.
	 */
	public double getMinLeft() {
		// This is the minutes that remain after whole hours. For 7384 s left, (7384 - 7200)/60 =
		// 3.
		return (long)((getSecondsLeftRaw()) - (getHoursLeft() * 3600))/60L;
	}
	
	/**
	 * Returns estimated number of seconds left in the upload based on average bandwidth.
	 */
	public double getSecLeft() {
		if (bandwidth > 0D && getRawTotalSize()>0){
			// Bandwidth is truncated to a long, so a rate below 1 byte/s, where bandwidth is still
			// > 0, would divide by zero.
			return (long)((getRawTotalSize()-bytesRead)/(long)bandwidth)%60L; 
		}
		else{
			return 0.0;
		}
	}
	
	private double getSecondsLeftRaw(){
		if (bandwidth > 0D && getRawTotalSize()>0){
			return (long)((getRawTotalSize()-bytesRead)/(long)bandwidth);
		}
		else{
			return 0.0;
		}
	}	
	
	/**
	 * Returns elapsed hours information for the current upload, or the last upload (if no upload is currently in progress).
	 */
	public double getHoursElapsed() {
		long seconds = (long)getSecondsElapsed();
		return seconds/3600L;
	}
	
	/**
	 * Returns elapsed minutes information for the current upload, or the last upload (if no upload is currently in progress).
	 */
	public double getMinElapsed() {
		long seconds = (long)getSecondsElapsed();
		return (long)(seconds - (getHoursElapsed() * 3600))/60L;
		
	}
	
	/**
	 * Returns the seconds part of the elapsed time for the current upload, or the last upload (if no upload is currently in
	 * progress).
	 */
	public double getSecElapsed() {
		long seconds = (long)getSecondsElapsed();
		return (seconds)%60;		
	}
	
	/**
	 * Returns the number of elapsed seconds for the current upload, or the last upload (if no upload is currently in
	 * progress).
	 */
	public double getSecondsElapsed() {
		// This returns 0 until startTime is set and an end time later than it has been recorded.
		// The value is whole seconds because long division is used.
		return (endTimeMillis-this.startTime >0 && this.startTime > 0)?(endTimeMillis-this.startTime)/1000:0;
	}
	
	/**
	 * Returns the upload status message with the tokens replaced with the relevant values.
	 * @return the upload status message.
	 */
	public String getFormattedStatus() {
		if (mode == MODE_COMPRESS){
			return replaceTokens(Manager.getInstance(managerKey).getParam("Upload.ProgressArea.StatusMessage.Compress"));			
		}
		else{
			if (!Manager.getInstance(managerKey).getParamBool("Common.UploadMode")){
				return replaceTokens(Manager.getInstance(managerKey).getParam("Download.ProgressArea.StatusMessage.Downloading"));
			}
			else{
				return replaceTokens(Manager.getInstance(managerKey).getParam("Upload.ProgressArea.StatusMessage.Uploading"));	
			}
		}			
	}
	
	/**
	 * Replaces the tokens in the template with the current progress values.
	 * @param tpl
	 * @return the template with the tokens replaced, or the template itself on error
	 */
	protected String replaceTokens(String tpl){
		try{
			String ret = tpl;
			if (ret.indexOf("#TOTALSIZE#")>=0){
				// getRawTotalSize is never negative for non-negative inputs, so the N/A branch is
				// reached only for a negative total.
				if (getRawTotalSize() >= 0){
					if (this.showPlainSize){
						ret = ret.replaceAll("#TOTALSIZE#", AppUtils.formatSize(managerKey, getRawTotalSize()));
					}
					else{
						ret = ret.replaceAll("#TOTALSIZE#", "> "+AppUtils.formatSize(managerKey, getRawTotalSize()));	
					}
					
				}
				else{
					ret = ret.replaceAll("#TOTALSIZE#", "N/A");
				}
				
			}
			if (ret.indexOf("#TOTALPERCENT#")>=0){
				ret = ret.replaceAll("#TOTALPERCENT#", String.format("%.2f", getTotalPercent()));	
			}
			if (ret.indexOf("#CURFILEPERCENT#")>=0){
				ret = ret.replaceAll("#CURFILEPERCENT#", String.format("%.2f", getCurrentFilePercent()));
			}
			if (ret.indexOf("#FILESNUM#")>=0){
				ret = ret.replaceAll("#FILESNUM#", ((Integer)this.currentFileIndex).toString()+"/"+((Integer)this.selectedFilesCount).toString());
			}
			if (ret.indexOf("#FILESCOUNT#")>=0){
				ret = ret.replaceAll("#FILESCOUNT#", ((Integer)getFilesCount()).toString());
			}
			if (ret.indexOf("#SELECTEDFILESCOUNT#")>=0){
				ret = ret.replaceAll("#SELECTEDFILESCOUNT#", ((Integer)this.selectedFilesCount).toString());
			}
			if (ret.indexOf("#COMPLETEFILESCOUNT#")>=0 && statusCounts!=null){
				// Slot 2 is read only when the array has at least 7 entries, the same length that
				// setStats needs for the file count.
				if (statusCounts.length >= 7){
					ret = ret.replaceAll("#COMPLETEFILESCOUNT#", ((Integer)statusCounts[2]).toString());	
				}				 
			}
			if (ret.indexOf("#RATEVALUE#")>=0){
				ret = ret.replaceAll("#RATEVALUE#", new StringBuilder().append(AppUtils.formatSize(managerKey, bandwidth)).toString());
			}
			if (ret.indexOf("#LEFTHOUR#")>=0){
				ret = ret.replaceAll("#LEFTHOUR#", String.format("%02d", (long)getHoursLeft()));
			}
			if (ret.indexOf("#LEFTMIN#")>=0){
				ret = ret.replaceAll("#LEFTMIN#", String.format("%02d", (long)getMinLeft()));
			}
			if (ret.indexOf("#LEFTSEC#")>=0){
				ret = ret.replaceAll("#LEFTSEC#", String.format("%02d", (long)getSecLeft()));
			}
			if (ret.indexOf("#ELAPSEHOUR#")>=0){
				ret = ret.replaceAll("#ELAPSEHOUR#", String.format("%02d", (long)getHoursElapsed()));
			}
			if (ret.indexOf("#ELAPSEMIN#")>=0){
				ret = ret.replaceAll("#ELAPSEMIN#", String.format("%02d", (long)getMinElapsed()));
			}	
			if (ret.indexOf("#ELAPSESEC#")>=0){
				ret = ret.replaceAll("#ELAPSESEC#", String.format("%02d", (long)getSecElapsed()));
			}
			if (ret.indexOf("#FILENAME#")>=0){
				ret = ret.replaceAll("#FILENAME#", AppUtils.escapeReplacement(currentFileName));
			}
		
			return ret;
		}	
		catch(Exception e){
			e.printStackTrace();
			Logger.write("replaceTokens : "+e.getMessage());
		}
		return tpl;
	}
}
