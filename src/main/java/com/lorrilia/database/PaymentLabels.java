/*
 * Pairs two fixed label strings, a normal one and an empty one, with no setters, so neither
 * changes after construction.
 */
package com.lorrilia.database;

public class PaymentLabels {
    private final String normalLabel;
    private final String emptyLabel;

    public PaymentLabels(String normalLabel, String emptyLabel) {
        this.normalLabel = normalLabel;
        this.emptyLabel = emptyLabel;
    }

    public String getNormalLabel() {
        return normalLabel;
    }

    public String getEmptyLabel() {
        return emptyLabel;
    }
}
