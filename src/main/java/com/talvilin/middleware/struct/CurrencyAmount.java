package com.talvilin.middleware.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fixed point currency amount made of an integer amount and a decimal precision.
 */
public class CurrencyAmount implements Serializable {

    private static final long serialVersionUID = -466674137417556671L;
    /**
     * The value is amount / 10^precision, e.g. 1999 at precision 2 is 19.99, and 19 at precision 0
     * is 19.
     */
    private long amount;
    private int precision;

    /**
     * Constructor. Enter the amount and the precision. e.g, to enter $19 dollars enter 1900 as the amount and 2 as the precision, or enter 19 as the
     * amount and 0 as the precision. This is a fixed number object. This is not a float or double value so the math will always work out.
     *
     * @param amount
     * @param precision
     */
    public CurrencyAmount(final long amount, final int precision) {
        this.amount = amount;
        this.precision = precision;
    }

    /**
     * Constructor. Enter $20.00 for a value of two.
     *
     * @param amount of money. $20.09 is valid
     */
    public CurrencyAmount(final String amount) {
        // Strips every character except digits, '.' and '-', so "$1,100.20" becomes "1100.20" and
        // currency signs and grouping commas never reach parsing.
        final Pattern p = Pattern.compile("[^0-9\\.-]");
        final Matcher m = p.matcher(amount);
        final String newAmount = m.replaceAll("");
        final int index = newAmount.indexOf(".");
        // Precision is the count of digits after the first dot. For "1100.20" the dot is at 4 of
        // length 7, giving precision 2 and amount 110020; with no dot, precision is 0.
        this.precision = (index == -1) ? 0 : (newAmount.length() - index) - 1;
        try {
            this.amount = Long.parseLong(newAmount.replace(".", ""));
        } catch (NumberFormatException e) {
            // Input that leaves nothing parseable, such as an empty string or "abc", yields amount
            // 0 with the precision already set above.
            this.amount = 0;
        }
    }

    private void log(final String msg) {
    }

    /**
     * Add a value to the existing CurrencyAmount. The new object is returned.
     *
     * @param amt in dollars and cents, no decimals. e.g. $0 dollars and 49 cents would be 49, not 0.49
     * @return - a new CurrencyAmount object of the sum of added amounts with proper precision.
     */
    public CurrencyAmount add(final int amt) {
        // amt counts whole units and is scaled to this precision first: 1900 at precision 2 plus 5
        // adds 500, giving 2400.
        final CurrencyAmount c = new CurrencyAmount(amt, 0);
        c.setPrecision(this.precision);
        return new CurrencyAmount(this.amount + c.amount, this.precision);
    }

    /**
     * Add a value to the existing CurrencyAmount. The new object is returned.
     *
     * @param other - the amount to add, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @return - a new CurrencyAmount object of the sum of added amounts with proper precision. The precision of the returned object will be that of
     * the largest precision of the two values.
     */
    public CurrencyAmount add(final CurrencyAmount other) {
        // Precision will be the maximum of this and other:
        final int precision = other.precision >= this.precision ? other.precision : this.precision;
        // Both this and other are rescaled in place to the larger precision, so callers see their
        // operands changed. E.g. 19 at 0 plus 150 at 2 turns this into 1900 and returns 2050 at 2.
        if (this.precision != other.precision) {
            this.setPrecision(precision);
            other.setPrecision(precision);
        }
        return new CurrencyAmount(this.amount + other.amount, precision);
    }

    /**
     * Divide the value by another value. The new object is returned.
     *
     * @param value - the amount to divide by, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @return - the quotient with the precision of this CurrencyAmount object.
     */
    public CurrencyAmount divide(final int value) {
        return new CurrencyAmount(Math.round((double) this.amount / value), this.precision);
    }

    /**
     * Divide the value by another value. The new object is returned.
     *
     * @param other - the amount to divide by, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @return - the quotient with the precision of this CurrencyAmount object.
     */
    public CurrencyAmount divide(final CurrencyAmount other) {
        return new CurrencyAmount(Math.round(this.amount * Math.pow(10.0, other.precision) / other.amount), this.precision);
    }

    /**
     * Returns the currency amount in its smallest form with precision. e.g $19.00 with a precision of two would be 1900. $100 with a precision of 1 would be
     * 1000. etc.
     *
     * @return amount with precision applied. e.g $19.00 1900.
     */
    public long getAmount() {
        return this.amount;
    }

    /**
     * Get the precision of this USD amount. Usually 2, but can be 0 for transactions in Yen or other foreign currencies.
     *
     * @return the precision of the amount
     */
    public int getPrecision() {
        return this.precision;
    }

    /**
     * Multiple the value by another value. The new object is returned.
     *
     * @param other - the amount to multiply by
     * @return - a new CurrencyAmount object that is the product of the two values.
     */
    public CurrencyAmount multiply(final int other) {
        return new CurrencyAmount(this.amount * other, this.precision);
    }

    /**
     * Multiply the value by another value. The new object is returned.
     *
     * @param other - the amount to multiply by
     * @return the product with the precision of this CurrencyAmount object.
     */
    public CurrencyAmount multiply(final long other) {
        return new CurrencyAmount(this.amount * other, this.precision);
    }

