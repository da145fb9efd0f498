package com.talmetix.dictsdk;

/**
 * Told when the dictionary view built by DictViewBuilder is closed.
 */
public interface OnDismissListener {
    void onDismiss();
}
