/*
 * Hosts one floating ControlsWindow and drives it through three intent actions: show, hide and
 * close. The window is created lazily on the first show or hide and then reused. Showing or hiding
 * also puts the service in the foreground through WindowNotification. Closing the window runs its
 * close listener, which leaves the foreground and stops the service.
 */
package com.vallalin.tinyplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vallalin.tinyplayer.notification.WindowNotification;

public class WindowService extends Service {
	public static final String ACTION_SHOW = "com.vallalin.tinyplayer.WindowService.ACTION_SHOW";
	public static final String ACTION_HIDE = "com.vallalin.tinyplayer.WindowService.ACTION_HIDE";
	public static final String ACTION_CLOSE = "com.vallalin.tinyplayer.WindowService.ACTION_CLOSE";
	
	/**
	 * Null until the first show or hide intent; every later intent reuses the same window.
	 */
	FloatingWindow window;
	final Service service = this;
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.d("WindowService", "onCreate()");
	}
	
	@Override
	public void onDestroy(){
		Log.d("WindowService", "onDestroy()");
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		// The framework calls this older entry point only through the default onStartCommand,
		// which is overridden below.
		handleIntent(intent);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // After a kill the service is restarted with a null intent, which handleIntent ignores.
        return START_STICKY;
    }
	
	// Creates a window at initial position and assigns listeners
	private void createWindow(){		
		// The initial position comes from dimension resources, converted to whole pixels.
		window = new ControlsWindow(this, (int) getResources().getDimension(R.dimen.window_left), (int) getResources().getDimension(R.dimen.window_top));
		window.setOnWindowCloseListener(new FloatingWindow.WindowCloseListener() {
			@Override
			public void onClose(FloatingWindow window) {
				// Closing the window from its own button or from ACTION_CLOSE both stop the
				// service through this listener.
				stopWindowService();
			}
		});
		
		final Service service = this; // service local var for inner class usage
		window.setOnWindowIconClickListener(new FloatingWindow.WindowIconClickListener() {	
			@Override
			public boolean onIconClick(FloatingWindow window) {
				Intent intent = new Intent(service, tinyPlayer.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			    // FloatingWindow ignores this return value.
			    return false;
			}
		});
		Log.d("WindowService", "Window created");
	}
	
	// Handles passed intents by their action
	private void handleIntent(Intent intent){
		Log.d("WindowService", "handleIntent()");
		if (intent != null) {
			Log.d("WindowService", intent.toString());
			switch (intent.getAction()) {
				case ACTION_HIDE:
					// The service enters the foreground before the window is touched, whichever of
					// the two actions arrives.
					WindowNotification.startForegroundShow(service);
					
					if(window == null){
						createWindow();
					}
					window.hide(); 
					break;
				case ACTION_SHOW:
					WindowNotification.startForegroundHide(service);

					if(window == null){
						createWindow();
					}
					window.show();
					break;
				case ACTION_CLOSE:
		            if(window!=null){
		            	// The close listener set in createWindow stops the service after this
		            	// call, so it is not stopped a second time here.
		            	window.close();
		            }else{
		            	// With no window created yet, the service is stopped directly.
		            	stopWindowService();
		            }
					break;
			}
		}
	}
	
	// Removes notification and stops itself
	private void stopWindowService(){
		WindowNotification.stopForeground(this);
		// Leaves the foreground first, then ends the service.
		stopSelf();
	}
}
