/*
 * Shows one folder of the device as a list and lets the user open, play, search, sort, filter and
 * manage its files: copy, cut, paste, rename, delete and make folders. Folder changes end in
 * loadFolder, which starts a LoadFilesTask. That task lists and sorts the folders and then the
 * files on a background thread, builds a FileItem array and a new FileListAdapter, and attaches it
 * to the list in onPostExecute. Row taps go through ItemActionHandler to openItem, which either
 * changes currentFolder and reloads, hands a non-media file to another app, or sends the folder's
 * media files to tinyService. FileOperations shares clipboardFile with the page and copies with a
 * CopyTask, while a search walks the tree in the background and onQueryTextChange filters what it
 * found.
 */
package com.vallalin.tinyplayer.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.tinyService;
import com.vallalin.tinyplayer.comparators.NameComparator;
import com.vallalin.tinyplayer.comparators.NameDescComparator;
import com.vallalin.tinyplayer.comparators.DateComparator;
import com.vallalin.tinyplayer.comparators.DateDescComparator;
import com.vallalin.tinyplayer.comparators.SizeComparator;
import com.vallalin.tinyplayer.comparators.SizeDescComparator;
import com.vallalin.tinyplayer.filters.MediaFilter;
import com.vallalin.tinyplayer.filters.AllFilesFilter;
import com.vallalin.tinyplayer.filters.VisibleMediaFilter;
import com.vallalin.tinyplayer.filters.VisibleFilesFilter;
import com.vallalin.tinyplayer.filters.MediaDirFilter;
import com.vallalin.tinyplayer.filters.StorageDirFilter;
import com.vallalin.tinyplayer.dialogs.InputDialog;
import com.vallalin.tinyplayer.dialogs.actions.MenuItem2;
import com.vallalin.tinyplayer.dialogs.actions.PopupMenu;
import com.vallalin.tinyplayer.util.BitmapUtils;
import com.vallalin.tinyplayer.util.StorageUtils;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A page of the player that also acts as the search box's query and close listener. The style and
 * option fields below are filled in onShow, and createView reads them, so they must be loaded
 * before the view is built.
 */
