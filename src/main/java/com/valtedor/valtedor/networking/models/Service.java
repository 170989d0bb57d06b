/*
 * Gson model of a bookable service plus a static list of all loaded services. The setters mark an
 * instance changed so edits can be told apart from server values, and getServices filters out
 * entries flagged service_disabled.
 */
package com.valtedor.valtedor.networking.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Service {

    public static List<Service> services = null;

    @SerializedName("id")
    public String id;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("hourly_rate")
    private int hourlyRate;

    @SerializedName("title")
    public String title;

    @SerializedName("icon_url")
    public String icon;

    @SerializedName("service_disabled")
    public boolean disabled;

    public boolean changed = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        changed = true;
        this.enabled = enabled;
    }

    public int getHourlyRate() {
        // A zero rate is replaced by 5 and stored, without marking the service changed.
        if (hourlyRate == 0){
            hourlyRate = 5;
        }
        return hourlyRate;
    }

    public void setHourlyRate(int hourlyRate) {
        changed = true;
        this.hourlyRate = hourlyRate;
    }

    /**
     * Returns a new list, empty when services is null, so adding to or removing from it leaves the
     * shared list untouched.
     */
    public static List<Service> getServices() {
        List<Service> result = new ArrayList<>();
        if (services != null) {
            for (Service service: services) {
                if (!service.disabled) {
                    result.add(service);
                }
            }
        }
        return result;
    }

}
