/*
 * Stand-in for the Umeng share SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA), which
 * no package registry serves. Only the platforms the app names: WEIXIN and MORE, each with the
 * label the share board shows.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"),
    MORE("更多");

    private final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }

    /** The label of this platform on the share board. */
    public String getShowWord() {
        return showWord;
    }
}