public class FileListPage extends PageBase implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * One list row. file is null only for the "  .." parent row; name is the shown text, which may
     * lack the extension; type decides which buttons and icon getView uses.
     */
    private class FileItem {
        boolean highlighted = false;
        String name;
        String date;
        String size;
        ItemType type;
        File file;

        /**
         * Builds a row from a file on disk; search results are made this way, and collectFiles
         * passes only existing files. Folders get no size. For files, the size is formatted for
         * display and the extension is dropped if hideFileExtension is on.
         */
        public FileItem(File file) {
            this.name = file.getName();
            this.date = TimeUtils.formatDateTime(file.lastModified());

            if (file.isDirectory()) {
                type = ItemType.folder;
            }
            else if (file.isFile()) {
                this.size = Formatter.formatFileSize(player, file.length());
                if(hideFileExtension)
                    this.name = UrlUtils.stripExtension(file.getName());

                // With showAllFiles on, every file is treated as playable. Otherwise the media or
                // all-files filter judges the name alone (the folder argument is null) and picks
                // file or genericfile.
                if (showAllFiles || (mediaOnly ? new MediaFilter() : new AllFilesFilter()).accept(null, file.getName()))
                    type = ItemType.file;
                else
                    type = ItemType.genericfile;
            }

            this.file = file;
        }

        /**
         * Takes values already formatted by LoadFilesTask. It is also used for the parent row,
         * whose file is null and whose type is upfolder.
         */
        public FileItem(String name, String date, String size, ItemType type, File file) {
            super();
            this.name = name;
            this.date = date;
            this.size = size;
            this.type = type;
            this.file = file;
        }
    }

    /**
     * Keeps its own reference to the row array, so indexOfName and getView index the same array
     * that ArrayAdapter.getItem reads.
     */
    private class FileListAdapter extends ArrayAdapter<FileItem> {
        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            LinearLayout row;
            TextView titleView;
            TextView dateView;
            TextView sizeView;
            TextView pathView;
            ImageView toggleButton;
            ImageView iconView;
            Button playButton;
            View normalModeView;
            View editModeView;
            View addButton;
            View favoriteButton;
            View shareButton;
        }

        Context context;
        int layoutResId;
        FileItem[] items;
        /**
         * Lower-cased search text to highlight in titles; null in normal browsing.
         */
        String query;
        /**
         * Derived from the layout: only the search layout has a path line showing each hit's
         * folder.
         */
        boolean searchMode = false;

        public FileListAdapter(Context context, int layoutResId, FileItem[] items) {
            this(context, layoutResId, items, null);
        }

        public FileListAdapter(Context context, int layoutResId, FileItem[] items, String searchQuery) {
            super(context, layoutResId, items);
            this.context = context;
            this.items = items;
            this.layoutResId = layoutResId;
            this.query = searchQuery;
            searchMode = layoutResId == R.layout.fileitem_search;
        }

        /**
         * Compares against the shown name, not the file name, and returns the first match or -1
         * when there is none or no array.
         */
        public int indexOfName(String name) {
            if (items != null)
                for (int i = 0; i < items.length; i++)
                    if (name.equals(items[i].name))
                        return i;
            return -1;
        }

        /**
         * Does nothing. ArrayAdapter wraps an array in a fixed-size list, on which clearing would
         * throw.
         */
        @Override
        public void clear() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder of a recycled row and inflates only when there is none. Sizes,
            // colours and hidden views are applied only at inflation, so a style change shows on
            // rows inflated after it.
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.dateView = (TextView) row.findViewById(R.id.filedate);
                holder.sizeView = (TextView) row.findViewById(R.id.filesize);
                holder.row = (LinearLayout) row.findViewById(R.id.fileitem);
                holder.iconView = (ImageView) row.findViewById(R.id.icon);
                holder.toggleButton = (ImageView) row.findViewById(R.id.expandable_toggle_button);
                holder.playButton = (Button) row.findViewById(R.id.pli_play);
                holder.normalModeView = row.findViewById(R.id.normalmode);
                holder.editModeView = row.findViewById(R.id.editmode);
                holder.addButton = row.findViewById(R.id.pli_add);
                holder.favoriteButton = row.findViewById(R.id.pli_favorite);
                holder.shareButton = row.findViewById(R.id.pli_share);

                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.titleView.setTextColor(textColor);
                // The secondary size is a percentage of the title size. For example, textSize 16
                // and secondaryTextSize 75 give 16 × 0.75 = 12 sp for date and size.
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSize / 100f));
                holder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSize / 100f));
                holder.dateView.setTextColor(secondaryTextColor);
                holder.sizeView.setTextColor(secondaryTextColor);

                // The path view exists only in the search layout, so it is looked up and styled
                // only there.
                if (searchMode) {
                    holder.pathView = (TextView) row.findViewById(R.id.filepath);
                    holder.pathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (secondaryTextSize / 100f));
                    holder.pathView.setTextColor(secondaryTextColor);
                }

                // Views hidden here stay hidden for the row's lifetime, because recycled rows skip
                // this block.
                if (hideIcon)
                    row.findViewById(R.id.icon).setVisibility(View.GONE);

                if (hideExpandButton)
                    row.findViewById(R.id.expandable_toggle_button).setVisibility(View.GONE);

                row.setTag(holder);
            }

            else {
                holder = (ViewHolder) row.getTag();
            }

            FileItem item = items[position];
            // The query arrives lower-cased, so it is searched in the lower-cased name. For
            // example, "Song.mp3" with query "so" starts at 0, and the span covers characters 0 to
            // 2.
            if (query == null) {
                holder.titleView.setText(item.name);
            } else {
                Spannable viewName = new SpannableString(item.name);
                int start = item.name.toLowerCase().indexOf(query);
                viewName.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.selectedTextBackground)), start, start + query.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.titleView.setText(viewName);
            }

            // Each case sets the texts, buttons and panels a recycled row may still carry from
            // another type. The icon of file rows is set after the switch, because it depends on
            // the highlight.
            switch (item.type) {
                case file:
                    holder.sizeView.setText(item.size);
                    holder.dateView.setText(item.date);
                    // In search results the row also shows the folder the hit lives in.
                    if (searchMode) holder.pathView.setText(item.file.getParent());
                    if (!hideExpandButton) holder.toggleButton.setVisibility(View.VISIBLE);
                    holder.playButton.setText(R.string.page_item_play);
                    holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play, 0, 0);
                    // In edit mode the row shows the file-management panel in place of
                    // play/add/favorite/share.
                    if (editMode) {
                        holder.normalModeView.setVisibility(View.GONE);
                        holder.editModeView.setVisibility(View.VISIBLE);
                        holder.addButton.setEnabled(true);
                        holder.favoriteButton.setEnabled(true);
                        holder.shareButton.setEnabled(true);
                    } else {
                        holder.normalModeView.setVisibility(View.VISIBLE);
                        holder.editModeView.setVisibility(View.GONE);
                        holder.addButton.setEnabled(true);
                        holder.favoriteButton.setEnabled(true);
                        holder.shareButton.setEnabled(true);
                    }
                    break;
                // A non-media file is opened by another app, so the play button reads "open". The
                // add, favorite and share buttons are disabled, since they only apply to playable
                // items.
                case genericfile:
                    holder.iconView.setImageResource(R.drawable.file);
                    holder.sizeView.setText(item.size);
                    holder.dateView.setText(item.date);
                    if (searchMode) holder.pathView.setText(item.file.getParent());
                    if (!hideExpandButton) holder.toggleButton.setVisibility(View.VISIBLE);
                    holder.playButton.setText(R.string.page_item_open);
                    holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder, 0, 0);
                    if (editMode) {
                        holder.normalModeView.setVisibility(View.GONE);
                        holder.editModeView.setVisibility(View.VISIBLE);
                    } else {
                        holder.normalModeView.setVisibility(View.VISIBLE);
                        holder.editModeView.setVisibility(View.GONE);
                    }
                    holder.addButton.setEnabled(false);
                    holder.favoriteButton.setEnabled(false);
                    holder.shareButton.setEnabled(false);
                    break;
                // Folders show no size, and their button opens the folder. Add, favorite and share
                // stay enabled.
                case folder:
                    holder.iconView.setImageResource(R.drawable.folder);
                    holder.sizeView.setText("");
                    holder.dateView.setText(item.date);
                    if(!hideExpandButton) holder.toggleButton.setVisibility(View.VISIBLE);
                    holder.playButton.setText(R.string.page_item_open);
                    holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder, 0, 0);
                    if (editMode) {
                        holder.normalModeView.setVisibility(View.GONE);
                        holder.editModeView.setVisibility(View.VISIBLE);
                        holder.addButton.setEnabled(true);
                        holder.favoriteButton.setEnabled(true);
                        holder.shareButton.setEnabled(true);
                    } else {
                        holder.normalModeView.setVisibility(View.VISIBLE);
                        holder.editModeView.setVisibility(View.GONE);
                        holder.addButton.setEnabled(true);
                        holder.favoriteButton.setEnabled(true);
                        holder.shareButton.setEnabled(true);
                    }
                    break;
                // The parent row has no actions, so its toggle is hidden; onItemLongClick also
                // ignores it.
                case upfolder:
                    holder.iconView.setImageResource(R.drawable.up);
                    holder.sizeView.setText("");
                    holder.dateView.setText(R.string.page_file_parentfolder);
                    holder.toggleButton.setVisibility(View.GONE);
                    break;
            }

            // highlighted marks the file that is playing. onAttach sets it and onDetach clears it.
            if (item.highlighted) {
                // On API 16 and up, the row gets a gradient in playingColor whose two edges use
                // the alpha from cpalpha. Older versions get a flat colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    GradientDrawable myGrad = (GradientDrawable) player.getResources().getDrawable(R.drawable.currentlyplayingbg);
                    int edgeColor = Color.argb(player.getResources().getInteger(R.integer.cpalpha), Color.red(playingColor), Color.green(playingColor), Color.blue(playingColor));
                    myGrad.setColors(new int[] {edgeColor, playingColor, edgeColor});
                    holder.row.setBackgroundDrawable(myGrad);
                } else {
                    holder.row.setBackgroundColor(playingColor);
                }

                // A playing media file swaps its icon to the play symbol. The else branch restores
                // the plain media icon, so recycled rows do not keep it.
                if (item.type == ItemType.file)
                    holder.iconView.setImageResource(R.drawable.play);
            }

            else {
                holder.row.setBackgroundColor(Color.TRANSPARENT);
                if (item.type == ItemType.file)
                    holder.iconView.setImageResource(R.drawable.mediafile);
            }

            return row;
        }
    }

    /**
     * One handler serves plain taps, long presses and the buttons inside the expanded panel.
     */
    private class ItemActionHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSlideExpandableListView.OnActionClickListener {

        @Override
        public void onClick(View itemView, View clickedView, int position) {
            // For the parent row file is null; only the play action, which goes through openItem,
            // handles that by going up.
            File file = adapter.getItem(position).file;

            switch (clickedView.getId()) {
                case R.id.pli_play:
                    openItem(position);
                    break;
                case R.id.pli_add:
                    player.addFileToPlaylist(file);
                    break;
                case R.id.pli_favorite:
                    player.addFileFavorite(file);
                    break;
                case R.id.pli_share:
                    player.shareFile(file);
                    break;
                // Both property buttons, one in each mode panel, open the same dialog.
                case R.id.pli_properties:
                case R.id.pli_properties2:
                    player.showFileProperties(file);
                    break;
                case R.id.pli_copy:
                    fileOps.copyToClipboard(file);
                    break;
                case R.id.pli_cut:
                    fileOps.cutToClipboard(file);
                    break;
                case R.id.pli_rename:
                    fileOps.showRenameDialog(file);
                    break;
                case R.id.pli_delete:
                    fileOps.confirmDelete(file);
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
            openItem(position);
        }

        /**
         * A long press opens the row's action panel by clicking its toggle. Returning true
         * consumes the press, so no tap follows. The parent row has no panel and is ignored.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position, long id) {
            if (FileListPage.this.adapter.getItem(position).type == ItemType.upfolder)
                return true;
            ((ImageView) arg1.findViewById(R.id.expandable_toggle_button)).performClick();
            return true;
        }

    }

    /**
     * File actions on the rows. clipboardFile is shared with the page, and isCut says whether a
     * paste moves the file or copies it.
     */
    public class FileOperations {
        private boolean isCut;

        /**
         * Copies paths[0] into the folder paths[1] off the UI thread. It returns an empty string
         * on success or an error label. Progress values are max, current, message and an optional
         * "buttondisable".
         */
        private class CopyTask extends AsyncTask<String, String, String> {
            PowerManager.WakeLock wakeLock;
            CopyProgressDialog progressDialog;
            File target;

            /**
             * totalCount is the number of entries found by countFiles, copiedCount counts created
             * folders and copied files, and totalBytes is only used for a single-file copy.
             * cancelled is set by the dialog's Cancel button and polled by the copy loops.
             */
            int totalCount = 0;
            int copiedCount = 0;
            long totalBytes = 0;
            boolean cancelled = false;

            // Only closed through dismissNow(), so the dialog stays open while the task runs
            private class CopyProgressDialog extends ProgressDialog {
                public CopyProgressDialog(Context context) {
                    super(context);
                }

                /**
                 * The only way to close the dialog, used when the task ends or is cancelled.
                 */
                public void dismissNow() {
                    super.dismiss();
                }

                /**
                 * Dialog buttons dismiss after their click handler runs, so this no-op keeps the
                 * dialog up after Cancel until cleanup is done.
                 */
                @Override
                public void dismiss() {
                }
            }

            /**
             * Counts the folder itself plus every file and subfolder under it; a missing path
             * counts 0 and a plain file counts 1. For example, a folder with two files and a
             * subfolder holding one file gives 1 + 2 + (1 + 1) = 5, the same number of increments
             * copyDirectory makes.
             */
            private synchronized int countFiles(File dir) {
                int total = 1;
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        File[] list = dir.listFiles();
                        for (int i = 0; list != null && i < list.length && !cancelled; i++) {
                            if (list[i].isDirectory())
                                total += countFiles(list[i]);
                            else total++;
                        }
                    }
                } else total = 0;
                return total;
            }

            /**
             * Does nothing unless both folders exist. With newSubDir the source folder is
             * recreated inside destDir first and counted; nested calls pass false, because the
             * loop has already made their folder.
             */
            private synchronized void copyDirectory(File srcDir, File destDir, boolean newSubDir) throws IOException {
                if (destDir.exists() && srcDir.exists()) {
                    File newDir;
                    if (newSubDir) {
                        newDir = new File(destDir.getPath() + File.separator + srcDir.getName());
                        newDir.mkdir();
                        copiedCount++;
                        destDir = newDir;
                    }

                    File[] list = srcDir.listFiles();
                    // An unreadable folder lists as null; the copy fails as an IO error.
                    if (list == null)
                        throw new IOException("can't list " + srcDir);
                    for (int i = 0; i < list.length && !cancelled; i++) {
                        // Progress is published before each entry, so the dialog names the item
                        // being copied.
                        publishProgress("" + totalCount, "" + copiedCount, list[i].getName());
                        if (list[i].isDirectory()) {
                            newDir = new File(destDir.getPath() + File.separator + list[i].getName());
                            // A folder that can't be made, for example one that already exists,
                            // aborts the whole copy as an IO error.
                            if (!newDir.mkdir())
                                throw new IOException();
                            copiedCount++;
                            copyDirectory(list[i], newDir, false);
                        }
                        else copyFile(list[i], destDir, false);
                    }
                }
            }

            /**
             * Writes to dir/<source name>, replacing any file of that name there. When cancelled
             * it stops early, and the partial file is removed later by the cleanup in
             * copyInBackground.
             */
            private synchronized void copyFile(File src, File dir, boolean showProgress) throws IOException {
                Log.d("FilePage", "copy " + src.getPath() + " to " + dir.getPath());

                FileInputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dir.getPath() + File.separator + src.getName());

                byte[] buf = new byte[10240];
                int len;
                int progress = 0;
                while ((len = in.read(buf)) != -1 && !cancelled) {
                    if (showProgress)
                        publishProgress("" + totalBytes / 1024, "" + progress / 1024, "to " + dir.getPath());
                    out.write(buf, 0, len);
                    progress += len;
                }
                out.flush();
                // Forces the data to storage before closing. A failure here comes up as
                // SyncFailedException and is reported as its own error label.
                out.getFD().sync();

                in.close();
                out.close();
                copiedCount++;
            }

            /**
             * target is where the copy lands inside the destination, kept so a cancelled copy can
             * be deleted.
             */
            protected String copyInBackground(String... paths) {
                File source = new File(paths[0]);
                File dest = new File(paths[1]);
                target = new File(paths[1] + File.separator + source.getName());

                try {
                    if (source.isFile()) {
                        totalBytes = source.length();
                        copyFile(source, dest, true);
                    }
                    else {
                        // The tree is counted before copying, so the first progress update already
                        // carries the real maximum.
                        totalCount = countFiles(source);
                        copyDirectory(source, dest, true);
                    }
                    // After a cancel, this shows "Cleanup", disables the Cancel button and pauses
                    // half a second so the message is seen. It then deletes the partial target
                    // without messages. cancel(false) makes AsyncTask call onCancelled in place of
                    // onPostExecute.
                    if (cancelled || isCancelled()) {
                        Thread.yield();
                        publishProgress(
                                source.isFile() ?
                                        new String[]{"" + totalBytes / 1024, "1" + totalBytes / 1024, "Cleanup", "buttondisable"} :
                                        new String[]{"" + totalCount, "1" + totalCount, "Cleanup", "buttondisable"}
                        );
                        Thread.yield();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        deleteFile(target, false);
                        cancel(false);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                    return "FileNotFound Error" + "";
                } catch (SyncFailedException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                    return "SyncFailed Error" + "";
                } catch (IOException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                    return "IO Error" + "";
                }
                return "";
            }

            /**
             * Runs on the UI thread when the copy ends without a cancel. It empties the clipboard
             * whether the copy worked or not, releases the wake lock taken in onPreExecute and
             * reloads the list.
             */
            protected void onCopyFinished(String result) {
                super.onPostExecute(result);
                player.reapplyOrientation();
                progressDialog.dismissNow();
                clipboardFile = null;
                player.invalidateOptionsMenu();
                if (result.isEmpty())
                    player.notifications.success("Successful");
                else
                    player.notifications.error("Copy failed: " + result);
                wakeLock.release();
                FileListPage.this.onRefresh();
            }

            @Override
            protected void onPreExecute() {
                // Orientation is locked here and reapplied in both end paths. The partial wake
                // lock keeps the CPU running with the screen off and is released in onCopyFinished
                // or onCancelled. The title reads clipboardFile, so it must be set before execute.
                super.onPreExecute();
                player.lockOrientation();
                PowerManager pm = (PowerManager) player.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileCopyTask");
                wakeLock.acquire();

                progressDialog = new CopyProgressDialog(player);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Copy " + clipboardFile.getName());
                progressDialog.setMessage("Preparing..");
                // A placeholder max of 1 until the first progress update sets the real one.
                progressDialog.setMax(1);
                progressDialog.setProgress(0);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
                progressDialog.setIcon(R.drawable.copy);
                // setProgressNumberFormat exists from API 11, so older devices keep the default
                // counter text. A single file gets a size format, a folder gets "n of total".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    progressDialog.setProgressNumberFormat(
                            clipboardFile.isFile() ?
                                    "%,1d Mb / %,2d Mb" :
                                    "%1d of %2d");
                progressDialog.show();
            }

            /**
             * Empty values leave the max or progress unchanged. For example, ("12", "3",
             * "song.mp3") sets max 12, progress 3 and that message, and a fourth value
             * "buttondisable" greys out Cancel.
             */
            protected void onCopyProgress(String... values) {
                super.onProgressUpdate(values);
                Thread.yield();
                if(!values[0].isEmpty())
                    progressDialog.setMax(Integer.parseInt(values[0]));
                if(!values[1].isEmpty())
                    progressDialog.setProgress(Integer.parseInt(values[1]));
                progressDialog.setMessage(values[2]);
                if(values.length == 4 && !values[3].isEmpty())
                    if(values[3].equals("buttondisable"))
                        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                Thread.yield();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                progressDialog.dismissNow();
                player.reapplyOrientation();
                player.notifications.error("Copy cancelled");
                wakeLock.release();
                FileListPage.this.onRefresh();
            }

            @Override
            protected String doInBackground(String... params) {
                return copyInBackground(params);
            }

            @Override
            protected void onPostExecute(String s) {
                onCopyFinished(s);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                onCopyProgress(values);
            }
        }

        /**
         * Deletes depth-first and removes each deleted file from the playlist. It returns whether
         * the folder itself went away, which fails if any child could not be deleted. deleteFile
         * calls it only for folders.
         */
        private boolean deleteRecursive(File dir) {
            if (dir.exists()) {
                File[] list = dir.listFiles();
                for (File aList : list) {
                    if (aList.isDirectory())
                        deleteRecursive(aList);
                    else {
                        aList.delete();
                        player.removeFromPlaylist(aList);
                    }
                }
            }
            return dir.delete();
        }

        /**
         * Drops the clipboard first when it points at the file or at something inside it, so no
         * later paste refers to a removed path. With showMessages false, as in copy cleanup, no
         * notification, menu change or refresh happens.
         */
        private void deleteFile(File file, boolean showMessages) {
            try {
                if (clipboardFile != null && (clipboardFile.getPath().equals(file.getPath()) || StorageUtils.isAncestorOf(file, clipboardFile))) {
                    clipboardFile = null;
                    if(showMessages) player.invalidateOptionsMenu();
                }
                if (file.isDirectory()) {
                    boolean deleted = deleteRecursive(file);
                    if (showMessages) {
                        FileListPage.this.onRefresh();
                        if (deleted) player.notifications.success("Deleted " + file.getName());
                        else player.notifications.error("Can't delete " + file.getName());
                    }
                } else {
                    // For a plain file, removal from the playlist and the refresh only happen on
                    // the message path.
                    if (file.delete()) {
                        if (showMessages) {
                            player.removeFromPlaylist(file);
                            FileListPage.this.onRefresh();
                            player.notifications.success("Deleted " + file.getName());
                        }
                    } else if(showMessages)
                        player.notifications.error("Can't delete " + file.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
                if(showMessages) player.notifications.error("Can't delete " + file.getName());
            }
        }

        /**
         * The dialog can't be dismissed by back or an outside tap. Folders get a title warning
         * that their subfolders go too.
         */
        public void confirmDelete(final File file) {
            AlertDialog.Builder builder = new AlertDialog.Builder(player);
            builder.setTitle(file.isDirectory() ?  "Delete " + file.getName() + " and all subfolders?" : "Delete " + file.getName() + "?");
            builder.setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteFile(file, true);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * An empty name does nothing. mkdirs also makes missing parents, so "a/b" creates two
         * levels, and it returns false when the folder already exists, which gives the error
         * message.
         */
        public void makeFolder(File path, String name) {
            if (!name.isEmpty()) {
                File newDir = new File(path.getAbsolutePath() + File.separator + name);
                try {
                    if (newDir.mkdirs()) {
                        player.notifications.success("Folder " + newDir.getName() + " created sucessfully.");
                        FileListPage.this.onRefresh();
                    } else
                        player.notifications.error("Can't make folder " + newDir.getAbsolutePath() + ".");
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                    player.notifications.error("Can't make folder " + newDir.getAbsolutePath() + ".");
                }
            }
        }

        /**
         * Only remembers the file; nothing is copied until pasteHere. The menu is rebuilt so
         * setMenuVisible can show the paste group.
         */
        public void copyToClipboard(File file) {
            clipboardFile = file;
            isCut = false;
            player.invalidateOptionsMenu();
            player.notifications.info("Copied " + file.getName() +  " to clipboard");
        }

        /**
         * An empty or unchanged name reopens the dialog. The clipboard is cleared if it holds the
         * file or something under it, since those paths change with the rename.
         */
        public void renameFile(File file, String newname) {
            if(newname.isEmpty() || newname.equals(file.getName())) {
                showRenameDialog(file);
                return;
            }

            try {
                if (clipboardFile != null && (clipboardFile.getPath().equals(file.getPath()) || StorageUtils.isAncestorOf(file, clipboardFile))) {
                    clipboardFile = null;
                    player.invalidateOptionsMenu();
                }
                if (file.renameTo(new File(file.getParent() + File.separator + newname))) {
                    player.notifications.success("Renamed " + file.getName() + " to " + newname);
                    FileListPage.this.onRefresh();
                } else player.notifications.error("Can't rename " + file.getName() + " to " + newname);
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
                player.notifications.error("Can't rename " + file.getName() + " to " + newname);
            }
        }

        /**
         * Like copyToClipboard, but isCut makes the next paste move the file.
         */
        public void cutToClipboard(File file) {
            clipboardFile = file;
            isCut = true;
            player.invalidateOptionsMenu();
            player.notifications.info("Cutted " + file.getName() + " to clipboard");
        }

        /**
         * The entered name goes to makeFolder inside path.
         */
        public void showMakeFolderDialog(final File path) {
            final InputDialog dialog = new InputDialog(view.getContext(), "Make directory", "");

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Make", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    String name = dialog.getInput();
                    makeFolder(path, name);
                }
            });

            dialog.show();
        }

        /**
         * Pastes into file when it is a folder, otherwise into its parent. Any exception,
         * including the self-paste check, reports an error and empties the clipboard.
         */
        public void pasteHere(File file) {
            if (clipboardFile == null) {
                player.notifications.error("Clipboard is empty");
                return;
            } else {
                String dir;
                if(file.isDirectory())
                    dir = file.getAbsolutePath();
                else {
                    dir = file.getParent();
                    file = file.getParentFile();
                }
                try {
                    // A cut is a single renameTo, which can fail across filesystems. Either way
                    // the clipboard is emptied afterwards.
                    if(this.isCut) {
                        if (clipboardFile.renameTo(new File(dir + File.separator + clipboardFile.getName()))) {
                            player.notifications.success("Pasted " + clipboardFile.getName() + " to " + dir + ".");
                            player.removeFromPlaylist(clipboardFile);
                            clipboardFile = null;
                            player.invalidateOptionsMenu();
                            FileListPage.this.onRefresh();
                        }
                        else {
                            player.notifications.error("Can't paste " + clipboardFile.getName() + " to " + dir + ".");
                            clipboardFile = null;
                            player.invalidateOptionsMenu();
                        }
                    }
                    else {
                        // A copy onto itself or into itself would overwrite or endlessly nest the source.
                        if (new File(dir, clipboardFile.getName()).equals(clipboardFile) || (file.getPath() + File.separator).startsWith(clipboardFile.getPath() + File.separator))
                            throw new IOException("paste target is the source or inside it");
                        // The check above compares paths with a trailing separator. For example,
                        // "/sdcard/Music" pasted into "/sdcard/Music/Rock" is refused, while
                        // "/sdcard/Music2" is not taken as inside "/sdcard/Music". The clipboard
                        // is cleared when the task finishes.
                        copyTask = new CopyTask();
                        copyTask.execute(clipboardFile.getAbsolutePath(), file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    player.notifications.error("Can't paste " + clipboardFile.getName() + " to " + dir + ".");
                    clipboardFile = null;
                    player.invalidateOptionsMenu();
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        }

        /**
         * The input starts with the current name; the entered text goes to renameFile.
         */
        public void showRenameDialog(final File file) {
            final InputDialog dialog = new InputDialog(view.getContext(), "Rename " + file.getName() + " to..", file.getName());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    renameFile(file, dialog.getInput());
                }
            });
            dialog.show();
        }
    }

    /**
     * params are the name of the item to select (may be null) and a scroll position as text. The
     * result is the position to select, where -1 leaves the scroll alone. The shared adapter field
     * is replaced here, but only attached to the list in onPostExecute.
     */
    private class LoadFilesTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String selectedItem = params[0];
            int scrollToPos = Integer.parseInt(params[1]);

            // With no folder set, it returns null and builds nothing.
            if (currentFolder == null)
                return null;

            List<File> dirs = new ArrayList<>();
            // files keeps the sorted files of this folder; playItem builds its playlist from it.
            files.clear();
            folderCount = 0;

            try {
                FilenameFilter filter = null;
                if (showAllFiles)
                    filter = mediaOnly ? new MediaFilter() : new AllFilesFilter();
                else
                    filter = mediaOnly ? new VisibleMediaFilter() : new VisibleFilesFilter();
                // The filter depends on mediaOnly and showAllFiles. The file count sizes the row
                // array before the files themselves are listed.
                int totalFiles = currentFolder.listFiles(filter).length;
                // Folders get their own filter, so mediaOnly can limit which folders show.
                Collections.addAll(dirs, mediaOnly ? currentFolder.listFiles(new MediaDirFilter()) : currentFolder.listFiles(new StorageDirFilter()));
                sortFiles(dirs);

                FileItem[] filelist;
                int totalDirs = dirs.size();
                int i_dir = 0;
                // The parent row is added only below the root, when the option is on and the
                // folder isn't empty. For example, 3 folders and 5 files give a null placeholder
                // at 0, totalDirs 4 and an array of 9 with "  .." in row 0. An empty folder gets
                // no row, so the empty view with its "upwards" link shows.
                if (currentFolder.getAbsolutePath().length() > 1 && showParentInList && (totalDirs > 0 || totalFiles > 0)) {
                    dirs.add(0, null);
                    totalDirs++;
                    filelist = new FileItem[totalDirs + totalFiles];
                    filelist[i_dir] = new FileItem("  ..", "", "", ItemType.upfolder, null);
                    i_dir++;
                } else {
                    filelist = new FileItem[totalDirs + totalFiles];
                }

                // Starts after the placeholder, if any, so the null entry is never read.
                for (int i_folder = i_dir; i_folder < dirs.size(); i_folder++) {
                    String date = TimeUtils.formatDateTime(dirs.get(i_folder).lastModified());
                    filelist[i_folder] = new FileItem(dirs.get(i_folder).getName(), date, null, ItemType.folder, dirs.get(i_folder));
                    if (selectedItem != null && dirs.get(i_folder).getName().equals(selectedItem)) {
                        scrollToPos = i_folder;
                    }
                }

                // folderCount includes the placeholder, so files follow directly. With 4, the five
                // files fill rows 4 to 8.
                folderCount = dirs.size();
                Collections.addAll(files, currentFolder.listFiles(filter));
                sortFiles(files);

                for (int i_file = 0; i_file < files.size(); i_file++) {
                    File file = files.get(i_file);
                    String date = TimeUtils.formatDateTime(files.get(i_file).lastModified());
                    String size = Formatter.formatFileSize(player, files.get(i_file).length());
                    String name = hideFileExtension ? UrlUtils.stripExtension(files.get(i_file).getName()) : files.get(i_file).getName();

                    // Same type rule as the File-based FileItem constructor: everything plays with
                    // showAllFiles, otherwise the name decides.
                    if (showAllFiles)
                        filelist[folderCount + i_file] = new FileItem(name, date, size, ItemType.file, file);
                    else {
                        FilenameFilter fn = mediaOnly ? new MediaFilter() : new AllFilesFilter();
                        ItemType type = fn.accept(null, file.getName()) ? ItemType.file : ItemType.genericfile;
                        filelist[folderCount + i_file] = new FileItem(name, date, size, type, file);
                    }

                    if (selectedItem != null && files.get(i_file).getName().equals(selectedItem)) {
                        scrollToPos = folderCount + i_file;
                    }
                }

                adapter = new FileListAdapter(player, R.layout.fileitem, filelist);
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
                player.notifications.error(player.getString(R.string.page_file_error) + " " + currentFolder.getAbsolutePath());
                goUp();
            }
            return scrollToPos;
        }

        @Override
        protected void onPostExecute(Integer scrollToPos) {
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            super.onPostExecute(scrollToPos);
            if (adapter != null) {
                listView.setAdapter(adapter);
                if (adapter.getCount() == 0) {
                    onSetup();
                }
                onAttach();

                if (showPathBar) pathText.setText(currentFolder.getPath());
                if (showPathButton) updatePathBar();

                if (scrollToPos != -1) listView.setSelection(scrollToPos);
            } else
                FileListPage.this.reload();
        }

        @Override
        protected void onPreExecute() {
            // Leaves search mode first, so the search results are not shown over the new folder.
            super.onPreExecute();
            Log.d("FilePage", "update():" + ((currentFolder != null) ? currentFolder.getPath() : "null current_path"));
            try {
                if (searching) {
                    searchView.clearFocus();
                    onClose();
                }

                loadingView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }
    
    /**
     * file plays in the app, genericfile opens in another app, folder opens in the list, and
     * upfolder is the "  .." row.
     */
    enum ItemType {
        file,
        folder,
        upfolder,
        genericfile
    }

    private ActionSlideExpandableListView listView;
    private View loadingView;
    private View emptyView;
    private TextView pathText;
    private HorizontalScrollView pathScroll;
    private LinearLayout pathButtonContainer;
    private boolean fastScrollEnabled;
    private boolean hideIcon;
    private boolean hideFileExtension;
    private boolean hideExpandButton;
    private int textSize;
    private int textColor;
    private int secondaryTextSize;
    private int secondaryTextColor;
    private int playingColor;
    private boolean showPathBar;
    private boolean showPathButton;
    private boolean useCustomFolder;
    private String defaultFolder;
    private boolean showParentInList;

    // Sort mode ids 20..25, mapped to comparators in sortFiles()
    private int sortMode = 20;
    private FileListAdapter adapter;
    /**
     * The rows shown before a search started; onClose puts them back.
     */
    private FileItem[] items;

    private FileOperations fileOps = new FileOperations();
    /**
     * Kept so onDestroy can cancel a running copy.
     */
    private FileOperations.CopyTask copyTask;
    private boolean editMode = false;
    private List<File> files = new ArrayList<>();
    private SearchView searchView;
    private boolean searching = false;
    /**
     * Rows before the first file, including the parent placeholder.
     */
    private int folderCount;
    /**
     * Name of the folder last searched, used in the search hint and the no-results text.
     */
    private String currentFolderName = "";
    /**
     * The file waiting to be pasted, or null. Besides pastes, it picks the edit-mode menu group
     * and is saved by getArguments.
     */
    private File clipboardFile = null;
    private File currentFolder;
    private FileListPage self = this;
    /**
     * Everything the last tree walk found; onQueryTextChange filters it.
     */
    private List<FileItem> searchResults;
    /**
     * Arguments handed to the constructor, applied by createView once the views exist.
     */
    private Bundle restoredBundle = null;
    private boolean mediaOnly = false;
    /**
     * Defaults: all files and all folders are shown.
     */
    private boolean showAllFiles = true;

    /**
     * Without a path argument, it opens the custom folder if that flag is set, else the last saved
     * path (default "/sdcard"); a path with no parent, the root, becomes the external storage
     * folder. With a path, the bundle is kept for createView, and edit mode and the clipboard are
     * restored from it.
     */
    public FileListPage(tinyPlayer activity, Bundle arguments) {
        super(activity);

        if (arguments == null || arguments.getString("path") == null) {
            if (useCustomFolder)
                currentFolder = new File(defaultFolder);
            else {
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
                currentFolder = new File(prefs.getString("lastpath", "/sdcard"));
                if (currentFolder.getParent() == null)
                    currentFolder = Environment.getExternalStorageDirectory();
            }
        } else {
            restoredBundle = arguments;
            editMode = arguments.getBoolean("editmode", false);
            if (arguments.getBoolean("hasClipboard", false) && arguments.getString("clipboard") != null && !arguments.getString("clipboard").isEmpty())
                clipboardFile = new File(arguments.getString("clipboard"));
        }
    }

    /**
     * The storage icon is scaled to four line heights of the button it goes on.
     */
    private Drawable createHomeIcon(Button btn) {
        return new BitmapDrawable(BitmapUtils.decodeResource(view.getResources(), R.drawable.sdcard, btn.getLineHeight() * 4, btn.getLineHeight() * 4));
    }

    /**
     * Every folder load runs through here; the scroll position is passed as text because the task
     * takes strings.
     */
    private void loadFolder(String selectedItemName, int scrollTo) {
        new LoadFilesTask().execute(selectedItemName, Integer.toString(scrollTo));
    }

    /**
     * Sorts in place by sortMode; any other value leaves the order the system listed.
     */
    private void sortFiles(List<File> list) {
        Comparator<File> comparator;
        switch (sortMode) {
            case 20:
                comparator = new NameComparator();
                break;
            case 21:
                comparator = new NameDescComparator();
                break;
            case 22:
                comparator = new DateComparator();
                break;
            case 23:
                comparator = new DateDescComparator();
                break;
            case 24:
                comparator = new SizeComparator();
                break;
            case 25:
                comparator = new SizeDescComparator();
                break;
            default:
                return;
        }
        Collections.sort(list, comparator);
    }

    /**
     * A row without a file, the parent row, goes up. Folders become currentFolder and load. Files
     * are played or handed to another app.
     */
    private void openItem(int position) {
        if (adapter != null && adapter.getItem(position) != null && adapter.getItem(position).file != null) {
            File file = adapter.getItem(position).file;

            if (file.isDirectory()) {
                currentFolder = new File(file.getPath());
                FileListPage.this.reload();
            } else {
                // AllFilesFilter accepts every file, so the media filter alone tells what plays.
                boolean isPlayable = new MediaFilter().accept(file.getParentFile(), file.getName());
                if (!isPlayable) {
                    // The MIME type comes from the extension alone, and an activity that can
                    // handle the view intent is started. If none exists, the user gets a warning.
                    MimeTypeMap type = MimeTypeMap.getSingleton();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mime = type.getMimeTypeFromExtension(UrlUtils.getFileExtension(file.getPath()));

                    intent.setDataAndType(Uri.fromFile(file), mime);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.d("FilePage", "Opening " + file.getName() + "   " + mime);

                    try {
                        player.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        player.notifications.warning("No handler for this type of file.");
                    }
                } else playItem(position);
            }
        } else {
            goUp();
        }
    }

    /**
     * In search mode a tap opens the file's folder with the file selected, through
     * updateArguments. Otherwise the playlist is every media file of this folder, in the current
     * sort order, starting at the tapped one.
     */
    private void playItem(int position) {
        File file = adapter.getItem(position).file;
        if (searching) {
            Bundle args = new Bundle();
            args.putString("path", file.getPath());
            updateArguments(args);
            return;
        }
        ArrayList<String> fileArray = new ArrayList<>();
        int realIndex = 0;
        FilenameFilter fn = new MediaFilter();
        String fileName = file.getName();
        // realIndex is the position within the filtered list. For example, files [a.txt, b.mp3,
        // c.mp3] with c.mp3 tapped give the list [b.mp3, c.mp3] and index 1.
        for (int i = 0; i < files.size(); i++) {
            if (fn.accept(files.get(i).getParentFile(), files.get(i).getName())) {
                fileArray.add(files.get(i).getAbsolutePath());
                if (files.get(i).getName().equals(fileName)) {
                    realIndex = fileArray.size() - 1;
                }
            }
        }
        Intent intent;
        // The player's append setting decides whether the list is added to the queue or replaces
        // it.
        if (player.appendItems) {
            intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_APPEND_LIST_AND_PLAY", null, player, tinyService.class);
        } else {
            intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_FILL_LIST_AND_PLAY", null, player, tinyService.class);
        }
        Log.d("FilePage", "playing file: " + files.get(realIndex).getName());
        intent.putExtra("list", fileArray);
        intent.putExtra("tracknr", realIndex);
        player.startService(intent);
    }

    /**
     * Loads the current folder and scrolls to the row with this name.
     */
    private void selectFileByName(String name) {
        loadFolder(name, -1);
    }

    /**
     * Reloads the current folder and keeps the given row at the top.
     */
    private void refreshAt(int position) {
        loadFolder(null, position);
    }

    /**
     * Menu positions 0 to 5 map to sort modes 20 to 25, then the current folder is reloaded in the
     * new order.
     */
    private void showSortMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        builder.setTitle(R.string.sortby_files).setItems(R.array.filelist_sortmenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        sortMode = 20;
                        break;
                    case 1:
                        sortMode = 21;
                        break;
                    case 2:
                        sortMode = 22;
                        break;
                    case 3:
                        sortMode = 23;
                        break;
                    case 4:
                        sortMode = 24;
                        break;
                    case 5:
                        sortMode = 25;
                        break;
                }
                FileListPage.this.reload();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Walks from the current folder up to a storage root, or to "/", with one button per level.
     * Each button holds its folder and the name of the child it came from, so a click opens that
     * folder with the child selected. For example, Music/Rock under internal storage gives Rock,
     * Music and Internal, and clicking Music opens it with Rock selected.
     */
    private void updatePathBar() {
        ArrayList<Button> buttonList = new ArrayList<>();
        pathButtonContainer.removeAllViews();

        File currentDir = new File(currentFolder.getPath());
        String childDirItem = null;
        while(currentDir != null) {
            Button btn = new Button(new ContextThemeWrapper(view.getContext(), R.style.filebarbuttonstyle));
            btn.setTag(R.id.file_key, new File(currentDir.getPath()));
            if(childDirItem != null)
                btn.setTag(R.id.selectedItem_key, childDirItem);
            // A storage root ends the walk and shows the storage icon with an internal or external
            // label in place of its name.
            if(StorageUtils.isStorageRoot(player, currentDir)) {
                btn.setCompoundDrawablesWithIntrinsicBounds(createHomeIcon(btn), null, null, null);
                btn.setText(StorageUtils.isPrimaryStorage(player, currentDir) ? R.string.page_file_internal : R.string.page_file_external);
                currentDir = null;
            } else {
                btn.setText(currentDir.getName());
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentFolder = (File)v.getTag(R.id.file_key);
                    if (v.getTag(R.id.selectedItem_key) != null)
                        selectFileByName(v.getTag(R.id.selectedItem_key).toString());
                    else FileListPage.this.reload();
                }
            });
            buttonList.add(btn);
            if (currentDir != null) {
                childDirItem = currentDir.getName();
                currentDir = currentDir.getParentFile();
            }
        }

        // The walk reached the filesystem root, which has no name of its own, so that button reads
        // "/".
        if (((File) buttonList.get(buttonList.size() - 1).getTag(R.id.file_key)).getAbsolutePath().equals(File.separator)) {
            buttonList.get(buttonList.size() - 1).setText(File.separator);
        }

        // Outside every storage, an extra GOTO button opens the storage chooser; added last, it
        // ends up leftmost.
        if(!StorageUtils.isUnderStorage(player, currentFolder)) {
            Button btn = new Button(new ContextThemeWrapper(view.getContext(), R.style.filebarbuttonstyle));
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, createHomeIcon(btn), null);
            btn.setText("GOTO");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseStorage();
                }
            });
            buttonList.add(btn);
        }

        // Buttons were collected leaf-first, so adding them in reverse puts the root on the left.
        for (int i = buttonList.size() - 1; i >= 0; i--) {
            pathButtonContainer.addView(buttonList.get(i), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // After layout the bar is scrolled fully right so the current folder shows. The listener
        // removes itself so this happens only once.
        pathScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                pathScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                pathScroll.scrollTo(pathScroll.getChildAt(0).getMeasuredWidth(), 0);
            }
        });
    }

    private void showFilterMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(player);
        builder.setTitle(player.getString(R.string.filterby));
        // The checkboxes update mediaOnly and showAllFiles at once, and both OK and cancel reload,
        // so the changes apply either way.
        builder.setMultiChoiceItems(R.array.filelist_filtermenu, new boolean[]{mediaOnly, showAllFiles}, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        mediaOnly = isChecked;
                        break;
                    case 1:
                        showAllFiles = isChecked;
                        break;
                }
            }
        });

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FileListPage.this.onRefresh();
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileListPage.this.onRefresh();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * No storage list opens the external storage folder and a single volume opens directly.
     * Several volumes get a menu whose item ids index into volumes. That path returns early
     * because its listener does the reload.
     */
    private void chooseStorage() {
        final File[] volumes = StorageUtils.getStorageRoots(player);
        if (volumes == null)
            currentFolder = Environment.getExternalStorageDirectory();
        else if (volumes.length == 1)
            currentFolder = volumes[0];
        else {
            PopupMenu popup = new PopupMenu(player);
            popup.setHeaderTitle(player.getString(R.string.page_file_storage_choose));
            popup.addItem(0, R.string.page_file_storage_internal);
            // With exactly two volumes the second is just "external"; with more, each is numbered
            // from 1.
            if (volumes.length == 2)
                popup.addItem(1, R.string.page_file_storage_external);
            else for (int i = 1; i < volumes.length; i++)
                popup.addItem(i, player.getString(R.string.page_file_storage_external) + " " + i);
            popup.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuItem2 item) {
                    currentFolder = volumes[item.getItemId()];
                    FileListPage.this.reload();
                }
            });
            popup.show();
            return;
        }
        FileListPage.this.reload();
    }

    @Override
    public View createView(ViewGroup container) {
        // Reads the style fields set by onShow. Action ids are registered so the panel buttons
        // reach ItemActionHandler.
        view = player.getLayoutInflater().inflate(R.layout.filelistpage, container, false);

        listView = (ActionSlideExpandableListView) view.findViewById(R.id.filelist);
        ItemActionHandler itemActionHandler = new ItemActionHandler();
        listView.setItemActionListener(itemActionHandler, R.id.pli_play, R.id.pli_add, R.id.pli_share, R.id.pli_properties, R.id.pli_favorite, R.id.pli_copy, R.id.pli_cut, R.id.pli_delete, R.id.pli_rename, R.id.pli_properties2);
        listView.setOnItemClickListener(itemActionHandler);
        listView.setOnItemLongClickListener(itemActionHandler);
        loadingView = view.findViewById(R.id.loadingview);
        emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setCacheColorHint(player.backgroundColor);
        listView.setFastScrollEnabled(fastScrollEnabled);
        pathText = (TextView) view.findViewById(R.id.pathtext);
        pathText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        pathButtonContainer = (LinearLayout) view.findViewById(R.id.pathbtn_container);
        pathScroll = (HorizontalScrollView) view.findViewById(R.id.pathbtn_scrollview);

        if (showPathBar) pathText.setVisibility(View.VISIBLE);
        else pathText.setVisibility(View.GONE);
        if (showPathButton) pathButtonContainer.setVisibility(View.VISIBLE);
        else pathButtonContainer.setVisibility(View.GONE);

        // Shows the empty-folder text first, then updateArguments starts the first load. A null
        // bundle keeps currentFolder.
        onSetup();
        updateArguments(restoredBundle);
        return view;
    }

    @Override
    public void onCreate() {
        if (player.nothingPlaying)
            player.notifications.info(player.getResources(), R.string.page_file_nofileplaying);
        else if (player.currentFile != null) {
            if (!player.currentFile.isFile()) return;
            currentFolder = player.currentFile.getParentFile();
            selectFileByName(player.currentFile.getName());
        }
    }

    @Override
    public void onOptionsItemSelected(int id) {
        switch (id) {
            case R.id.CPButton:
                this.onCreate();
                break;
            case R.id.UpButton:
                goUp();
                break;
            case R.id.MkdirButton:
                fileOps.showMakeFolderDialog(currentFolder);
                break;
            // Collapses open panels, switches the menu group, and reloads so rows redraw in the
            // other mode.
            case R.id.EditmodeButton:
                editMode = !editMode;
                listView.collapse();
                player.invalidateOptionsMenu();
                onRefresh();
                break;
            case R.id.PasteButton:
                fileOps.pasteHere(currentFolder);
                break;
            case R.id.SDCardBtn:
                chooseStorage();
                break;
            case R.id.filter:
                this.showFilterMenu();
                break;
            case R.id.search:
                // Saves the visible rows so onClose() can restore them.
                this.items = this.adapter.items;
                this.searchResults = new ArrayList<>();
                searchFiles(searchResults, currentFolder);
                break;
            case R.id.sort:
                this.showSortMenu();
                break;
        }
    }

    /**
     * In search mode, only the search group shows and page switching stays off until onClose().
     * The normal menu group depends on edit mode and whether the clipboard holds a file.
     */
    @Override
    public void setMenuVisible(Menu menu, boolean visible) {

        if (searching) {
            menu.setGroupVisible(R.id.searchgroup, visible);
            if (visible) {
                // The search view is expanded and wired again each time the menu is shown, and
                // paging is turned off until onClose.
                android.support.v4.view.MenuItemCompat.expandActionView(menu.findItem(R.id.searchview));
                searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.searchview));
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setQueryHint("File in " + (currentFolderName.isEmpty() ? "/" : currentFolderName) + "..");
                searchView.setQuery("", false);
                searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                player.setNavigationEnabled(false);
            }
        } else {
            menu.setGroupVisible(editMode ? (clipboardFile == null ? R.id.FileMenuGroup_edit_nopaste : R.id.FileMenuGroup_edit_paste) : R.id.FileMenuGroup, visible);
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void searchFiles(final List<FileItem> result, final File startDir) {
        new AsyncTask<Void, Void, Void>() {

            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(player);
                progress.setIndeterminate(true);
                progress.setMessage(player.getString(R.string.page_file_searchloading));
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        cancel(false);
                    }
                });
                progress.show();
            }

            protected Void doInBackground(Void... params) {
                FilenameFilter fileFilter;
                if (showAllFiles)
                    fileFilter = mediaOnly ? new MediaFilter() : new AllFilesFilter();
                else
                    fileFilter = mediaOnly ? new VisibleMediaFilter() : new VisibleFilesFilter();
                // The same filters LoadFilesTask uses, so a search finds what browsing would show.
                FilenameFilter dirFilter = mediaOnly ? new MediaDirFilter() : new StorageDirFilter();

                collectFiles(result, fileFilter, dirFilter, startDir);
                currentFolderName = startDir.getName();
                return null;
            }

            // Skips entries under the listed system folders. Matching files are added as they are
            // reached, files of a folder before its subfolders. For example, Music holding a.mp3
            // and Rock/b.mp3 yields [a.mp3, b.mp3].
            protected void collectFiles(List<FileItem> result, FilenameFilter fileFilter, FilenameFilter dirFilter, File startDir) {
                if(startDir != null &&
                        !startDir.getPath().startsWith("/acct/") && !startDir.getPath().startsWith("/cache/") &&
                        !startDir.getPath().startsWith("/config/") && !startDir.getPath().startsWith("/d/") &&
                        !startDir.getPath().startsWith("/dev/") && !startDir.getPath().startsWith("/lib/") && !startDir.getPath().startsWith("/modemfs/") &&
                        !startDir.getPath().startsWith("/proc/") && !startDir.getPath().startsWith("/sbin/") &&
                        !startDir.getPath().startsWith("/sys/") && !startDir.getPath().startsWith("/system/") && !startDir.getPath().startsWith("/vendor/")) {
                    Log.d("FilePage", "adding " + startDir.getPath());

                    // Checked once per entry, so a cancel stops the walk quickly; the results
                    // found so far are not shown.
                    if (isCancelled()) return;

                    try {
                        if (startDir.isFile() && startDir.exists()) {
                            result.add(new FileItem(startDir));
                        } else if (startDir.isDirectory() && startDir.exists()) {
                            // Each listed entry goes through the same call, so files are added by
                            // the first branch and folders recurse.
                            File[] files = startDir.listFiles(fileFilter);
                            if (files != null)
                                for (File file : files)
                                    collectFiles(result, fileFilter, dirFilter, file);

                            files = startDir.listFiles(dirFilter);
                            if(files != null)
                                for (File file : files)
                                    collectFiles(result, fileFilter, dirFilter, file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.crashlytics.android.Crashlytics.logException(e);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                progress.dismiss();
                searching = false;
                player.invalidateOptionsMenu();
            }

            protected void onPostExecute(Void results) {
                super.onPostExecute(results);
                progress.dismiss();
                searching = true;
                player.invalidateOptionsMenu();
            }
        }.execute();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // While searching, lists the found files whose name holds the text (any case), with their folder; none gives
        // the empty text for it.
        if (!searching) return false;
        List<FileItem> found = new ArrayList<>();
        for (FileItem item : searchResults) if (item.name.toLowerCase().contains(newText.toLowerCase())) found.add(item);
        adapter = new FileListAdapter(player, R.layout.fileitem_search, found.toArray(new FileItem[0]), newText.toLowerCase());
        listView.setAdapter(adapter);
        if (found.isEmpty()) showEmptyMessage(newText);
        return true;
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.file_view);
    }

    /**
     * Fills the empty view with text whose non-breaking spaces are covered by icons and whose
     * words are links. With a null query it is the empty-folder text with an "upwards" link; with
     * a query, the no-results text with a whole-device "search" link.
     */
    protected void showEmptyMessage(final String query) {
        TextView mMessageView = (TextView) view.findViewById(R.id.description);

        // Icons are the text height plus a fixed offset.
        int imagesize = (int) mMessageView.getTextSize() + view.getResources().getDimensionPixelSize(R.dimen.emptyview_iconoffset);
        String pre, search, post, str;
        if (query == null) {
            pre = "No files or folders here. Go ";
            search = "\u00A0\u00A0upwards";
            post = ", go directly to the ";
        } else {
            pre = "No files found with the name \"" + query + "\" in \u00A0\u00A0" + currentFolderName + ". ";
            search = "\u00A0\u00A0search";
            post = " your whole device, go directly to the ";
        }

        str = pre + search + post + "\u00A0sdcard or \u00A0paste the clipboard content (if any).";
        Spannable descText = new SpannableString(str);
        if (query != null) {
            // Highlights the first place the query appears in the message, ignoring case.
            descText.setSpan(new BackgroundColorSpan(player.getResources().getColor(R.color.selectedTextBackground)), str.toLowerCase().indexOf(query.toLowerCase()), str.toLowerCase().indexOf(query.toLowerCase()) + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Drawable currentFolderIcon = player.getResources().getDrawable(R.drawable.folder);
            currentFolderIcon.setBounds(0, 0, imagesize, imagesize);
            // The folder icon replaces the non-breaking space just before the folder name.
            descText.setSpan(new ImageSpan(currentFolderIcon, 0), str.indexOf(currentFolderName) - 1, str.indexOf(currentFolderName), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Drawable upIcon = player.getResources().getDrawable(query == null ? R.drawable.up : android.R.drawable.ic_menu_search);
        upIcon.setBounds(0, 0, imagesize, imagesize);
        Drawable sdcardIcon = player.getResources().getDrawable(R.drawable.sdcard);
        sdcardIcon.setBounds(0, 0, imagesize, imagesize);
        Drawable pasteIcon = player.getResources().getDrawable(R.drawable.paste);
        pasteIcon.setBounds(0, 0, imagesize, imagesize);
        // Each icon covers only the first character of its phrase. The search link starts two
        // characters later, after both non-breaking spaces.
        descText.setSpan(new ImageSpan(upIcon, 0), str.indexOf(search), str.indexOf(search) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (query == null)
                    goUp();
                else {
                    // The whole-device search starts at "/" without a storage list, at the single
                    // volume if there is one, or at the common parent that UrlUtils finds for the
                    // volumes.
                    File searchRoot = null;
                    File[] roots = StorageUtils.getStorageRoots(player);
                    if (roots == null)
                        searchRoot = new File("/");
                    else if (roots.length == 1)
                        searchRoot = roots[0];
                    else if (roots.length >= 2) {
                        for (int i = 0; i < roots.length - 1; i++)
                            searchRoot = UrlUtils.findCommonParentDir(roots[i], roots[i + 1]);
                    }

                    // A fresh result list; the rows saved in items when the first search began are
                    // kept for onClose.
                    searchResults = new ArrayList<>();
                    searchFiles(searchResults, searchRoot);
                }
            }
        }, str.indexOf(search) + 2, str.indexOf(search) + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The storage and paste links reuse chooseStorage and pasteHere on the current folder.
        descText.setSpan(new ImageSpan(sdcardIcon, 0), str.indexOf("\u00A0sdcard"), str.indexOf("\u00A0sdcard") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                chooseStorage();
            }
        }, str.indexOf("\u00A0sdcard"), str.indexOf("\u00A0sdcard") + "\u00A0sdcard".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setSpan(new ImageSpan(pasteIcon, 0), str.indexOf("\u00A0paste"), str.indexOf("\u00A0paste") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                fileOps.pasteHere(currentFolder);
            }
        }, str.indexOf("\u00A0paste"), str.indexOf("\u00A0paste") + "\u00A0paste".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mMessageView.setText(descText);
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach them.
        mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onClose() {
        searching = false;

        adapter = new FileListAdapter(player, R.layout.fileitem, items);
        listView.setAdapter(adapter);
        player.setNavigationEnabled(true);
        player.invalidateOptionsMenu();
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.folder;
    }

    @Override
    public boolean onBackPressed() {
        if (searching) {
            onClose();
            return true;
        } else if (currentFolder.getParent() != null
                && !currentFolder.equals(new File(defaultFolder)) && !currentFolder.equals(new File("/mnt/sdcard")) && !currentFolder.equals(new File("/sdcard")) && !currentFolder.equals(Environment.getExternalStorageDirectory())) {
            goUp();
            return true;
        }
        return false;
    }

    @Override
    protected void onSetup() {
        showEmptyMessage(null);
    }

    @Override
    public void reload() {
        updateArguments(new Bundle());
    }

    @Override
    public void onStart() {
        if (listView != null) listView.requestFocus();
    }

    @Override
    public void onStop() {
        if (searching) {
            searchView.clearFocus();
            onClose();
        }
    }

    @Override
    public void onShow() {
        SharedPreferences prefs = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        showParentInList = prefs.getBoolean("filelist_showparentinlist", player.getResources().getBoolean(R.bool.default_filelist_showparentinlist));
        showPathBar = prefs.getBoolean("filelist_showpathbar", player.getResources().getBoolean(R.bool.default_filelist_showpathbar));
        showPathButton = prefs.getBoolean("filelist_showpathbtn", player.getResources().getBoolean(R.bool.default_filelist_showpathbtn));
        useCustomFolder = prefs.getBoolean("usecustomfolder", player.getResources().getBoolean(R.bool.default_usecustomfolder));
        defaultFolder = prefs.getString("defaultfolder", Environment.getExternalStorageDirectory().getPath());
        textSize = prefs.getInt("filelist_textsize", player.getResources().getInteger(R.integer.default_filelist_textsize));
        textColor = prefs.getInt("filelist_textcolor", player.getResources().getColor(R.color.default_filelist_textcolor));
        secondaryTextSize = prefs.getInt("filelist_textsize2", player.getResources().getInteger(R.integer.default_filelist_textsize2));
        secondaryTextColor = prefs.getInt("filelist_textcolor2", player.getResources().getColor(R.color.default_filelist_textcolor2));
        playingColor = prefs.getInt("playingindicatorcolor", player.getResources().getColor(R.color.default_playingindicator));
        fastScrollEnabled = prefs.getBoolean("filelist_fastscroll", player.getResources().getBoolean(R.bool.default_filelist_fastscroll));
        hideFileExtension = prefs.getBoolean("filelist_hidefileext", player.getResources().getBoolean(R.bool.default_filelist_hidefileext));
        hideIcon = prefs.getBoolean("filelist_hideicon", player.getResources().getBoolean(R.bool.default_filelist_hideicon));
        hideExpandButton = prefs.getBoolean("filelist_hideexpandbtn", player.getResources().getBoolean(R.bool.default_filelist_hideexpandbtn));
    }

    @Override
    public void onHide() {
        SharedPreferences.Editor edit = player.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE).edit();
        if (currentFolder != null)
            edit.putString("lastpath", currentFolder.getAbsolutePath());
        edit.commit();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onAttach() {
        if (listView.getAdapter() == null)
            reload();
        else if (listView != null && currentFolder != null && player.currentFile != null &&
                player.currentFile.getParentFile() != null && currentFolder.equals(player.currentFile.getParentFile())) {
            int idx = adapter.indexOfName(player.currentFile.getName());
            if (idx != -1) {
                adapter.getItem(idx).highlighted = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDetach() {
        if (listView.getAdapter() == null) reload();
        if (listView != null && adapter != null && currentFolder != null && player.currentFile != null &&
                player.currentFile.getParentFile() != null && currentFolder.equals(player.currentFile.getParentFile())) {
            int idx = adapter.indexOfName(player.currentFile.getName());
            if (idx != -1) {
                adapter.getItem(idx).highlighted = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshAt(listView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroy() {
        if (copyTask != null) copyTask.cancel(false);
    }

    @Override
    public PageType getType() {
        return PageType.FILES;
    }

    /**
     * Stops at the filesystem root. Otherwise it opens the parent with the folder just left
     * selected: leaving /sdcard/Music shows /sdcard with Music selected.
     */
    protected void goUp() {
        if (currentFolder.getParent() == null || currentFolder.getParentFile().equals(currentFolder))
            return;
        String folderName = currentFolder.getName();
        currentFolder = currentFolder.getParentFile();
        selectFileByName(folderName);
    }

    @Override
    public Bundle getArguments() {
        Bundle args = new Bundle();
        args.putString("path", currentFolder != null ? currentFolder.getAbsolutePath() : "/sdcard");
        args.putBoolean("editmode", editMode);
        if (clipboardFile != null) {
            args.putBoolean("hasClipboard", true);
            args.putString("clipboard", clipboardFile.getPath());
        } else
            args.putBoolean("hasClipboard", false);
        return args;
    }

    @Override
    public void updateArguments(Bundle args) {
        if (args != null && args.getString("path") != null) {
            File p = new File(args.getString("path"));
            if (!p.isDirectory()) {
                currentFolder = p.getParentFile();
                selectFileByName(p.getName());
                return;
            }
            currentFolder = p;
        }

        loadFolder(null, -1);
    }
}
