/*
 * Gson model of a payout with amount, card details and invoice link; the raw status string is read
 * and written only through the PayoutStatus enum, and getDate renders createdAt, given in seconds,
 * as month name and year.
 */
package com.valtedor.valtedor.networking.models;

import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class Payout {

    @SerializedName("id")
    public String id;

    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("Status")
    private String status;

    @SerializedName("cc_tail")
    public String ccTail;

    @SerializedName("cc_brand")
    public String ccBrand;

    @SerializedName("amount")
    public float amount;

    @SerializedName("paid_at")
    public long paidAt;

    @SerializedName("invoice_url")
    public String invoice_url;


    /**
     * Cached result of getDate, built once and never reset, so later changes to createdAt do not
     * show.
     */
    private String date;
    public String getDate() {
        if (date == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(createdAt * 1000);
            date = DateFormat.format("MMMM yyyy", cal).toString();
        }
        return date;
    }

    /**
     * Only the exact string "paid" counts as PAID; null, empty or any other value is ON_HOLD,
     * which setStatus writes as an empty string.
     */
    public PayoutStatus getStatus() {
        if (status != null && status.equals("paid")) {
            return PayoutStatus.PAID;
        }
        return PayoutStatus.ON_HOLD;
    }

    public void setStatus(PayoutStatus status) {
        switch (status) {
            case ON_HOLD: {
                this.status = "";
                break;
            }
            case PAID: {
                this.status = "paid";
                break;
            }
        }
    }

    public enum PayoutStatus {
        ON_HOLD,
        PAID
    }
}
