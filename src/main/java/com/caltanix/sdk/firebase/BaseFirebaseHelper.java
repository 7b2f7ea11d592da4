package com.caltanix.sdk.firebase;

import com.caltanix.sdk.BaseModule;

/**
 * Base of the helpers that CGFirebase loads by name from its "adapters" list; CGFirebase passes
 * initialize, the lifecycle calls and activity results on to them.
 */
public abstract class BaseFirebaseHelper extends BaseModule {
}
