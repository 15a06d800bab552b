/*
 * Checked exception for SDK network and data errors; AuthorizerException extends it to carry a
 * rejection code.
 */
package com.ZaldaTo.common;

/**
 * SDK 内部错误, 例如网络或数据错误.
 */
public class RecException extends Exception {

    public RecException(String msg) {
        super(msg);
    }

    public RecException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
