package com.quavavel.widget;

/**
 * Press and hold on VoiceSearchView: start on press, stop on release.
 */
public interface onSearchViewClick {
    void onViewStart();

    void onViewStop();
}
