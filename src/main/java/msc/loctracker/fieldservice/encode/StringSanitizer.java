package msc.loctracker.fieldservice.encode;

public class StringSanitizer {
    public static String sanitize(String input) {
        if (input == null)
            throw new IllegalArgumentException("input");

        return input.replaceAll("[^\\u0000-\\uFFFF]", "\uFFFD");
    }
}
