package com.pos.sdk.cardreader;

/**
 * The terminal's card reader service: the mask of reader types it has and one reader binder per type.
 */
interface IPosCardReaderService {
    int getSupportTypes();
    IBinder getCardReaderByType(int type);
}
