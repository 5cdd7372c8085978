// Stand-in for the T-store IAP SDK's IapResponse.
package com.skplanet.dodo;

public class IapResponse {
    private final String _content;

    public IapResponse(String content) {
        _content = content;
    }

    public String getContentToString() {
        return _content;
    }
}
