/*
 * Cuts fixed-position fields out of 14-character date strings. The layout is four year digits,
 * then two digits each for month, day, hour and minute, then two trailing characters that no
 * component reads. The month and day can be formatted as a short slash date.
 */
package com.selvevo.shared.infrastructure;

public class DateStringParser {
    public enum ApiDateComponent {
        MONTH,
        DAY,
        YEAR,
        HOUR,
        MIN
    }

    private static class AlertDateIndices {
        private int startIndex;
        private int endIndex;

        public AlertDateIndices(int start, int end) {
            startIndex = start;
            endIndex = end;
        }
    }

    private static AlertDateIndices getApiDateIndices(ApiDateComponent dateComponent) {
        AlertDateIndices indices;

        switch (dateComponent) {
            case MONTH:
                indices = new AlertDateIndices(4, 6);
                break;
            case DAY:
                indices = new AlertDateIndices(6, 8);
                break;
            case YEAR:
                indices = new AlertDateIndices(0, 4);
                break;
            case HOUR:
                indices = new AlertDateIndices(8, 10);
                break;
            case MIN:
                indices = new AlertDateIndices(10, 12);
                break;
            default:
                indices = new AlertDateIndices(0, 0);
                break;
        }

        return indices;
    }

    private static String getComponentFromAlertDateString(String apiDate, ApiDateComponent dateComponent) {
        AlertDateIndices indices = getApiDateIndices(dateComponent);

        // Returns an empty string unless the input is exactly 14 characters long.
        return ((apiDate.length() == 14) && (apiDate.length() >= indices.endIndex)) ? apiDate.substring(indices.startIndex, indices.endIndex) : "";
    }

    public static String alertDateToShortDateString(String apiDate, boolean includeSpaces) {
        String ret = "";

        // Any other length gives an empty string, and a null input throws on length().
        if (apiDate.length() == 14) {
            String mon = getComponentFromAlertDateString(apiDate, ApiDateComponent.MONTH);
            String day = getComponentFromAlertDateString(apiDate, ApiDateComponent.DAY);

            String separator = (includeSpaces) ? " / " : "/";

            // Leading zeros are stripped, so 03 and 05 give 3/5, or 3 / 5 with spaces. A month of
            // 00 strips to an empty string.
            ret = mon.replaceAll("^0+", "") +
                  separator +
                  day.replaceAll("^0+", "");
        }

        return ret;
    }
}
