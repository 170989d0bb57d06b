/*
 * Gson model of the user's payment card and billing details as the server returns them; each
 * public string field is filled from the JSON key named in its SerializedName annotation.
 */
package com.valtedor.valtedor.networking.models;

import com.google.gson.annotations.SerializedName;

public class CreditCard {

    @SerializedName("id")
    public String id;

    @SerializedName("number")
    public String number;

    @SerializedName("date_of_birth")
    public String date_of_birth;

    @SerializedName("street_address")
    public String street_address;

    @SerializedName("routing_code")
    public String routing_code;

    @SerializedName("locality")
    public String locality;

    @SerializedName("region")
    public String region;

    @SerializedName("postal_code")
    public String postal_code;

    @SerializedName("name")
    public String name;
}
