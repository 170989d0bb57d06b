/*
 * Gson model of a job between a consumer and a contractor, with location, service, timing and
 * billing fields. The raw status string is reached only through getStatus and setStatus, which
 * translate between server strings and the JobRequestStatus enum. dateTime builds a display string
 * from the second-based timestamps and caches it in _dateTime until invalidateDateTime is called,
 * so code that changes visitAt or ends_at must invalidate before reading it again.
 */
package com.valtedor.valtedor.networking.models;

import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class JobRequest {

    @SerializedName("id")
    public String id;

    @SerializedName("consumer")
    public User consumer;

    @SerializedName("contractor")
    public User contractor;

    @SerializedName("location")
    public Location location;

    @SerializedName("service")
    public Service service;

    @SerializedName("visit_at")
    public long visitAt;

    @SerializedName("ends_at")
    public long ends_at;

    @SerializedName("visit_time")
    public String visitTime;

    @SerializedName("status")
    private String status; //don't use directly! use method getStatus instead

    @SerializedName("unread_messages_count")
    public int unreadMessagesCount;

    @SerializedName("hours_spent")
    public float hoursSpent;

    @SerializedName("hourly_rate")
    public int hourlyRate;

    /**
     * Cache for dateTime; null means not yet built.
     */
    private String _dateTime = null;

    /**
     * Unknown, empty or null strings all read as Invited; "paid" reads as Finished and
     * "start_confirmed" as Started.
     */
    public JobRequestStatus getStatus() {
        if (status != null) {
            if (status.equals("finished") || status.equals("paid")) {
                return JobRequestStatus.Finished;
            } else if (status.equals("accepted")) {
                return JobRequestStatus.Accepted;
            } else if (status.equals("started") || status.equals("start_confirmed")) {
                return JobRequestStatus.Started;
            } else if (status.equals("canceled")) {
                return JobRequestStatus.Canceled;
            } else if (status.equals("time_confirmed")) {
                return JobRequestStatus.TimeConfirmed;
            } else if (status.equals("more_time_requested")) {
                return JobRequestStatus.MoreTimeRequested;
            }
        }
        return JobRequestStatus.Invited;
    }

    /**
     * Invited is written as an empty string, which getStatus maps back to Invited; Finished and
     * Started write "finished" and "started", so an incoming "paid" or "start_confirmed" is
     * replaced on a set.
     */
    public void setStatus(JobRequestStatus status) {
        switch (status) {
            case Finished: {
                this.status = "finished";
                break;
            }
            case Accepted: {
                this.status = "accepted";
                break;
            }
            case Invited: {
                this.status = "";
                break;
            }
            case Started: {
                this.status = "started";
                break;
            }
            case Canceled: {
                this.status = "canceled";
                break;
            }
            case TimeConfirmed: {
                this.status = "time_confirmed";
                break;
            }
            case MoreTimeRequested: {
                this.status = "more_time_requested";
                break;
            }
        }
    }

    public class Location {
        @SerializedName("id")
        public String id;

        @SerializedName("latitude")
        public double latitude;

        @SerializedName("longitude")
        public double longitude;

        @SerializedName("address")
        public String address;
    }

    public void invalidateDateTime() {
        _dateTime = null;
    }

    public String dateTime() {
        if (_dateTime == null) {
            Calendar cal = Calendar.getInstance();
            // Times are in seconds and multiplied by 1000 for Calendar; without an end time the
            // single full date shows the start moved back by the travel offset.
            cal.setTimeInMillis((ends_at == 0 ? visitWithTravel() : ends_at) * 1000);
            _dateTime = DateFormat.format("h:mm a, EEEE, MMM dd yyyy", cal).toString();
            if (ends_at != 0) {
                cal.setTimeInMillis(visitWithTravel() * 1000);
                // With an end time the result reads start - end: in a UTC zone, visitAt 36000 and
                // ends_at 43200 give a start of 35100 and "9:45 AM - 12:00 PM, Thursday, Jan 01
                // 1970".
                _dateTime = DateFormat.format("h:mm a", cal).toString() + " - " + _dateTime;
            }
        }
        return _dateTime;
    }

    /**
     * Moves the start 15 * 60 = 900 seconds earlier than visitAt.
     */
    public long visitWithTravel() {
        return visitAt - 15 * 60;
    }

    public enum JobRequestStatus {
        Finished,
        Accepted,
        Invited,
        Started,
        Canceled,
        TimeConfirmed,
        MoreTimeRequested
    }
}
