/*
 * Holds an ad object together with the timestamp of the latest load or show of it. It can be built
 * empty and filled through the setters, and release() clears both values so the same holder can be
 * reused.
 */
package com.caltanix.sdk.advertising.admob.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * @Description 上一次展示/加载 广告的model
 */
public class AdvertBean implements Proguard {

    //Advert object
    private Object advertBus;
    //Each operation time stamp
    private long timeStamp;

    public AdvertBean() {
    }

    public AdvertBean(long timeStamp, Object advertBus) {
        this.timeStamp = timeStamp;
        this.advertBus = advertBus;
    }


    public Object getAdvertBus() {
        return advertBus;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void release() {
        timeStamp = 0;

        if (advertBus != null) {
            advertBus = null;
        }
    }

    public void setAdvertBus(Object advertBus) {
        this.advertBus = advertBus;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
