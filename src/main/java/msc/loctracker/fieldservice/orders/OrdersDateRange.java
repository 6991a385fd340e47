/*
 * Lists the date windows an order list can be limited to.
 */
package msc.loctracker.fieldservice.orders;

public enum OrdersDateRange
{
  LAST_SEVEN_DAYS,
  FROM_TODAY,
  FROM_YESTERDAY,
  LAST_TWO_WEEKS,
  LAST_TWO_MONTHS;
}
