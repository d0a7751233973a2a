/*
 * Wraps a RawPlayer as the only child, filling this frame, and getPlayer hands that player to
 * callers.
 */
package com.ralvilix.videomaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.dorderel.rawvideo.RawPlayer;

/**
 * The editor's player view: it fills its parent with a RawPlayer.
 */
public class RawVideoView extends FrameLayout {
    private final RawPlayer fPlayer;

    public RawVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The player receives this view's attributes, so settings made in the layout reach it too.
        fPlayer = new RawPlayer(context, attrs);
        addView(fPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RawPlayer getPlayer() {
        return fPlayer;
    }
}
