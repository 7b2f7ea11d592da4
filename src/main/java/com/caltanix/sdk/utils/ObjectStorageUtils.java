package com.caltanix.sdk.utils;

import android.content.Context;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps an object in a file of the app's private files dir (Context.getFileStreamPath(name)) with
 * Java serialization; each write replaces the whole file.
 */
public class ObjectStorageUtils implements Proguard {

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(fileName)))) {
            return in.readObject();
        }
    }

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }
}
