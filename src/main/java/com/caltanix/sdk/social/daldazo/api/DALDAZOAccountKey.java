package com.caltanix.sdk.social.daldazo.api;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The Daldazo account events the game hears (OnDALDAZOAccountKeyEvent's event_type is the id).
 */
public enum DALDAZOAccountKey implements Proguard {
    DALDAZOAccountKeyEventLogined(1),
    DALDAZOAccountKeyEventChanged(2),
    DALDAZOAccountKeyEventLogout(3),
    DALDAZOAccountKeyEventUnbinded(4),
    DALDAZOAccountKeyEventDeleted(5);

    private final int id;

    DALDAZOAccountKey(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
