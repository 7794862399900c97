/*
 * Models one discount line of a quote scope and keeps it in wo_quote_discount_list. Values are
 * held as doubles and booleans in memory and turned into strings at write time. Booleans become
 * "y" or "n", the amount is rounded to two decimals, and a percentage of -1 becomes empty text.
 * insertIntoDatabase adds the row, updateDatabaseRecord rewrites the editable columns of the row
 * matching rn, and the static deleteDatabaseRecord removes a row by rn.
 */
package com.lorrilia.database;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;

public class QuoteDiscountList {
    private final String quoteScopeRN;
    private double discount;
    /**
     * -1 marks no percentage, and getDiscountPercentageString writes it as an empty string.
     */
    private double discountPercentage;
    private String description;
    /**
     * Final like quoteScopeRN, ln and signedOff, so these columns stay fixed for the object's life
     * and the update statement never changes them.
     */
    private final boolean transmitted;
    private String rn;
    private final int ln;
    private boolean applied;
    private final boolean signedOff;
    private double taxable;

    public QuoteDiscountList(String quoteScopeRN, double discount, double discountPercentage, String description, boolean transmitted, String rn, int ln, boolean applied, boolean signedOff, double taxable) {
        this.quoteScopeRN = quoteScopeRN;
        this.discount = discount;
        this.discountPercentage = discountPercentage;
        this.description = description;
        this.transmitted = transmitted;
        this.rn = rn;
        this.ln = ln;
        this.applied = applied;
        this.signedOff = signedOff;
        this.taxable = taxable;
    }


    public String getQuoteScopeRN() {
        return quoteScopeRN;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }


    public double getDiscountPercentage() {
        return discountPercentage;
    }

    /**
     * For example, 10.0 gives "10.0" through double-to-string concatenation, while -1 gives "".
     */
    public String getDiscountPercentageString() {
        if (discountPercentage == -1) {
            return "";
        } else {
            return discountPercentage + "";
        }
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getTransmitted() {
        return transmitted;
    }

    public String getTransmittedString() {
        if (transmitted) {
            return "y";
        } else {
            return "n";
        }
    }

    public String getRN() {
        return rn;
    }

    public void setRN(String rn) {
        this.rn = rn;
    }

    public int getLN() {
        return ln;
    }

    public boolean getApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public String getAppliedString() {
        if (applied) {
            return "y";
        } else {
            return "n";
        }
    }

    public boolean getSignedOff() {
        return signedOff;
    }

    public String getSignedOffString() {
        if (signedOff) {
            return "y";
        } else {
            return "n";
        }
    }

    public double getTaxable() {
        return taxable;
    }

    public void setTaxable(double taxable) {
        this.taxable = taxable;
    }


    /**
     * The columns are named, so the bound order only has to match this list. Each value is passed
     * as text. The discount goes through a BigDecimal of the exact double, so 2.675, stored as
     * slightly less than 2.675, rounds to "2.67", and 5 becomes "5.00". Failures are printed and
     * return false.
     */
    public boolean insertIntoDatabase(SQLiteDatabase db) {
        try {
            db.execSQL("INSERT INTO wo_quote_discount_list (QuoteScopeRN, Discount, DiscountPercentage, Description, Transmitted, RN, LN, Applied, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{
                    quoteScopeRN,
                    (new BigDecimal(discount).setScale(2, BigDecimal.ROUND_HALF_UP)).toString(),
                    getDiscountPercentageString(),
                    description,
                    getTransmittedString(),
                    rn,
                    ln + "",
                    getAppliedString(),
                    getSignedOffString(),
                    getTaxable() + ""
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Updates only Discount, DiscountPercentage, Description and Applied, matched by rn. If no row
     * has that rn, nothing changes and the method still returns true.
     */
    public boolean updateDatabaseRecord(SQLiteDatabase db) {
        try {
            db.execSQL("UPDATE wo_quote_discount_list SET Discount = ?, DiscountPercentage = ?, Description = ?, Applied = ? WHERE RN = ?", new String[]{
                    (new BigDecimal(getDiscount()).setScale(2, BigDecimal.ROUND_HALF_UP)).toString(),
                    getDiscountPercentageString(),
                    getDescription(),
                    getAppliedString(),
                    rn
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Static, so a row can be removed with only its rn and no instance. It returns false only when
     * execSQL throws.
     */
    public static boolean deleteDatabaseRecord(SQLiteDatabase db, String rn) {
        try {
            db.execSQL("DELETE FROM wo_quote_discount_list WHERE RN = ?", new String[]{rn});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
