package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's memory mapping in Android's APK signature check (the framework's
 * android.util.apk.MemoryMappedFileDataSource): Android maps the file's pages into a direct buffer
 * with a constructor that only Android's java.nio has, which the JVM under Robolectric lacks. Here
 * the same bytes of the same file are read into a buffer and handed to the same digester, so the
 * check verifies the archive as a device does.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // the channel is not closed: closing it would close the verifier's file
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("end of file at " + (position + buffer.position()));
            }
        }
        buffer.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
