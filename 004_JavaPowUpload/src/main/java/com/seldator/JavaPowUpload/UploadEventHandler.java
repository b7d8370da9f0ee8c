/*
 * Reacts to numbered upload events for one Manager instance by adjusting its progress state and
 * the total progress bar, and also offers a static Base64 encoder. dispatch clears the busy flag
 * on every event, so busy stays true only after the types that set it again; most types do
 * nothing.
 */
package com.seldator.JavaPowUpload;

public class UploadEventHandler implements ActionDispatcher {
	private String instanceId;
	
	protected UploadEventHandler(String instanceId){
	this.instanceId = instanceId;
	}
	
	public final void dispatch(int type, Object[] args){
		Manager manager = Manager.getInstance(instanceId);
		if(manager != null && manager.progress != null){
			manager.progress.busy = false;
		}
		switch(type){
		case 0:
			break;
		case 1:
			break;
		case 2:
			// The total progress bar is shown or hidden only when configured visible and not set
			// to always visible. Types 2, 12 and 16 hide it, and types 10 and 14 show it.
			if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !manager.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible")){
				manager.getTotalProgress().setVisible(false);
			}
			// Type 2 also reloads the debug logging switch from the configuration.
			DebugLog.enabled = manager.getParamBool("Common.DebugOutput");
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			DebugLog.log("Add file ");
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		case 10:
			// Types 10 and 14 stamp lastUpdate with the current time.
			manager.progress.lastUpdate = System.currentTimeMillis();
			if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !manager.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible")){
				manager.getTotalProgress().setVisible(true);
			}
			break;
		case 12:
			manager.progress.busy = true;
			if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !manager.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible")){
				manager.getTotalProgress().setVisible(false);
			}
			break;
		case 13:
			manager.progress.busy = true;
			break;
		case 14:
			manager.progress.lastUpdate = System.currentTimeMillis();
			if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !manager.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible")){
				manager.getTotalProgress().setVisible(true);
			}
			break;
		case 16:
			manager.progress.busy = true;
			if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !manager.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible")){
				manager.getTotalProgress().setVisible(false);
			}
			break;
		case 17:
			manager.progress.busy = true;
			break;
		case 18:
			manager.progress.busy = true;
			break;
		case 19:{
			// args[0] is the attempt number and args[1] the elapsed time as an Integer. With a
			// CheckTimeout of 30 and elapsed 12, #TIMETOCHECKLEFT# becomes 18 and
			// #TIMETOCHECKELAPSED# becomes 12.
			int elapsed = ((Integer)args[1]).intValue();
			String statusMessage = manager.getParam("Common.ProgressArea.StatusMessage.CheckConnection");
			statusMessage = statusMessage.replaceAll("#ATTEMPTNUMBER#", args[0].toString());
			statusMessage = statusMessage.replaceAll("#TIMETOCHECKLEFT#", String.valueOf(manager.getParamLong("Common.RetryWhenConnectionLost.CheckTimeout") - elapsed));
			statusMessage = statusMessage.replaceAll("#TIMETOCHECKELAPSED#", String.valueOf(args[1]));
			manager.setStatusMessage(statusMessage);	
			break;
		}
		case 20:
			break;
		case 21:
			break;
		case 22:
			DebugLog.log("File upload finished ");
			break;
		case 23:
			break;
		case 30:
			break;
		case 31:
			break;
		case 32:
			break;
		case 33:
			break;
		case 40:
			manager.progress.busy = true;
			break;
		}
	}
	
	public UploadEventHandler(){
		
	}
	
	// Base64 encoding with a line break after every 76 output characters.
	public static String encodeBase64(byte[] data){
		// Bytes are taken three at a time. Step 1 emits the top six bits, step 2 joins the two
		// leftover bits with the next four, and step 3 writes the last two characters and appends
		// the group of four.
		final char[] out = new char[4];
		int step = 1;
		int buffer = 0;
		String b64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int cCount = 0;
		StringBuffer resultString = new StringBuffer();
		for(int rawIndex = 0; rawIndex < data.length; rawIndex++){
			int b = data[rawIndex];
			// Maps signed bytes to 0..255, so -1 becomes 255.
			if(b < 0){
				b += 256;
			}
			switch(step){
			case 1:
				out[0] = b64chars.charAt(b >>> 2);
				buffer = b & 0x3;
				break;
			case 2:
				out[1] = b64chars.charAt(buffer << 4 | b >>> 4);
				buffer = b & 0xf;
				break;
			case 3:
				out[2] = b64chars.charAt(buffer << 2 | b >>> 6);
				
				out[3] = b64chars.charAt(b & 0x3f);
				resultString.append(out);
				++cCount;
				// Each group is four characters, so every 19th group ends a line.
				if(cCount % 19 == 0){
					resultString.append("\r\n");
				}
				break;
			}
			step = step < 3 ? step + 1 : 1;
		}
		// Leftover bytes are padded. One byte leaves the loop at step 2 and gives two characters
		// plus "==", while two bytes leave it at step 3 and give three characters plus "="; the
		// earlier slots of out still hold the unfinished group.
		switch(step){
		case 2:
			out[1] = b64chars.charAt(buffer << 4);
			out[3] = '=';
			out[2] = '=';
			resultString.append(out);
			break;
		case 3:
			out[2] = b64chars.charAt(buffer << 2);
			out[3] = '=';
			resultString.append(out);
			break;
		}
		return resultString.toString();
	}
	
}
