/*
 * Shows a one-tap list dialog whose action on selection is picked by an integer type code. The
 * codes cover playlist actions (delete, open, export, add queue), bookmark actions (open, remove,
 * overwrite) and the sleep timer. The tapped item's text is passed as the playlist or bookmark
 * name. An empty list for types 1, 3 or 6 shows a warning instead of a dialog. The player serves
 * as the dialog's context and as the target of the actions.
 */
package com.vallalin.tinyplayer.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vallalin.tinyplayer.pages.Page;
import com.vallalin.tinyplayer.pages.PlaylistPage;
import com.vallalin.tinyplayer.tinyPlayer;

public class ListDialogHelper {
	
	private tinyPlayer player;

	public ListDialogHelper(tinyPlayer player) {
		this.player = player;
	}
	
	public void showList(
		String title,
		final CharSequence[] items,
		final int type,
		final Page page)
	{
		// The 0 and empty parameter are read only by type 7, so plain lists ignore them.
		showListWithAction(title, items, type, page, 0, "");
	}
	
	public void showListWithAction(
			String title,
			final CharSequence[] items,
			final int type,
			final Page page,
			final int action,
			final String actionParam)
	{
		// deleting, opening and exporting need at least one saved playlist
		if (items.length == 0 &&
				(
						type == 1 ||
						type == 3 ||
						type == 6
				)
		)
		{
			player.notifications.warning("No playlists saved.");
			return;
		}
		
		
		// The player is passed as the dialog context, so it must be an Android Context.
		AlertDialog.Builder builder = new AlertDialog.Builder(player);
		builder.setTitle(title);
		// Types 1, 3, 6 and 8 cast page to PlaylistPage. Types 4, 5 and 7 use only the player's
		// bookmark manager, and type 2 ignores page.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    // The item argument is the tapped row's index into items.
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (type) {
			    	case 1: // delete playlist
			    		((PlaylistPage)page).playlists.removePlaylist(items[item].toString(), false);
			    		break;
			    	case 3: // open playlist
			    		((PlaylistPage)page).playlists.fillQueueFromPlaylist(items[item].toString());
			    		break;
			    	case 4: // open bookmark
			    	{
			    		player.getBookmarkManager().openBookmark(items[item].toString());
			    		break;
			    	}
			    	// Removes the bookmark named by the tapped row.
			    	case 5:
			    		player.getBookmarkManager().removeBookmark(items[item].toString(), false);
			    		break;
			    	case 6: // export playlist
			    		((PlaylistPage)page).playlists.replacePlaylist(items[item].toString());
			    		break;
			    	case 7: // save bookmark over an existing one
			    		// Overwrites the chosen bookmark, passing through the action and its
			    		// parameter from showListWithAction.
			    		player.getBookmarkManager().replaceBookmark(items[item].toString(), action, actionParam);
			    		break;
			    	case 8: // add queue to playlist
			    		((PlaylistPage)page).playlists.addQueueToPlaylist(items[item].toString());
			    		break;
			    	case 2: // sleep timer
			    	{
			    		// The sleep timer uses the row index rather than the text. Rows 0 to 7 map
			    		// to 0, 5, 15, 30, 45, 60, 90 and 120, and any other index does nothing.
			    		// For example, tapping the fourth row (index 3) calls setSleepTimer(30).
			    		switch (item) {
			    			case 0:
			    				player.setSleepTimer(0);
		    					break;
			    			case 1:
		    					player.setSleepTimer(5);
		    					break;
			    			case 2:
		    					player.setSleepTimer(15);
		    					break;
			    			case 3:
		    					player.setSleepTimer(30);
		    					break;
			    			case 4:
		    					player.setSleepTimer(45);
		    					break;
			    			case 5:
		    					player.setSleepTimer(60);
		    					break;
			    			case 6:
		    					player.setSleepTimer(90);
		    					break;
			    			case 7:
		    					player.setSleepTimer(120);
		    					break;
			    		}		    		
			    		break;
			    	}		    
			    }
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();	
	}
}
