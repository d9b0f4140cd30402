/*
 * Shows a hub of buttons that lead to stream station lists, plus a dialog for typing or pasting a
 * stream URL. Each station button waits a resource-defined delay, then closes the stream page and
 * reopens it with a "station" argument, or with none for the user's own stations. The URL dialog
 * can save the entry through the stream content provider, refresh a stream page whose view exists,
 * and asks the service to open and play the URL. Constructor arguments are held until createView
 * replays them through updateArguments, so a "showurldialog" flag opens the dialog once the view
 * exists.
 */
package com.vallalin.tinyplayer.pages;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.contentprovider.StreamContentProvider;
import com.vallalin.tinyplayer.dialogs.DontShowDialog;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyService;

public class StreamHubPage extends Page {
	
	/**
	 * Bundle given to the constructor; read only when createView passes it to updateArguments, and
	 * never returned by getArguments.
	 */
	Bundle arguments;
	
	public StreamHubPage(tinyPlayer player, Bundle args) {
		super(player);
		arguments = args;
	}
	
	/**
	 * Builds a new dialog on every call; Paste and a rejected Ok call this method again with the
	 * current field values, so the dialog reappears after its button closes it.
	 */
	private void showUrlDialog(final String name, final String url) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(player);
        LinearLayout layout = (LinearLayout) player.getLayoutInflater().inflate(R.layout.streamurldialog, null);
        final EditText nameinput = (EditText) layout.findViewById(R.id.nameinput);
        final EditText urlinput = (EditText) layout.findViewById(R.id.urlinput);
        final CheckBox savecheckbox = (CheckBox) layout.findViewById(R.id.savecheckbox);
        nameinput.setText(name);
        nameinput.setSelection(nameinput.getText().length());
        urlinput.setText(url);
        urlinput.setSelection(urlinput.getText().length());
        alertDialog.setView(layout);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int whichButton) {
                String urlstring = urlinput.getText().toString();
                String namestring = nameinput.getText().toString();
                if(urlstring != null && ! urlstring.isEmpty() && ! urlstring.equals("http://")){
                	// An empty name falls back to "my stream" both for saving and for the service
                	// extras.
                	if(namestring == null || namestring.isEmpty()) namestring = "my stream";
                	if (savecheckbox.isChecked()) {
    					ContentValues values = new ContentValues();
    					values.put("name", namestring);
    					values.put("url", urlstring);
    					player.getContentResolver().insert(StreamContentProvider.contentUri,values);
    					// The refresh runs only when a stream page exists and its view has been
    					// created.
    					if(player.pageAdapter.pageExists(PageType.STREAM) && (player.pageAdapter.getPage(PageType.STREAM).getView() != null)){
    						player.pageAdapter.getPage(PageType.STREAM).onRefresh();
    					}
    				}
                	// Playback is requested whether or not the entry was saved; the service gets
                	// the URL and name as "streamurl" and "streamname" extras.
                	Intent intent=new Intent(tinyService.ACTION_OPEN_STREAM_AND_PLAY, null, player, tinyService.class);
					intent.putExtra("streamurl", urlstring);
					intent.putExtra("streamname", namestring);
                	player.startService(intent);
                } else {
                	// invalid url: show the dialog again with the entered values
                	showUrlDialog(nameinput.getText().toString(),urlinput.getText().toString());
                }
            }
        });

        alertDialog.setNeutralButton("Paste", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int whichButton) {
            	ClipboardManager clipboard = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
            	// Both the text check and the null check must pass before the clipboard text
            	// replaces the URL field; the typed name is kept either way.
            	if (clipboard.hasText() && clipboard.getText() != null){
            		showUrlDialog(nameinput.getText().toString(), clipboard.getText().toString());
            	} else {
            		// With no clipboard text, the dialog comes back unchanged and a notice
            		// explains why.
            		showUrlDialog(nameinput.getText().toString(), urlinput.getText().toString());
            		player.notifications.info("No text in clipboard");
            	}
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int whichButton) {
                dialog.dismiss();
            }
        });
        // open the soft keyboard once the name field is shown
        nameinput.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       // Focus is requested before showSoftInput so the keyboard attaches to the
                       // name field; a null manager just skips the keyboard.
                       InputMethodManager imm = (InputMethodManager) player.getSystemService(Context.INPUT_METHOD_SERVICE);
                       nameinput.requestFocus();
                       if (imm != null) imm.showSoftInput(nameinput, 0);
                   }}, 50);
        alertDialog.show();
    }

	@Override
	public void updateArguments(Bundle args) {
		if(args != null){
			if(args.getBoolean("showurldialog")){
				showUrlDialog("", "http://");
			}
		}
	}
	
	@Override
	public View createView(ViewGroup container) {
		view = player.getLayoutInflater().inflate(R.layout.streamhubpage, container, false);
		// Delay in milliseconds from an integer resource, shared by every button below; each
		// action runs only after it elapses.
		final int delay = view.getResources().getInteger(R.integer.button_delay);
		
		view.findViewById(R.id.yourstations_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Closing first means the stream page is opened anew instead of keeping
						// its earlier arguments; null arguments carry no station key.
						player.closePage(PageType.STREAM);
						player.openPage(PageType.STREAM,null,true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.fm181_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.closePage(PageType.STREAM);
						Bundle args = new Bundle();
						// Each station button differs only in the "station" string it passes to
						// the stream page.
						args.putString("station", "181.fm");
						player.openPage(PageType.STREAM, args, true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.klassikradio_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.closePage(PageType.STREAM);
						Bundle args = new Bundle();
						args.putString("station", "klassikradio");
						player.openPage(PageType.STREAM, args, true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.somafm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.closePage(PageType.STREAM);
						Bundle args = new Bundle();
						args.putString("station", "soma.fm");
						player.openPage(PageType.STREAM, args, true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.rautemusik_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.closePage(PageType.STREAM);
						Bundle args = new Bundle();
						args.putString("station", "#musik");
						player.openPage(PageType.STREAM, args, true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.misc_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.closePage(PageType.STREAM);
						Bundle args = new Bundle();
						args.putString("station", "misc");
						player.openPage(PageType.STREAM, args, true);
					}
				}, delay);
			}
		});
		view.findViewById(R.id.openurl_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Same prefill as updateArguments uses, so the validity check rejects it
						// unless the user edits it.
						showUrlDialog("", "http://");
					}
				}, delay);
			}
		});
		view.findViewById(R.id.browse_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Shows a warning notice only; no page is opened.
						player.notifications.warning("Not yet implemented");
					}
				}, delay);
			}
		});
		
		// Replays the constructor arguments now that the view exists, so a requested URL dialog
		// appears with the page.
		updateArguments(arguments);
		
		// Built and shown on every createView call, with "dialog_radioads" passed as its key.
		DontShowDialog d = new DontShowDialog(view.getContext(), "dialog_radioads");
        d.setTitle(" ");
        d.setMessage(view.getContext().getString(R.string.dialog_warning_radio_ads));
        d.setIcon(R.drawable.icontransparent);
        d.show();
		
		return view;
	}
	
	@Override
	public String getTitle() {
		return player.getString(R.string.streamhub_view);
	}

	@Override
	public int getIconRes() {
		return R.drawable.radio_big;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * No menu items are handled by this page.
	 */
	@Override
	public void onOptionsItemSelected(int itemId) { }

	/**
	 * The page holds no state beyond its view and arguments, so these lifecycle callbacks have
	 * nothing to do.
	 */
	@Override
	public void onCreate() { }
	@Override
	public void onStart() { }
	@Override
	public void onStop() { }
	@Override
	public void onShow() { }
	@Override
	public void onHide() { }
	@Override
	public void onAttach() { }
	@Override
	public void onDetach() { }
	/**
	 * Empty, so refreshing this page leaves its buttons as created.
	 */
	@Override
	public void onRefresh() { }
	@Override
	public void onDestroy() { }
	@Override
	public void onPause() { }
	@Override
	public void onResume() { }
	/**
	 * STREAMHUB identifies this page, separate from the STREAM page its buttons open.
	 */
	@Override
	public PageType getType() {
		return PageType.STREAMHUB;
	}
	/**
	 * Returns null even though the arguments field may hold the constructor bundle.
	 */
	@Override
	public Bundle getArguments() {
		return null;
	}
	@Override
	public void setMenuVisible(Menu menu, boolean visible) { }

}
