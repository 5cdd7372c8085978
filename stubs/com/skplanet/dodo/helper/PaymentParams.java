// Stand-in for the T-store IAP SDK's PaymentParams.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String _product_id;

    private PaymentParams(String productId) {
        _product_id = productId;
    }

    public String getProductId() {
        return _product_id;
    }

    public static class Builder {
        private final String _product_id;

        /**
         * appId is dropped here, and only the product id is kept.
         */
        public Builder(String appId, String productId) {
            _product_id = productId;
        }

        public PaymentParams build() {
            return new PaymentParams(_product_id);
        }
    }
}
