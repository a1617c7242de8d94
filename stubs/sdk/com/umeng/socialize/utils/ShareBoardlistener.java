/*
 * Stand-in for the Umeng share SDK's share-board callback (com.umeng.socialize.utils.ShareBoardlistener),
 * which no package registry serves: called with the platform the user picked on the board.
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA media);
}
