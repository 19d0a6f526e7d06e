package com.pos.sdk.accessory;

/**
 * Events of the terminal's accessory service, delivered to the client that registered with
 * IPosAccessoryService.registerListener.
 */
oneway interface IPosAccessoryListener {
    void onInfo(int what, int data);

    void onError(int what, int data);

    /** Response of a raw command once the service has run it. */
    void onTransmitRawCmdRet(in byte[] result);
}
