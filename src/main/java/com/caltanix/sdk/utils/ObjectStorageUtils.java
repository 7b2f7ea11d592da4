package com.caltanix.sdk.utils;

import android.content.Context;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object in a file of the app's private files dir
 * (Context.getFileStreamPath(name)), written with Java serialization.
 */
public class ObjectStorageUtils implements Proguard {

    /**
     * The stored object, or null when the file does not exist.
     */
    public static Object readState(Context context, String name) throws IOException, ClassNotFoundException {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    /**
     * Replaces the file with the object. A write error is only printed.
     */
    public static void writeState(Object state, Context context, String name) {
        if (context == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(name)))) {
            out.writeObject(state);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
