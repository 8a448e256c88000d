/*
 * A traffic message that records time spent and two agreement values. Gson serialises it under the
 * names in @SerializedName. getType fixes its type as Type.INFO, and isSensitive reports false.
 */
package com.jaltevik;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import pl.obsalix.iwamobilesdk.traffic.dataType.Type;

public class InfoEvent extends BaseTrafficEvent implements TrafficMessage {

    @SerializedName("Msg_Type")
    @Expose
    private final String msgType = getType().name();

    @SerializedName("Timestamp")
    @Expose
    private final long timestamp = System.currentTimeMillis() / 1000;

    @SerializedName("Time_Spent")
    @Expose
    private long timeSpent;

    @SerializedName("Prof_Agree")
    @Expose
    private boolean profAgree;

    @SerializedName("Agree")
    @Expose
    private String agree;

    public InfoEvent(
            long timeSpent,
            boolean profAgree,
            String agree) {
        this.timeSpent = timeSpent;
        this.profAgree = profAgree;
        this.agree = agree;
        // init runs only after all three constructor arguments are stored.
        init();
    }

    @Override
    public Type getType() {
        return Type.INFO;
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
