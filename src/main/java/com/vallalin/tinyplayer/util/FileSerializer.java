/*
 * Writes one object to the given file with Java serialization and replaces any earlier contents.
 * IO failures are printed and reported to Crashlytics but not rethrown, so callers cannot tell
 * whether the write succeeded.
 */
package com.vallalin.tinyplayer.util;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

// Save Object (General) to File
//
// METHOD writeObjectToFile
// Saves any object to specified location
public class FileSerializer {

    public static void writeObjectToFile(Object serializableObject, File fileName) {

        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;

        try {
            // Passing false truncates the file rather than appending to it.
            fileOut = new FileOutputStream(fileName, false);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(serializableObject);
            objectOut.flush();
            fileOut.flush();

        } catch (IOException e) { // Catches exceptions File Not Found and IO
            e.printStackTrace();
            Crashlytics.logException(e);

        }
        finally {
            // Errors while closing the streams are ignored.
            try {
                if (objectOut != null) {
                    objectOut.close();
                }

                if (fileOut != null) {
                    fileOut.close();
                }

            } catch (Exception e) {

            }
        }

    }

}
