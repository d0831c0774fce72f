/*
 * Tracks one video playback session through static fields, moving a state value from 0 (idle) to
 * 1, 2 and 3 as startSession, setContentId and onVideoStart are called in that order. A call made
 * in the wrong state is ignored. init or initialize must run first, because startSession reads the
 * SharedPreferences that initialize opens. While playing, each update writes the current event to
 * SharedPreferences as a comma-separated record. startSession discards any leftover record, and
 * onVideoEnd returns to idle and clears the record.
 */
package com.lanvezo.app.eguan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanvezo.app.device.DeviceInfo;
import com.lanvezo.app.util.StringCodec;

import java.util.HashMap;
import java.util.Map;

public class EguanTracker {
	private static String appKey   = "";
	private static String channelId = "";
	private static String deviceId = "";
    private static EguanEvent currentEvent = null;
    // 0 = idle, 1 = session started, 2 = content set, 3 = playing
    private static int state = 0;
    private static boolean initialized = false;
    private static SharedPreferences prefs;
    static Context context = null;
    private static long sessionStartTime = 0;
	
	public EguanTracker(){
	
	}
	
    /**
     * Joins the model, the MAC address and an identifier with underscores, then encodes the
     * result. The MAC loses its colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". A null or
     * all-zero MAC becomes "0".
     */
    public static String buildDeviceId(){
	    String model = Build.MODEL;
	    String mac = DeviceInfo.getMacAddress();
	    if(mac == null || mac.equals("00:00:00:00:00:00")){
	    	mac = "0";
	    }
	    else{
	    	mac = mac.replace(":","");
	    }
	    String tag = model+"_"+mac+"_"+DeviceInfo.getIdentifier();
	    tag = DeviceInfo.encode(tag);
	    return tag;
	}
    public static void onVideoStart(long startTime){ 
        if( state == 2){
            // The cast to int truncates the long start time, and the counters reset so each
            // playback counts from zero.
            currentEvent.startTime = (int)startTime;
            currentEvent.heartbeatCount = 0;
            currentEvent.interruptCount = 0;
            currentEvent.playedMillis = 0;
        	state = 3;
        	
            // This timestamp is the baseline that onProgress and onVideoEnd measure elapsed play
            // time from.
            currentEvent.lastTickTime = System.currentTimeMillis();
            
	    	Map<String,String> event = new HashMap<String,String>();

       		event.put("EN", "videoStart");
       		event.put("EC", currentEvent.contentId);
       		event.put("EOP", "playerSDK");	       	
       		event.put("EHT",String.valueOf(System.currentTimeMillis()));
       	    
       	    saveEvent(currentEvent);
            
        }
   }
   /**
    * The device id is built only on the first call, and later calls do nothing.
    */
   public static void init( Context context, String key, String channel){
	   if(! initialized){
		  
		  initialize(context,key,channel,buildDeviceId());
	   }
   }
   public static void initialize( Context context, String key, String channel, String deviceId){
	   
	   // The first successful call fixes the context, key, channel and device id, and later calls
	   // keep those values.
	   if(! initialized){
		   EguanTracker.context = context;
		   EguanTracker.deviceId = deviceId;
		   EguanTracker.appKey = key;
		   EguanTracker.channelId = channel;
		   state = 0;		    
		   prefs = EguanTracker.context.getSharedPreferences("com.lanvezo.player.eguantracker", Context.MODE_PRIVATE);	     
		   initialized = true;
	   }
   }

   private static void saveEvent(EguanEvent event){
		// Fields are written in the order loadEvent reads them back: content id, start time,
		// played millis, interrupt count, heartbeat count.
		String value = String.format("%s,%d,%d,%d,%d",event.contentId,event.startTime,event.playedMillis,event.interruptCount,event.heartbeatCount);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("EguanEventsInfo", value);
		// commit writes synchronously, so the record is on disk before the method returns.
		editor.commit();	   
   }
   public static void setContentId(String id){
        if( state == 1 ){
        	// This only applies in state 1, so calling it again after the content is set changes
        	// nothing.
        	currentEvent.contentId = StringCodec.encode(id);
        	state = 2;
        }      
   }
   public static void startSession(){
	   
	    // loadEvent returns null when nothing is stored or the record cannot be parsed.
	    EguanEvent event = loadEvent();
	    if(event != null){
	    	// discard an unfinished session left over from before
	    	clearSavedEvent();
	    }
	    
	    currentEvent = new EguanEvent(); 
	    sessionStartTime = System.currentTimeMillis();
	    state = 1;
   }
   public static void onStall(){
	   if (state == 3){
		   currentEvent.interruptCount ++;
		   saveEvent(currentEvent);
	   }	   
   }
   public static void onResume(){
	   if (state == 3){
	   	   currentEvent.interruptCount ++;
		   saveEvent(currentEvent);
	   }
   }
   public static void onProgress(){
	   if (state == 3){
		   long t = System.currentTimeMillis();
		   // A gap of 5000 ms or more is not counted as play time, but it still moves the
		   // baseline. For example, ticks 3000 ms apart add 3000, while a 7000 ms gap adds
		   // nothing.
		   if( t - currentEvent.lastTickTime < 5000){
			   currentEvent.playedMillis += (int)(t - currentEvent.lastTickTime);
			   // The heartbeat count is the number of whole 5-second units played, so 12300 ms
			   // gives 2.
			   currentEvent.heartbeatCount = currentEvent.playedMillis / 5000;		   
		   } 
		   currentEvent.lastTickTime = t;
		   
		    
           saveEvent(currentEvent);		    
	   }
   }
   public static void onVideoEnd(){
	   if( state == 3 ){
		   long t = System.currentTimeMillis();
		   // The same 5-second gap rule applies to the final stretch before the end.
		   if ( (t - currentEvent.lastTickTime)< 5000 ){
			   currentEvent.playedMillis += (int)(t - currentEvent.lastTickTime);
		   }
		   Map<String,String> event = new HashMap<String,String>();

	       event.put("EN", "videoEnd");
	       event.put("EC", currentEvent.contentId);
	       event.put("EOP", "playerSDK");
	       event.put("EHT", String.valueOf(System.currentTimeMillis()));
	       
       		Map<String,String> pevent = new HashMap<String,String>();
       		
		    pevent.put("PN", "BestvPlayer");
		    pevent.put("CT", currentEvent.contentId);
		    pevent.put("PST", String.valueOf(sessionStartTime));
		    pevent.put("PET",String.valueOf(System.currentTimeMillis()));
	   }
	   // These lines run in every state, so calling onVideoEnd at any time ends the session and
	   // removes the stored record.
	   state = 0;
	   clearSavedEvent();
   }


    private static EguanEvent loadEvent(){
		EguanEvent ev = null;
		String info = prefs.getString("EguanEventsInfo",null);
		if( info != null) {
			// A missing field or a non-integer number throws, and the record is then treated as
			// absent.
			try{
				String[] infos = info.split(",");
				ev = new EguanEvent();
				ev.contentId = infos[0];
				ev.startTime = Integer.parseInt(infos[1]);
				ev.playedMillis = Integer.parseInt(infos[2]);
				ev.interruptCount = Integer.parseInt(infos[3]);
				ev.heartbeatCount = Integer.parseInt(infos[4]);
			}
			catch(Exception e){
				ev = null;
			}
		}
    	return ev;
    }

    private static void clearSavedEvent(){
		SharedPreferences.Editor editor = prefs.edit();
	    editor.remove("EguanEventsInfo");
	    editor.commit();
    }	
}
