/*
 * Replaces Robolectric's DownloadManager query with one that builds a MatrixCursor holding one row
 * for each requested id the shadow knows, adding the local file name and a failure reason per id.
 * Reasons come from the static reasons map, and reset clears it together with the parent's state
 * between tests.
 */
package com.vallalin.tinyplayer;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: DownloadManager's query answers as the device's does, with the local file name and the failure
 * reason of each download (Robolectric's own cursor leaves them out). Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    /**
     * Failure reasons by download id, filled in by test code; an id missing from the map reports
     * reason 0. The map is static, so it is emptied by reset.
     */
    static final Map<Long, Integer> reasons = new HashMap<>();

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        reasons.clear();
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // A null ids field counts as no ids and gives an empty cursor.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP});
        for (long id : ids == null ? new long[0] : ids) {
            DownloadManager.Request request = getRequest(id);
            // Unknown ids are skipped, so the cursor can hold fewer rows than ids asked for.
            if (request != null) {
                ShadowRequest state = shadowOf(request);
                // A status of 0 is reported as STATUS_PENDING; the local filename is the
                // destination's path and the local URI is its full string.
                cursor.addRow(new Object[]{id, state.getStatus() == 0 ? DownloadManager.STATUS_PENDING : state.getStatus(),
                        reasons.containsKey(id) ? reasons.get(id) : 0, state.getDestination().getPath(),
                        state.getDestination().toString(), state.getUri().toString(), state.getTitle(),
                        state.getDescription(), state.getTotalSize(), state.getBytesSoFar(), System.currentTimeMillis()});
            }
        }
        return cursor;
    }
}
