package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Told by ViewHookInstaller's hooks about items that containers create and views that change.
 */
interface ViewHookListener {
    /**
     * A container created the item for {@code position}.
     */
    void onItemCreated(Object item, ViewGroup container, int position);

    /**
     * A hooked method ran on {@code view}.
     */
    void onViewChanged(View view);
}
