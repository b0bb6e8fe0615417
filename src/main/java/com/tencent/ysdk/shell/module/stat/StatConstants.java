/*
 * Holds the kinds of statistics event; StatHelper writes the kind's name into each event line.
 */
package com.tencent.ysdk.shell.module.stat;

public class StatConstants {

    /**
     * Default for events the SDK raises itself, Click for those the user started.
     */
    public enum EventType {
        Default,
        Click
    }
}
