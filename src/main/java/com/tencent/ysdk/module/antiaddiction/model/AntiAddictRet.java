package com.tencent.ysdk.module.antiaddiction.model;

/**
 * An anti-addiction instruction that came with a login reply: its type, title and text.
 */
public class AntiAddictRet {
    public int type = 0;
    public String title = "";
    public String content = "";

    @Override
    public String toString() {
        return "type=" + type + "&title=" + title + "&content=" + content;
    }
}
