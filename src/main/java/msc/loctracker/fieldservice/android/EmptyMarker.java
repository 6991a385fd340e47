/*
 * Declares an empty class with no fields or methods.
 */
package msc.loctracker.fieldservice.android;

public class EmptyMarker {
}
