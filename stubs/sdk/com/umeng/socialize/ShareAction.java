/*
 * Stand-in for the Umeng share SDK's share builder (com.umeng.socialize.ShareAction), which no
 * package registry serves. Only the members the app calls: ShareAction(Activity), withText,
 * setDisplayList, setShareboardclickCallback and open. open() shows a plain share board (a list
 * dialog of the display list) and hands the picked platform to the callback, which does the
 * sharing itself (WeChat OpenSDK or Android's share chooser).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {
    private final Activity activity;
    private String text;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareBoardlistener boardListener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public void open() {
        String[] labels = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) labels[i] = displayList[i].getShowWord();
        new AlertDialog.Builder(activity)
                .setTitle(text)
                .setItems(labels, (dialog, which) -> {
                    if (boardListener != null)
                        boardListener.onclick(new SnsPlatform(displayList[which]), displayList[which]);
                })
                .show();
    }
}
