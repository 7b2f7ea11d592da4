/*
 * Static facade over file operations that adds no logic of its own: each method passes its
 * arguments unchanged to ApiHolder, StatusProvider or FileUtilsBase and returns whatever they
 * return, so behaviour, limits and listener handling are decided there.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public final class FileUtils2 extends FileUtilsBase {

    public static void writeBytes(File file, byte[] bytes) throws FileNotFoundException {
        ApiHolder.writeBytes(file, bytes);
    }

    /**
     * Returns a raw List, so callers must cast its elements themselves.
     */
    public static List readLines(File file, Charset charset, int limit, Object myListener) throws FileNotFoundException{
        return ApiHolder.readLines(file, charset, limit, myListener);
    }

    public static String readText(File file, Charset charset, int limit , Object myListener) throws IOException {
        return ApiHolder.readText(file, charset, limit, myListener);
    }

    public static void writeText(File file, String data, Charset charset) throws IOException {
        ApiHolder.writeText(file, data, charset);
    }

    public static void writeTextWithOptions(File file, String data, Charset charset, int limit, Object listener) throws IOException {
        ApiHolder.writeTextWithOptions(file, data, charset, limit, listener);
    }

    public static ApiCallable openSourceWith(File file, ClientCaller clientCallable, int flag, Object listener){
        return StatusProvider.openSourceWith(file, clientCallable, flag, listener);
    }

    public static ApiCallable openSource(File file){
        return StatusProvider.openSource(file);
    }
    public static boolean exists(File file){
        // The call is qualified with FileUtilsBase because this class declares a static method of
        // the same name that hides the inherited one; an unqualified exists(file) would call
        // itself and recurse until the stack overflows.
        return FileUtilsBase.exists(file);
    }

    public static String getName(File file){
        return FileUtilsBase.getName(file);
    }

    public static File resolveChild(File file, String s2){
        return FileUtilsBase.resolveChild(file, s2);
    }
}
