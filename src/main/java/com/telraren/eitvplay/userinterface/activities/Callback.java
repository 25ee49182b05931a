package com.telraren.eitvplay.userinterface.activities;

import com.telraren.eitvcloudapi.model.instance.Instance;

/**
 * A screen that receives the responses of its requests, and the steps of the app start when it
 * runs it (the start calls only the steps it reaches; the others do nothing by default).
 */
public interface Callback<T> extends retrofit2.Callback<T> {

    /**
     * These steps do nothing by default. onResponse and onFailure have no default, so every screen
     * must write them.
     */
    default void onInstanceSelected(Instance instance) {
    }

    default void onInstanceLoadFailed() {
    }

    default void onLoginScreenRequired() {
    }

    default void onAppMembersRequired() {
    }

    default void onIdle() {
    }
}
