package com.ZaldaTo.authorizer;

import com.ZaldaTo.common.RecException;

/**
 * 登录被拒绝: code 是服务器的错误码 (如 1003, 1004) 或 HTTP 状态码.
 */
public class AuthorizerException extends RecException {

    /**
     * This is either a result_code other than 1 or an HTTP status other than 200.
     */
    private final int code;

    public AuthorizerException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
