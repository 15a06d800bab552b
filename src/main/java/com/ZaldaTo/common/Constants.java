package com.ZaldaTo.common;

/**
 * 服务器地址, 由系统属性 zaldato.host 指定 (无结尾斜杠).
 */
public class Constants {

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    public static String API_HOST = System.getProperty("zaldato.host", "http://127.0.0.1:8360");

    public static String WAP_HOST = API_HOST;
}
