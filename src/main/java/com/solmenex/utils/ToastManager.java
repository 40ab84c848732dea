package com.solmenex.utils;

/**
 * The host's toast: makeToast resolves to com.elvevia.util.ToastManager, so both share one Toast.
 */
public class ToastManager extends com.elvevia.util.ToastManager {
}
