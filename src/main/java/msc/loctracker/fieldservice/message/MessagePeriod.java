/*
 * Time windows for loading messages; MessageStore.periodStartDate turns each into a start date.
 */
package msc.loctracker.fieldservice.message;

public enum MessagePeriod {
    LAST_30_DAYS,
    LAST_SEVEN_DAYS,
    FROM_TODAY,
    FROM_YESTERDAY,
    ALL_TIME
}
