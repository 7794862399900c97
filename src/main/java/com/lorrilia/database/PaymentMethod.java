/*
 * Holds a read-only payment method record: its kind from PAYMENT_METHOD, the masked account,
 * routing and card numbers, an expiration date and a leftBlank flag. Every field is final and only
 * getters are offered, so changing any value needs a new instance.
 */
package com.lorrilia.database;

public class PaymentMethod {

    private final PAYMENT_METHOD paymentMethod;
    private final String maskedAccount;
    private final String maskedRouting;
    private final String maskedCreditCard;
    private final String expirationDate;
    private final boolean leftBlank;

    public PaymentMethod(PAYMENT_METHOD paymentMethod, String maskedAccount, String maskedRouting, String maskedCreditCard, String expirationDate, boolean leftBlank) {
        this.paymentMethod = paymentMethod;
        this.maskedAccount = maskedAccount;
        this.maskedRouting = maskedRouting;
        this.maskedCreditCard = maskedCreditCard;
        this.expirationDate = expirationDate;
        this.leftBlank = leftBlank;
    }

    public PAYMENT_METHOD getPaymentMethod() {
        return paymentMethod;
    }

    public String getMaskedAccount() {
        return maskedAccount;
    }

    public String getMaskedRouting() {
        return maskedRouting;
    }

    public String getMaskedCreditCard() {
        return maskedCreditCard;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean getLeftBlank() {
        return leftBlank;
    }

    /**
     * The two kinds a PaymentMethod can take: credit card or banking account.
     */
    public enum PAYMENT_METHOD {
        CREDIT_CARD,
        BANKING_ACCOUNT
    }
}
