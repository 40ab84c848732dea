package com.solmenex.net;

/**
 * The host's http helper: getResponseForGet/Post resolve to com.elvevia.net.Download.
 */
public class Download extends com.elvevia.net.Download {
}
