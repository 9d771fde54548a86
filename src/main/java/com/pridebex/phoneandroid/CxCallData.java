package com.pridebex.phoneandroid;

/**
 * Holds the state of one call as plain public fields with no constructor or checks. A new instance
 * therefore has a null uuid, every flag false, and create_time, release_time and disconnect_cause
 * all zero. Code reading these fields cannot tell an unset time or cause from a real zero value.
 */
public class CxCallData {
    /**
     * The unique identifier of the call.
     */
    public String uuid;
    /**
     * Flag that indicates whether the call is incoming; otherwise, it is outgoing.
     */
    public boolean incoming;
    /**
     * Flag that indicates whether the call is on hold.
     */
    public boolean held;
    /**
     * Flag that indicates whether the call is related to an external call device.
     */
    public boolean external_call;
    /**
     * Flag that indicates whether overlap dialing is currently active.
     */
    public boolean overlap_sending;
    /**
     * Flag that indicates whether the call was claimed.
     */
    public boolean claimed;
    /**
     * Time at which the call was created.
     */
    public long create_time;
    /**
     * Time at which the call was released.
     */
    public long release_time;
    /**
     * Flag that may indicate whether the call should be answered.
     */
    public boolean accept;
    /**
     * Flag that may indicate whether the call should be rejected.
     */
    public boolean reject;
    /**
     * Flag that indicates whether the call was disconnected.
     */
    public boolean disconnected;
    /**
     * Flag that indicates whether the call was released.
     */
    public boolean released;
    /**
     * The disconnect cause associated with the call.
     */
    public int disconnect_cause;
    /**
     * Flag that indicates whether the call was reported.
     */
    public boolean reported;
    /**
     * Flag that indicates whether the UI should be shown.
     */
    public boolean perform_show_incoming_call_ui;
    /**
     * Flag that indicates whether the app is about to show the UI.
     */
    public boolean soon_showing_incoming_call_ui;
}
