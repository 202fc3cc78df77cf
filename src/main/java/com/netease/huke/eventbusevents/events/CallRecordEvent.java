package com.netease.huke.eventbusevents.events;

/**
 * A finished call and the recording file made during it.
 */
public class CallRecordEvent {
    public Long callStartTime;
    public Long callEndTime;
    public Long recordFileCreateTime;
    public Long recordFileLastModifiedTime;
    public String recordFilePath;
    /** The call's length in seconds. */
    public int duration;
}
