/*
 * Scans media files into the system media store while showing a progress dialog, holding a partial
 * wake lock for at most ten minutes. The scan covers the directory in the "path" extra, or else
 * the device's storage roots. A background task first walks the directory trees and collects every
 * file. It then connects a MediaScannerConnection, whose callbacks scan the files one at a time
 * and publish progress. The activity's result stays RESULT_CANCELED unless the last file
 * completes; it then becomes RESULT_OK with the file count in "result". Cancelling the dialog or
 * destroying the activity stops the scan.
 */
package com.vallalin.tinyplayer.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner extends android.support.v7.app.AppCompatActivity {
	    /**
	     * Gives the nested listener and task classes a reference to this activity.
	     */
	    private Activity 	activity = this;
	    private ScanTask 	scanTask;
	    private PowerManager.WakeLock 	wakeLock;

	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mediascanner");
	        // The timeout releases the lock by itself if the scan never ends.
	        wakeLock.acquire(10*60*1000L /*10 minutes*/);
	        setResult(RESULT_CANCELED);
	        // A non-empty "path" extra limits the scan to that single directory tree.
	        File[] storage = 
	        		getIntent() != null && 
	        		getIntent().getStringExtra("path") != null &&
	        		!getIntent().getStringExtra("path").isEmpty() ? 
	        				new File[]{new File(getIntent().getStringExtra("path"))} : StorageUtils.getStorageRoots(this);
	        scanTask = new ScanTask();	        
	        scanTask.execute(storage);
	    }
	    
	    protected void onDestroy() {
	    	// This runs when the activity finishes for any reason. Nulling the dialog makes later
	    	// progress callbacks return early.
	    	if (scanTask.progressDialog != null && scanTask.progressDialog.isShowing()) {
	    		scanTask.progressDialog.dismiss();
	    	}
	        scanTask.progressDialog = null;
	        // Files still queued are not scanned once the screen is gone.
	        if (scanTask.connection != null)
	        	scanTask.connection.disconnect();
	        // the timed wake lock may already have been released by its timeout
	        if (wakeLock != null && wakeLock.isHeld())
	        	wakeLock.release();
	        super.onDestroy();
	    }
	    
	    /**
	     * Handles both a dialog cancel (back or outside tap) and a button click the same way: stop
	     * the task and close the activity.
	     */
	    private class CancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	        public void onCancel(DialogInterface arg0) {
	            if (scanTask != null) {
	            	scanTask.cancel(true);
	            }
	            activity.finish();
	        }
	    	public void onClick(DialogInterface dialog, int id) {
	        	onCancel(dialog);
	        }
	    }
	    
	    /**
	     * doInBackground only collects files and opens the connection, then returns at once. The
	     * actual scanning continues afterwards in ScannerClient callbacks, and those callbacks
	     * call publishProgress.
	     */
	    private class ScanTask extends AsyncTask<File, String, String> {
    		/**
    		 * A queue of files to scan; its head is the file currently being scanned.
    		 */
    		List<File> pendingFiles;
	        ProgressDialog progressDialog;
	        MediaScannerConnection connection;
	        /**
	         * Stays true until the first progress update, which swaps the indeterminate "Counting
	         * files" dialog for a horizontal bar.
	         */
	        boolean dialogPending = true;
	        /**
	         * Set once to the number of collected files, and used as the bar's maximum and in the
	         * reported result.
	         */
	        AtomicInteger totalFiles = new AtomicInteger(0);
	        
	        protected void onCancelled(String result) {
	        	cancelScan(result);
	        }
	        
	        protected void onPostExecute(String result) {
	        	finishScan(result);
	        }
	        
	        protected void onProgressUpdate(String... progress) {
	        	updateProgress(progress);
	        }
	        
	        protected String doInBackground(File... files) {
	        	return scanFiles(files);
	        }
	        
	        protected void onPreExecute() {
				super.onPreExecute();
				dialogPending = true;
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle("Scanning media files");
				progressDialog.setMessage("Counting files");
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelListener());
				progressDialog.setIcon(R.drawable.properties);
				progressDialog.show();
	        }
	        
	        /**
	         * Runs on the background thread, so the file walk does not block the UI.
	         */
	        protected String scanFiles(File... files) {
	        	pendingFiles = new ArrayList<File>();
	    		for (File f : files) {
	    			collectFiles(f);
	    		}
	    		totalFiles.set(pendingFiles.size());
	    		connection = new MediaScannerConnection(activity.getApplicationContext(), new ScannerClient());
	    		connection.connect();
	    		return "";
	        }

	    	public void collectFiles(File path) {
	    		// listFiles returns null for unreadable paths and non-directories, and those are
	    		// skipped. Directories are walked depth-first, and only files are queued.
	    		File[] files = path.listFiles();
	    		if (files == null)
	    			return;
				for (File file : files) {
					if (file.isDirectory()) {
						collectFiles(file);
					} else {
						pendingFiles.add(file);
					}
				}
	    	}
	    	
	    	protected void finishScan(String result) {
	    		super.onPostExecute(result);
	    	}
	    	
	    	/**
	    	 * progress holds the total count, the 1-based index of the file just scanned, and that
	    	 * file's parent directory, all as strings.
	    	 */
	    	protected void updateProgress(final String... progress) {
				super.onProgressUpdate(progress);
				if (progressDialog == null)
					return;
				if (this.isCancelled()) {
					progressDialog.dismiss();
					activity.finish();
				}
				if (dialogPending) {
					dialogPending = false;
					progressDialog.dismiss();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setTitle("Scanning media files");
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setOnCancelListener(new CancelListener());
					// The maximum is set once, from the total in the first update.
					progressDialog.setMax(Integer.parseInt(progress[0]));
					progressDialog.setIcon(R.drawable.properties);
					progressDialog.show();
				}
				final String message = progress[2];
				runOnUiThread(new Runnable(){
					public void run() {
						progressDialog.setMessage(message);	
					}
				});

				progressDialog.setProgress(Integer.parseInt(progress[1]));
	    	}
	    	
	    	protected void cancelScan(String result) {
	    		if (progressDialog != null){
	    			progressDialog.dismiss();
				}
	            activity.finish();
	    	}
	    	
	    	private class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
	    		
				/**
				 * With nothing to scan, the task disconnects and finishes, keeping the
				 * RESULT_CANCELED result.
				 */
				public void onMediaScannerConnected() {
					if (pendingFiles.isEmpty()) {
						connection.disconnect();
						finish();
						return;
					}
					// Only the head file is scanned here. Each following scan starts from
					// onScanCompleted, so files go through strictly one at a time.
					connection.scanFile(pendingFiles.get(0).getAbsolutePath(), null);
				}

				public void onScanCompleted(String path, Uri uri) {
					// A completion that arrives after disconnect, for example after onDestroy, is
					// ignored.
					if (!connection.isConnected())
						return;
    				// The index is total minus remaining plus one. For example, with 10 files and
    				// 10 still queued, the first completion reports 1 of 10.
    				publishProgress(new String[]{
    						Integer.toString(totalFiles.get()), 
    						Integer.toString(totalFiles.get()-pendingFiles.size()+1), 
    						pendingFiles.get(0).getParent()});
    				pendingFiles.remove(0);
    				if (pendingFiles.size() > 0) {
    					connection.scanFile(pendingFiles.get(0).getAbsolutePath(), null);
    				} else {
    					connection.disconnect();
    				    
    					Intent result = new Intent();
    					result.putExtra("result", totalFiles.get());
    					// The scanner calls back on its own thread: the dialog (null once the activity is destroyed) is closed on the UI thread.
    					runOnUiThread(new Runnable() { public void run() { if (progressDialog != null) progressDialog.dismiss(); } });
    					// The result is set before finish(), so the caller receives RESULT_OK and
    					// the scanned file count.
    					setResult(RESULT_OK, result);
    					finish();
    				}
				}
	    	}
	    }
	    

}
