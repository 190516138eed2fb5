/*
 * A plain holder for one event, whose fields EventConverter copies one by one into the matching
 * columns.
 */
package analysis.event;

/**
 * One event as the SDK logs it: value is already encoded (Base64 of UTF-8) or null, date is
 * "yyyy-MM-dd" and time is in milliseconds since the epoch.
 */
public class EventPayload {

    public String key;
    public int type;
    /** One of EventRecord.EventLevel's constants. */
    public int level;
    public String value;
    public String date;
    public long time;
}
