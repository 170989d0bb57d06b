/*
 * Gson model of a chat message; getTime formats created, given in seconds, as a 24-hour HH:mm
 * string in the device time zone and caches it after the first call.
 */
package com.valtedor.valtedor.networking.models;

import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class Message {

    @SerializedName("id")
    public String id;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("content")
    public String content;

    @SerializedName("has_avatar")
    public boolean hasAvatar;

    @SerializedName("created_at")
    public long created;



    /**
     * Filled by getTime on first use and never reset.
     */
    private String time;

    public String getTime()
    {
        if(time == null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(created * 1000);
            time = DateFormat.format("HH:mm", cal).toString();
        }

        return time;

    }
}
