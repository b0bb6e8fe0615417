/*
 * Adds to PersonInfo a way to fill its three picture URLs from one avatar URL, with a size rule
 * for QQ.
 */
package com.tencent.ysdk.shell.module.user.impl;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;

public class UserInnerPersonInfo extends PersonInfo {

    /**
     * A QQ avatar URL takes its size as a suffix (40, 100 and 640 pixels); other platforms give
     * one picture for all three sizes.
     */
    public void setPicURLs(ePlatform platform, String url) {
        String base = url == null ? "" : url;
        // For QQ the URL "u" gives "u/40", "u/100" and "u/640". A null or empty URL sets all three
        // to "", never "/40".
        if (platform == ePlatform.QQ && !base.isEmpty()) {
            pictureSmall = base + "/40";
            pictureMiddle = base + "/100";
            pictureLarge = base + "/640";
        } else {
            pictureSmall = base;
            pictureMiddle = base;
            pictureLarge = base;
        }
    }
}
