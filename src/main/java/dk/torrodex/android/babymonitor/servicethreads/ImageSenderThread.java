/*
 * Sends a bitmap to a receiver number through ImageSender on a background thread and reports the
 * outcome to a handler as a message whose bundle holds a command code. Success posts
 * PICTURE_SENT_OK with the id returned by sendImage; an IOException or a missing bitmap posts
 * PICTURE_SENT_FAILED. The two-argument constructor leaves bitmap and msisdn unset, so
 * setBitmapAndReceiver must be called before run or it reports failure.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.torrodex.android.babymonitor.activities.AudioMonitor;
import dk.torrodex.android.babymonitor.services.ImageSender;

import java.io.IOException;

public class ImageSenderThread implements Runnable{
	
	private static final String TAG = ImageSenderThread.class.getSimpleName();
	private Handler handler;
	private ImageSender imageSender;
	private Bitmap bitmap;
	private String msisdn;
	private Context context;

	public ImageSenderThread(Handler handler, Context context, Bitmap bitmap,String msisdn){
		this.handler = handler;
		this.bitmap = bitmap;
		this.msisdn = msisdn;
		this.context = context;
		
		this.imageSender = new ImageSender(this.context);
	}
	
	public ImageSenderThread(Handler handler, Context context){
		this.handler = handler;
		this.context = context;
		
		this.imageSender = new ImageSender(this.context);
	}

	/**
	 * Lets one instance be reused: each call replaces the pair that the next run sends.
	 */
	public void setBitmapAndReceiver(Bitmap bitmap,String msisdn){
		this.bitmap = bitmap;
		this.msisdn = msisdn;
	}
	
	@Override
	public void run() {
		if(this.bitmap!=null){
			try{
				int pictureId = imageSender.sendImage(bitmap, msisdn);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("command", AudioMonitor.PICTURE_SENT_OK);
				b.putInt("PICTUREID", pictureId);
				msg.setData(b);
				handler.sendMessage(msg);
				Log.e(TAG, "Sent ok");
			}
			catch(IOException e){
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("command", AudioMonitor.PICTURE_SENT_FAILED);
				msg.setData(b);
				handler.sendMessage(msg);
				Log.e(TAG, "Picture failed 1");
			}
		}else{
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("command", AudioMonitor.PICTURE_SENT_FAILED);
			msg.setData(b);
			handler.sendMessage(msg);
			Log.e(TAG, "Picture failed 2");
		}
	}

}
