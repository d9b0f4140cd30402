/*
 * Turns a view subclass into a draggable, resizable overlay window with a title bar whose buttons
 * close it, maximize it or roll it up to the bar alone. The constructor inflates the frame, asks
 * the subclass to fill the content area, derives minimum sizes from the measured content and adds
 * itself to the WindowManager with an overlay type chosen by API level. Touches on the frame or
 * the resize handle go through onTouchEvent, which moves or resizes the window by editing
 * layoutParams and pushing them with updateViewLayout. Maximize and roll-up share one savedParams
 * snapshot, restored on the reverse toggle, and optional listeners can veto them by returning
 * true.
 */
package com.vallalin.tinyplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public abstract class FloatingWindow extends RelativeLayout{
	public static abstract class WindowCloseListener{
		public abstract void onClose(FloatingWindow window);
	}
	public static abstract class WindowHideListener{
		
	}
	public static abstract class WindowIconClickListener{
		public abstract boolean onIconClick(FloatingWindow window);
	}
	public static abstract class WindowMaximizeListener{
		public abstract boolean onMaximize(FloatingWindow window);
	}
	public static abstract class WindowMinimizeListener{
		
	}
	public static abstract class WindowRollUpListener{
		public abstract boolean onRollUp(FloatingWindow window);
	}
	/**
	 * Lets the anonymous icon click listener hand the outer window to iconClickListener.
	 */
	private final FloatingWindow self = this;
	/**
	 * Set on ACTION_DOWN when the touch lands on the resize handle and cleared on up or cancel;
	 * ACTION_MOVE uses it to choose between resizing and dragging.
	 */
	protected boolean resizing = false;
	private boolean maximized = false;
	private boolean rolledUp = false;
	private ImageView closeButton;
	private LinearLayout contentContainer;
	private ImageView iconView;
	private FrameLayout rootView;
	private WindowCloseListener closeListener;
	private WindowHideListener hideListener;
	private WindowIconClickListener iconClickListener;
	private WindowMaximizeListener maximizeListener;
	private WindowMinimizeListener minimizeListener;
	private WindowRollUpListener rollUpListener;
	private ImageView maximizeButton;
	private ImageView minimizeButton;
	private ImageView resizeHandle;
	private TextView titleView;
	protected WindowManager.LayoutParams layoutParams;
	/**
	 * Snapshot taken before maximizing or rolling up and copied back on the reverse toggle.
	 * Maximizing hides the roll-up button and rolling up hides the maximize button, so only one
	 * state owns the snapshot at a time.
	 */
	WindowManager.LayoutParams savedParams;
	private WindowManager windowManager;
	/**
	 * Floors that a resize drag cannot go below, computed once in the constructor from the
	 * measured content.
	 */
	private int minWidth;
	private int minHeight;
	/**
	 * Raw screen coordinates of the ACTION_DOWN; the startParam pair holds the window's width and
	 * height when resizing, or its x and y when dragging.
	 */
	private int touchStartX;
	private int touchStartY;
	private int startParamX;
	private int startParamY;
	/**
	 * Runs from this constructor, before any field initializers of the subclass have run, so an
	 * implementation must not depend on its own fields being set.
	 */
	protected abstract void populateContent(LinearLayout container);
	
	public FloatingWindow(Context context, int x, int y) {
		super(context);
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		
		initViews();
		// Must come before the measurement below so the minimum size reflects the subclass
		// content.
		populateContent(contentContainer);
		
		//Calculate minimum size of window (depends on content)
		contentContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int contentWidth = contentContainer.getMeasuredWidth();
		int contentHeight = contentContainer.getMeasuredHeight();
		Log.d("AbstractWindow", String.format("Measured content width:%d height:%d", contentWidth, contentHeight));
		minWidth = contentWidth;
		// The top bar is outside the content container, so its height is added; content 120 px
		// high with a 40 px bar gives a minHeight of 160.
		minHeight = contentHeight + getResources().getDimensionPixelSize(R.dimen.window_topbar_height);
		
		//Get topbar width
		View windowBar = (View) findViewById(R.id.windowbar);
		windowBar.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int windowBarWidth = windowBar.getMeasuredWidth();
		
		//Get correct overlay type (API dependent)
		int type = -1;
		// From Marshmallow on, the overlay grant is required; without it the settings screen is
		// opened and type stays -1, so this instance is never added and layoutParams stays null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(!Settings.canDrawOverlays(context)){
				context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}else{
				// From O on, apps may only add overlays of the application overlay type.
				type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
		}else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}else{
				type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
		}
		// Only a resolved type gets layout params and a place on screen; the minimum sizes above
		// are still set either way.
		if(type != -1){
			//Window parameters
			layoutParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					type,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
					PixelFormat.TRANSLUCENT);

			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.x = x;
			layoutParams.y = y;
			// The title bar can be wider than the content, so the larger wins: content 200 px with
			// a 260 px bar gives 260.
			layoutParams.width=Math.max(minWidth,windowBarWidth);
			layoutParams.height=minHeight;

			windowManager.addView(this, layoutParams);
		}else{
			Log.e("AbstractWindow", "Can't show window. (Permission?)");
		}
	}
	
	/**
	 * Hit-tests raw screen coordinates against the view's on-screen bounds, edges included, so it
	 * works with MotionEvent.getRawX and getRawY.
	 */
	private boolean isPointOnView(View v, int x, int y){
		int[] loc = new int[2];
	    v.getLocationOnScreen(loc);
	    if (x >= loc[0] && x <= loc[0] + v.getWidth() && y >= loc[1] && y <= loc[1] + v.getHeight()) {
	        return true;
	    }
	    return false;
	}
	private void initViews(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated frame directly to this layout, so the findViewById calls below
		// search inside it.
		inflater.inflate(R.layout.window, this, true);
		contentContainer = (LinearLayout) findViewById(R.id.container);
		
		closeButton = (ImageView) findViewById(R.id.closebtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		maximizeButton = (ImageView) findViewById(R.id.maximizebtn);
		maximizeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				toggleMaximize();
			}
		});
		
		minimizeButton = (ImageView) findViewById(R.id.minimizebtn);
		minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRollUp();
			}
		});
		resizeHandle = (ImageView) findViewById(R.id.resizehandle);
		resizeHandle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Handle touches are sent to the window's own handler, where ACTION_DOWN hit-tests
				// the handle and switches into resize mode.
				return onTouchEvent(event);
			}
		});
		rootView = (FrameLayout) findViewById(R.id.rootview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.windowicon);
		
		iconView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(iconClickListener != null){
					// The listener's return value is ignored here; it is only called.
					iconClickListener.onIconClick(self);
				}
			}
		});		
	}
	private void toggleMaximize() {
		if(maximizeListener != null){
			// A true return vetoes the toggle, leaving both the window and the maximized flag
			// unchanged.
			boolean abort = maximizeListener.onMaximize(this);
			if(abort){
				return;
			}
		}
		if(maximized){
			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			layoutParams.copyFrom(savedParams);
			
			minimizeButton.setVisibility(View.VISIBLE);
			resizeHandle.setVisibility(View.VISIBLE);
		}else{
			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			savedParams = new WindowManager.LayoutParams();
			savedParams.copyFrom(layoutParams);
			// Fills the display; the position and size before this live on in savedParams.
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			
			// Roll-up and resize are disabled while maximized, which keeps savedParams from being
			// overwritten by a second toggle.
			minimizeButton.setVisibility(View.INVISIBLE);
			resizeHandle.setVisibility(View.GONE);
		}
		windowManager.updateViewLayout(this, layoutParams);
		maximized = !maximized;
	}
	private void toggleRollUp() {
		if(rollUpListener != null){
			// As with maximize, returning true cancels the roll-up or unroll.
			boolean abort = rollUpListener.onRollUp(this);
			if(abort){
				return;
			}
		}
		if(rolledUp){
			rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Position is kept across the restore because a rolled-up window can still be dragged,
			// while its size comes back from savedParams.
			int x = layoutParams.x;
			int y = layoutParams.y;
			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			layoutParams.copyFrom(savedParams);
			layoutParams.x = x;
			layoutParams.y = y;
			
			maximizeButton.setVisibility(View.VISIBLE);
			resizeHandle.setVisibility(View.VISIBLE);
			contentContainer.setVisibility(View.VISIBLE);
			
		}else{
			// The root now wraps its content, and with the content container gone the window
			// shrinks to the title bar height.
			rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			savedParams = new WindowManager.LayoutParams();
			savedParams.copyFrom(layoutParams);
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			maximizeButton.setVisibility(View.INVISIBLE);
			resizeHandle.setVisibility(View.GONE);
			contentContainer.setVisibility(View.GONE);
		}
		windowManager.updateViewLayout(this, layoutParams);
		rolledUp = !rolledUp;
	}
	protected void close(){
		// The listener runs before the view is removed, so it still sees the window attached.
		if(closeListener != null){
			closeListener.onClose(this);
		}
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Without the overlay grant the window was never added (layoutParams null), so there is
		// nothing to remove.
		if(layoutParams != null){
			windowManager.removeView(this);
		}
		// Clears the children after removal, so a closed instance has no frame left to show again.
		this.removeAllViews();
	}
	protected void hide(){
		// Only visibility changes; the window stays attached to the WindowManager and keeps its
		// layout params.
		super.setVisibility(View.GONE);
	}
	protected void show(){
		super.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false here means this gesture's later events are not delivered, so a
			// maximized window cannot be moved or resized.
			if(maximized){ // No drag n resize in maximized state
				return false;
			}
			// Multi-finger touches are consumed without starting a drag, leaving the start values
			// untouched.
			if(event.getPointerCount() >= 2){ // If 2 fingers used (MT) (e.g. scroll)
				return true;
			}
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			
			if(isPointOnView(resizeHandle, x, y)){
				resizing = true;
				startParamX = layoutParams.width;
				startParamY = layoutParams.height;
			}else{
				startParamX = layoutParams.x;
				startParamY = layoutParams.y;
			}	
			touchStartX = x;
			touchStartY = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resizing = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if(event.getPointerCount() >= 2){ // If 2 fingers used (MT) (e.g. scroll)
				return true;
			}
			if(maximized){ // No drag n resize in maximized state
				return false;
			}
			// Offsets run from the move point back to the start: starting at x 500 and moving to
			// 540 gives xDiff -40, so subtracting it adds 40 to the start value.
			int xDiff = touchStartX - (int) event.getRawX();
			int yDiff = touchStartY - (int) event.getRawY();
			
			if(resizing){
				// Widths at or below the floor snap to minWidth: start width 300, minWidth 250,
				// dragging 80 px left gives 220, which is clamped to 250.
				if(startParamX - xDiff > minWidth){
					layoutParams.width=startParamX - xDiff;
				}else{
					layoutParams.width=minWidth;
				}
				if(startParamY - yDiff > minHeight){
					layoutParams.height=startParamY - yDiff;
				}else{
					layoutParams.height=minHeight;
				}
			}else{
				layoutParams.x = startParamX - xDiff;
				layoutParams.y = startParamY - yDiff;
				
				// Keeps the right and bottom edges on the display: on a 1080 px wide display a 300
				// px wide window is held at x 780 or less.
				if(layoutParams.x >  windowManager.getDefaultDisplay().getWidth() - layoutParams.width){
					layoutParams.x = windowManager.getDefaultDisplay().getWidth() - layoutParams.width;
				}
				if(layoutParams.y >  windowManager.getDefaultDisplay().getHeight() - layoutParams.height){
					layoutParams.y = windowManager.getDefaultDisplay().getHeight() - layoutParams.height;
				}
			}
			// Each move event applies the new size or position straight away.
			windowManager.updateViewLayout(this, layoutParams);
			return true;
		}
		return false;
	}
	public void setIcon(int iconResource) {
		iconView.setImageResource(iconResource);
	}
	public void setOnWindowCloseListener(WindowCloseListener listener){
		closeListener = listener;
	}
	public void setOnWindowHideListener(WindowHideListener listener){
		hideListener = listener;
	}
	public void setOnWindowIconClickListener(WindowIconClickListener listener){
		iconClickListener = listener;
	}
	public void setOnWindowMaximizeListener(WindowMaximizeListener listener){
		maximizeListener = listener;
	}
	public void setOnWindowMinimizeListener(WindowMinimizeListener listener){
		minimizeListener = listener;
	}
	public void setOnWindowRollUpListener(WindowRollUpListener listener){
		rollUpListener = listener;
	}
	public void setTitle(String title) {
		titleView.setText(title);
	}
}
