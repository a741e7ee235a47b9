/*
 * Wrapper holding an array of ReadingData records in its readingData field.
 */
package com.selvevo.shared.model;

public class ReadingDataList {
    public ReadingData[] readingData;
}