    /**
     * Multiply the value by another value. The new object is returned.
     *
     * @param other - the amount to multiply by, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @return - a new CurrencyAmount object that is the product of the two values. The precision of the product will be the sum of the precisions.
     */
    public CurrencyAmount multiply(final CurrencyAmount other) {

        // Scales multiply, so precisions add: 150 at 2 times 150 at 2 is 22500 at 4, i.e. 2.25.
        return new CurrencyAmount(this.amount * other.amount, this.precision + other.precision);
    }

    /**
     * Multiply the value by another value. The new object is returned.
     *
     * @param other     - the amount to multiply by, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @param precision Can be any value.
     * @return - a new CurrencyAmount object with that precision that is the product of the two values.
     */
    public CurrencyAmount multiply(final CurrencyAmount other, final int precision) {

        final CurrencyAmount ret = new CurrencyAmount(this.amount * other.amount, this.precision + other.precision);
        // Rescales the exact product, and lowering the precision rounds: 22500 at 4 set to
        // precision 2 gives 225.
        ret.setPrecision(precision);
        return ret;
    }

    /**
     * Convert the amount to have different precision. If the precision is decreased, the amount will be rounded properly.
     *
     * @param newPrecision - The new precision that is desired. e.g. $19.00 with a precision of 2 would be 1900. If the precision is 0 that is
     *                     $19,
     *                     if a precision of 1 is passed in then it remains $19 but is then represented in the object as 190.
     */
    public void setPrecision(final int newPrecision) {
        // Don't do work unnecessarily:
        if (this.precision == newPrecision) {
            return;
        }
        // Rescaling goes through a double, dividing or multiplying by 10 raised to the precision
        // difference.
        double amount = this.amount;
        long newAmount;
        if (newPrecision < this.precision) {
            amount = amount / (Math.pow(10.0, this.precision - newPrecision));
            // Round
            newAmount = Math.round(amount);
        } else {
            amount = amount * (Math.pow(10.0, newPrecision - this.precision));
            // Raising precision multiplies by the power of ten: 19 at 0 set to precision 2 becomes
            // 1900.
            newAmount = (long) amount;
        }
        this.amount = newAmount;
        this.precision = newPrecision;
    }

    /**
     * Subtract the value by another value. The new object is returned.
     *
     * @param other - the amount to subtract
     * @return - a new CurrencyAmount object that is the difference of the two values.
     */
    public CurrencyAmount subtract(final int other) {
        // Same scaling as add(int): other counts whole units, so 1900 at 2 minus 5 gives 1400.
        final CurrencyAmount c = new CurrencyAmount(other, 0);
        c.setPrecision(this.precision);
        return new CurrencyAmount(this.amount - c.amount, this.precision);
    }

    /**
     * Subtract the value by another value. The new object is returned.
     *
     * @param other - the amount to subtract by, with proper precision. e.g. $0 dollars and 49 cents would be​ 49 with a precision of 2.​
     * @return - a new CurrencyAmount object that contains the difference of subtracting the other value from this object. The precision of the difference will be
     * the maximum of the two values.
     */
    public CurrencyAmount subtract(final CurrencyAmount other) {
        // Precision will be the maximum of this and other:
        final int precision = other.precision >= this.precision ? other.precision : this.precision;
        // As in add, both operands are rescaled in place to the larger precision before
        // subtracting.
        if (this.precision != other.precision) {
            this.setPrecision(precision);
            other.setPrecision(precision);
        }
        return new CurrencyAmount(this.amount - other.amount, precision);
    }

    /**
     * Returns a BigDecimal of the amount with its scale set to the precision.
     *
     * @return a BigDecimal of the amount with its scale set to the precision.
     */
    public BigDecimal toBigDecimal() {
        return BigDecimal.valueOf(this.amount, this.precision);
    }

    /**
     * Converts the CurrencyAmount object into a formatted US currency string. The precision of this object is set to 2.
     *
     * @return - e.g. $1,100.20
     */
    public String toCurrencyString() {
        // Sets the precision to assure two decimal places.
        setPrecision(2);
        // Parsing toString() back works because its pattern has no grouping separator and always
        // uses '.'. This object stays at precision 2 afterwards, so 1999 at 3 becomes 200 and
        // prints $2.00.
        final double d = Double.parseDouble(toString());
        final NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        return formatter.format(d);
    }

    /**
     * Returns a double representation of the currency amount with precision. e.g $19.00 0f precision 2 would be 19
     *
     * @return a double representation of the currency amount with precision. e.g $19.00 0f precision 2 would be 19
     */
    public double toDouble() {
        final double val = this.amount;
        // 1900 at precision 2 gives 19.0.
        return val / Math.pow(10.0, this.precision);
    }

    /**
     * Returns a string representation of this object without currency symbols.
     */
    @Override
    public String toString() {
        if (this.precision == 0) {
            // Precision 0 prints the raw amount with no decimal point.
            return Long.toString(this.amount);
        } else {
            // One zero per precision digit forces trailing zeros, and the pattern has no grouping:
            // 110020 at 2 prints "1100.20", and 5 at 2 prints "0.05".
            final StringBuilder format = new StringBuilder("##0.");
            for (int i = 0; i < this.precision; i++) {
                format.append("0");
            }
            // Fixed US symbols keep the output independent of the device locale, which
            // toCurrencyString relies on when it parses the result.
            final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
            final DecimalFormat df = new DecimalFormat(format.toString(), dfs);
            return df.format(this.amount / Math.pow(10.0, this.precision));
        }
    }
}
