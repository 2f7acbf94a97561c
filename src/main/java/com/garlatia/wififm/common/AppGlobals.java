package com.garlatia.wififm.common;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * State shared by the service and the screens.
 */
public class AppGlobals {
    /**
     * Carries each ServerStatus from HttpdService, which posts from its executor threads.
     */
    public static final Bus statusBus = new Bus(ThreadEnforcer.ANY);

    /**
     * Password of res/raw/store, base64-encoded as HttpdService decodes it.
     */
    public static final String KEYSTORE_PASSWORD = "d2lmaWZtLXN0b3Jl";
}
