package com.caltanix.sdk.utils;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads classes from the common.jar bundled in the assets.
 */
public class ClassLoader {

    private Context mContext;
    private DexFile mDex;
    private String mJarDestPath;  // The absolute directory of the jar in the custom directory，Connect to jar name
    private String mFilesDir;  // Custom directory，same getFilesDir()
    private DexClassLoader loader;

    private static final String TAG = "[func_classloader_tag]";
    private static final String COMMON_JAR_NAME = "common.jar";
    private static final String COMMON_DEX_NAME = "classes.dex";

    /**
     * Copy the target file
     *
     * @return whether the copied file could be set read-only
     */
    private boolean copyJar() {
        File file = new File(mJarDestPath);
        FileOutputStream fos = null;
        InputStream fis = null;
        boolean result = false;
        try {
            if (file.exists()) {
                file.setWritable(true);
                Log.d(TAG, "File setWritable success!");
            }
            fis = mContext.getAssets().open(COMMON_JAR_NAME);
            fos = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int length = 0;
            while ((length = fis.read(b)) != -1) {
                fos.write(b, 0, length);
            }
            fos.flush();
            result = file.setReadOnly();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Double-checked locking singleton
     *
     * @return ClassLoader object
     */
    private static volatile ClassLoader INSTANCE = null;

    public static ClassLoader getInstance() {
        if (INSTANCE == null) {
            synchronized (ClassLoader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ClassLoader();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Creates the DexClassLoader for the copied jar
     */
    private void loadDexFile() {
        // The optimized dex output goes to the app's private files directory
        loader = new DexClassLoader(mJarDestPath, mFilesDir, null, mContext.getClassLoader());
        Log.d(TAG, "loadDexFile success!");
    }

    /**
     * Reflect incoming target classes
     *
     * @param className   fully qualified name of the class to instantiate
     * @param parentClass type the new instance is expected to have
     * @return the new instance, or null if it could not be created
     */
    public <T> T loadClass(String className, Class<?> parentClass) {
        Log.d(TAG, String.format("loadClass className：%s , superClass:%s", className, parentClass.getSimpleName()));
        Object object = null;
        try {
            object = loader.loadClass(className).newInstance();
            if (parentClass.isInstance(object)) {
                Log.d(TAG, "sdkone isInstance:" + parentClass.getSimpleName());
            } else {
                object = null;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (object != null)
            return (T) object;
        else return null;
    }


    public boolean loadCommonJar(Context context) {
        if (loader != null) {
            Log.d(TAG, "loadCommonJar success : dex has already done!");
            return true;
        }
        mContext = context;
        mJarDestPath = mContext.getFilesDir().getAbsolutePath() + "/" + COMMON_JAR_NAME;
        mFilesDir = mContext.getFilesDir().getAbsolutePath();
        if (copyJar()) {
            Log.d(TAG, "CommonJar copy success!");
            loadDexFile();
        } else {
            Log.d(TAG, "CommonJar copy fail!");
            return false;
        }

        return true;
    }
}
