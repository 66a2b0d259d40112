package com.velmedex.billfree.app.loyalty;

/**
 * A loyalty programme with the user's points balance and the stores that take it.
 */
public class LoyaltyMerchant {

    private String merchantId;
    private String balance;
    private String logoUrl;
    private String description;

    public LoyaltyMerchant(String merchantId, String balance, String logoUrl, String description) {
        this.merchantId = merchantId;
        this.balance = balance;
        this.logoUrl = logoUrl;
        this.description = description;
    }

    /**
     * Called before the merchant is opened. Every field is set at construction, so there is
     * nothing left to load.
     */
    public void prepare() {
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getBalance() {
        return balance;
    }

    public String getDescription() {
        return description;
    }
}
