package com.vallalin.tinyplayer.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.vallalin.tinyplayer.filters.StorageDirFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * storageRoots is a static cache shared by every check below. It is filled on first use, and
 * getStorageRoots rebuilds it on each call.
 */
public class StorageUtils {

    private static File[] storageRoots;

    public static IntentFilter createMediaIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        return intentFilter;
    }


    /**
     * Each app-specific external files dir sits four levels below its volume root, for example
     * /storage/emulated/0/Android/data/<package>/files. Walking up four parents therefore gives
     * the volume. A null entry, as returned for an unavailable volume, throws here and is skipped.
     */
    public static void loadStorageRoots(Context context) {

        //	/STORAGE SPACE SECTION
        List<File> storageLocations = new ArrayList<>();

        for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
            File storageLocation;
            try {
                storageLocation = file.getParentFile().getParentFile().getParentFile().getParentFile();
                storageLocations.add(storageLocation);
                Log.d("StorageUtils", "StorageLocation found:\t" + storageLocation.getPath());
            } catch (Exception e) {
            }
        }

        try {
            File root = new File("/storage/");
            String[] children = root.list(new StorageDirFilter());
            for (String path : children) {
                if (path.startsWith("sdcard")) {
                }
            }
        } catch (Exception e) {
        }

        // Falls back to primary external storage so storageRoots is never empty. isPrimaryStorage
        // reads index 0.
        if(storageLocations.isEmpty()) {
            storageLocations.add(Environment.getExternalStorageDirectory());
        }

        storageRoots = storageLocations.toArray(new File[] {});
    }

    /**
     * Checks whether 'storage' is the primary storage.
     *
     * @param context
     * @param file
     * @return true if 'storage' is the primary storage
     */
    public static boolean isPrimaryStorage(Context context, File file) {

        // Any path starting with "/sdcard", in any letter case, counts as primary. Otherwise only
        // an exact match with the first root counts, because getExternalFilesDirs lists the
        // primary volume first.
        if (storageRoots == null) loadStorageRoots(context);

        if(file.getPath().toLowerCase().startsWith("/sdcard")) return true;

        if (storageRoots != null) {
            if (file.equals(storageRoots[0])) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    /**
     * returns true if the file exists and is writable
     *
     * @param file
     * @return True if the file exists and is writable
     */
    public static boolean isWritable(File file) {

        if (file == null) {
            return false;
        }

        // An existing file or directory is judged by canWrite alone. Any exception yields false.
        try {
            if (file.exists()) {
                return file.canWrite();
            } else if (file.isDirectory()) {
                boolean writable = file.mkdirs() && file.canWrite();
                file.delete();
                return writable;
            } else if (file.isFile()) {
                boolean writable = file.createNewFile() && file.canWrite();
                file.delete();
                return writable;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Determines whether a file/directory is a descendant of the storage directory
     *
     * @param testRoot the storage directory
     * @param file     the file to test
     * @return true if the file is a descendant
     */
    public static boolean isAncestorOf(File testRoot, File file) {
        // Compares path strings by prefix only, so /a/bc counts as under /a/b. For a file, its
        // parent directory is compared instead of the file itself.
        if (testRoot.isDirectory()) {
            String rootPath = testRoot.getPath();
            String filePath;

            if (file.isFile()) {
                filePath = file.getParent();
            } else {
                filePath = file.getPath();
            }

            if (filePath.startsWith(rootPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if file's directory is a storage directory.
     *
     * @param context
     * @param file
     * @return boolean
     */
    public static boolean isStorageRoot(Context context, File file) {

        // A path counts as a root only if it equals one exactly. A descendant of a root does not
        // match.
        if (storageRoots == null)
            loadStorageRoots(context);

        if(file.getPath().toLowerCase().equals("/sdcard")) return true;

        if (storageRoots != null) {
            for (File testRoot : storageRoots) {
                if (file.equals(testRoot)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reloads and returns storage locations array
     *
     * @return storage locations
     */
    public static File[] getStorageRoots(Context context) {

        // Reloads on every call so newly mounted or removed volumes are picked up.
        loadStorageRoots(context);

        return storageRoots;
    }

    /**
     * Checks whether a file is under a storage directory
     *
     * @param context
     * @param file
     * @return boolean
     */
    public static boolean isUnderStorage(Context context, File file) {

        // Like isStorageRoot, but any path that starts with a root path matches, including the
        // root itself.
        if (storageRoots == null)
            loadStorageRoots(context);

        if(file.getPath().toLowerCase().startsWith("/sdcard")) return true;

        if (storageRoots != null) {
            for (File testRoot : storageRoots) {
                if (file.getPath().startsWith(testRoot.getPath())) {
                    return true;
                }
            }
        }

        return false;
    }



}
