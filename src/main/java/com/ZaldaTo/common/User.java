/*
 * Serializable holder for one account's fields, filled by Authorizer from server answers and from
 * saved preferences. extProp is created lazily, so getExtProp returns null until setExtProp has
 * been called once.
 */
package com.ZaldaTo.common;

import java.io.Serializable;
import java.util.Properties;

/**
 * 用户信息; extProp 保存服务器给出的其它资料 (Birthday, Signature ...).
 */
public class User implements Serializable {

    private int uid;
    private String username;
    private String password;
    private String nick;
    private int sex;
    private Properties extProp;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public Properties getExtProp() {
        return extProp;
    }

    /**
     * Properties is a Hashtable, so a null key or value throws NullPointerException.
     */
    public void setExtProp(String key, String value) {
        if (extProp == null) {
            extProp = new Properties();
        }
        extProp.setProperty(key, value);
    }
}
