/*
 * Gson model of a calendar event with start, end and travel times; month has no annotation, so
 * Gson matches it by field name.
 */
package com.valtedor.valtedor.networking.models;

import com.google.gson.annotations.SerializedName;

public class Event {

    @SerializedName("id")
    public String id;

    @SerializedName("starts_at")
    public long starts_at;

    @SerializedName("ends_at")
    public long ends_at;

    @SerializedName("title")
    public String title;

    @SerializedName("travel_time")
    public long travel_time;

    public int month;
}
