/*
 * Renders saved payment methods using headingMap, which is keyed by list position. A row whose
 * position is a key gets a section header, and a row whose getLeftBlank is true shows the
 * empty-state text for its position. The map is the caller's own object, so remove rewrites the
 * caller's entries as it shifts positions. Credit-card rows show card number and expiry, and other
 * types show account and routing, with each pair hidden when its value is null.
 */
package com.lorrilia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrilia.database.PaymentLabels;
import com.lorrilia.database.PaymentMethod;
import com.lorrilia.techanywhere.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that is used to represent saved payment methods; will show section headers as necessary
 */
public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

    private final HashMap<Integer, PaymentLabels> headingMap;

    public PaymentMethodAdapter(Context context, int resourceId,
                                HashMap<Integer, PaymentLabels> headingMap) {
        super(context, resourceId);
        this.headingMap = headingMap;
    }

    @Override
    public void remove(PaymentMethod item) {
        // Position is taken before removal, since the heading shift and the placeholder test below
        // both depend on it.
        int position = getPosition(item);

        // Keys are gathered first because putting into and removing from the map while walking its
        // keySet would throw ConcurrentModificationException.
        ArrayList<Integer> affectedRows = new ArrayList<Integer>();
        for (int row : headingMap.keySet()) {
            if (row > position) {
                affectedRows.add(row);
            }
        }

        for (int i = 0; i < affectedRows.size(); i++) {
            int row = affectedRows.get(i);
            // Each heading below the removed row moves up one key, e.g. removing row 3 moves the
            // heading at 5 to 4.
            if (row > 1) { // don't alter the first two header rows
                PaymentLabels labels = headingMap.get(row);
                headingMap.remove(row);
                headingMap.put(row - 1, labels);
            }
        }

        super.remove(item);

        // && binds tighter than ||, so a placeholder goes in at the removed position when that was
        // the last row, when one row remains, or when the rows now on both sides of the gap are
        // blank. For example, removing index 3 from four rows leaves a count of 3 and inserts at
        // 3.
        if (position == getCount() || getCount() == 1 ||
                position != 0 && getItem(position - 1).getLeftBlank() &&
                getItem(position).getLeftBlank()) {
            insert(new PaymentMethod(PaymentMethod.PAYMENT_METHOD.CREDIT_CARD, null, null, null,
                            null, true), position);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Only inflated when nothing is recycled; every branch below sets visibility
            // explicitly, so a reused row keeps nothing from its last item.
            view = View.inflate(getContext(), R.layout.ep_payment_method, null);
        }

        TextView sectionHeader = (TextView) view.findViewById(R.id.sectionHeader);

        TextView emptyLabel = (TextView) view.findViewById(R.id.emptyLabel);
        TextView firstLabel = (TextView) view.findViewById(R.id.firstLabel);
        TextView secondLabel = (TextView) view.findViewById(R.id.secondLabel);
        TextView firstLabelValue = (TextView) view.findViewById(R.id.firstValue);
        TextView secondLabelValue = (TextView) view.findViewById(R.id.secondValue);

        PaymentMethod paymentMethod = getItem(position);
        if (paymentMethod.getPaymentMethod() == PaymentMethod.PAYMENT_METHOD.CREDIT_CARD) {
            if (paymentMethod.getMaskedCreditCard() == null) {
                firstLabel.setVisibility(View.GONE);
                firstLabelValue.setVisibility(View.GONE);
            } else {
                firstLabel.setText("Credit Card");
                firstLabelValue.setText(paymentMethod.getMaskedCreditCard());
                firstLabel.setVisibility(View.VISIBLE);
                firstLabelValue.setVisibility(View.VISIBLE);
            }

            if (paymentMethod.getExpirationDate() == null) {
                secondLabel.setVisibility(View.GONE);
                secondLabelValue.setVisibility(View.GONE);
            } else {
                secondLabel.setText("Expiration Date");
                secondLabelValue.setText(paymentMethod.getExpirationDate());
                secondLabel.setVisibility(View.VISIBLE);
                secondLabelValue.setVisibility(View.VISIBLE);
            }

            if (paymentMethod.getLeftBlank()) {
                // A blank row must have a heading at its position, or get returns null and
                // getEmptyLabel throws NullPointerException.
                emptyLabel.setText(headingMap.get(position).getEmptyLabel());
                emptyLabel.setVisibility(View.VISIBLE);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
        } else {
            if (paymentMethod.getMaskedAccount() == null) {
                firstLabel.setVisibility(View.GONE);
                firstLabelValue.setVisibility(View.GONE);
            } else {
                firstLabel.setText("Account");
                firstLabelValue.setText(paymentMethod.getMaskedAccount());
                firstLabel.setVisibility(View.VISIBLE);
                firstLabelValue.setVisibility(View.VISIBLE);
            }

            if (paymentMethod.getMaskedRouting() == null) {
                secondLabel.setVisibility(View.GONE);
                secondLabelValue.setVisibility(View.GONE);
            } else {
                secondLabel.setText("Routing");
                secondLabelValue.setText(paymentMethod.getMaskedRouting());
                secondLabel.setVisibility(View.VISIBLE);
                secondLabelValue.setVisibility(View.VISIBLE);
            }

            if (paymentMethod.getLeftBlank()) {
                emptyLabel.setText(headingMap.get(position).getEmptyLabel());
                emptyLabel.setVisibility(View.VISIBLE);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
        }

        // The header is shown only at positions that are keys of headingMap.
        if (headingMap.containsKey(position)) {
            sectionHeader.setText(headingMap.get(position).getNormalLabel());
            sectionHeader.setVisibility(View.VISIBLE);
        } else {
            sectionHeader.setVisibility(View.GONE);
        }

        return view;
    }
}
