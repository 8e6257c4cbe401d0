package kairos.trace;

/** The area of the system an activity belongs to. */
public enum ActivityCategory {
    PLATFORM,
    PRICE
}
