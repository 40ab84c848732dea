/*
 * Enumerates four kinds of intent source, with NONE for none.
 */
package com.elvevia.scanner;

enum IntentSource {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
