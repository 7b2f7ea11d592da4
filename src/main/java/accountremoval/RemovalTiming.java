/*
 * Holds the timing of a pending account removal and renders it as JSON; the two time strings are
 * omitted while null or empty, and the two ints are always written.
 */
package accountremoval;

import android.text.TextUtils;

import com.google.gson.JsonObject;

public class RemovalTiming {
    public String applicationTime;
    public String deleteTime;
    public int surplusTime;
    public int delayTime;

    public void reset(){
        // reset stores "0" rather than null, so afterwards toJson still emits both time keys:
        // {"applicationTime":"0","deleteTime":"0","surplusTime":0,"delayTime":0}.
        this.applicationTime = "0";
        this.deleteTime = "0";
        this.surplusTime = 0;
        this.delayTime = 0;
    }
    public String toJson() {
        JsonObject obj = new JsonObject();
        if(!TextUtils.isEmpty(applicationTime)) {
            obj.addProperty("applicationTime", this.applicationTime);
        }
        if(!TextUtils.isEmpty(deleteTime)) {
            obj.addProperty("deleteTime", this.deleteTime);
        }
        obj.addProperty("surplusTime", this.surplusTime);
        obj.addProperty("delayTime", this.delayTime);
        return obj.toString();
    }
}
