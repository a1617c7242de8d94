/*
 * Stand-in for the Umeng share SDK's share-board entry (com.umeng.socialize.shareboard.SnsPlatform),
 * which no package registry serves. The app only receives it in the share-board callback and
 * ignores it, so it carries just the platform and its label.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {
    public final SHARE_MEDIA mPlatform;
    public final String mShowWord;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.mPlatform = platform;
        this.mShowWord = platform.getShowWord();
    }
}
