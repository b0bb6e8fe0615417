package com.tencent.ysdk.module.user;

import java.util.Vector;

/**
 * The answer to a user info query: info_type 1 is the user's own info, in persons.
 */
public class UserRelationRet {
    public int ret = 1;
    public int flag = -1;
    public String msg = "";
    public int platform = 0;
    public int info_type = 0;
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();

    @Override
    public String toString() {
        return "ret=" + ret + "&flag=" + flag + "&msg=" + msg + "&platform=" + platform + "&persons=" + persons;
    }
}
