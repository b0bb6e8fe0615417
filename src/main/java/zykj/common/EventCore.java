/*
 * Declares the bus events. An empty class marks an event with no data, and login carries the
 * chosen platform as an int that MainActivity passes to ePlatform.getEnum.
 */
package zykj.common;

/**
 * The app's events on the EventDispatcher bus.
 */
public class EventCore {

    /**
     * The user agreement is accepted: ask for the permissions, then offer the login.
     */
    public static class checkAndRequestPermission {
    }

    /**
     * A login button was pressed: 1 is QQ, 2 is WeChat.
     */
    public static class login {
        public final int type;

        public login(int type) {
            this.type = type;
        }
    }
}
