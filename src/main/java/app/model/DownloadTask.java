/*
 * Contract for a named, tagged download source whose size and handling depend on an a_2 value.
 */
package app.model;

import com.bykv.vk.openvk.ycx.ycx.ycx.sya.a_2;

public interface DownloadTask {
    String getSourceUrl();
    long computeSize(a_2 verifyInfo);
    void release();
    boolean canHandle(a_2 verifyInfo);
    String getName();
    void setName(String name);
    String getTag();
}
