/*
 * Builds and immediately shows a dialog that displays one image, taken from a local file or a URL,
 * with an optional message and a single OK button. Both constructors check their input first. On
 * an invalid source they return before configuring or showing anything, leaving an unshown, empty
 * dialog. Picasso loads the image asynchronously into an ImageView that fills the dialog, and
 * shows errorDrawable if the load fails.
 */
package com.vallalin.tinyplayer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageDialog extends android.support.v7.app.AlertDialog {

	public ImageDialog(Context c, String title, File file, int errorDrawable) {
		super(c);
		// A missing file or a directory produces no dialog at all.
		if (file == null || !file.exists() || file.isDirectory())
			return;
		loadImage(c, title, "file://"+file.getPath(), errorDrawable);
        show();
	}
	
	public ImageDialog(Context c, String title, String url, int errorDrawable) {
		super(c);
		// A null or empty URL produces no dialog at all.
		if (url == null || url.isEmpty())
			return;
		loadImage(c, title, url, errorDrawable);
        show();
	}
	
	private void loadImage(Context c, String title, String url, int errorDrawable) {
		Log.d("tinyImageDialog", "Loading image at " + url);
        if (title != null && !title.isEmpty())
        	this.setMessage(title);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);             
        // The label is a fixed "OK" rather than a string resource, and it sits on the negative
        // button slot.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
       
        ImageView imageV = new ImageView(c);
        imageV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageV.setAdjustViewBounds(true);
        imageV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setView(imageV);
        // The view is already attached, so the dialog can be shown before the image arrives. The
        // callbacks ignore both outcomes because the error drawable already covers failure.
        Picasso.with(c).load(url).error(errorDrawable).into(imageV, new Callback() {
            @Override
            public void onSuccess() {
                //nothing
            }
            @Override
            public void onError() {
                //nothing
            }
        });
	}
}
