// Stand-in for the Naver login SDK's OAuthErrorCode.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("");

    private final String _code;

    OAuthErrorCode(String code) {
        _code = code;
    }

    public String getCode() {
        return _code;
    }
}
