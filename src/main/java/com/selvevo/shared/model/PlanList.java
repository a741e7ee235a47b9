/*
 * Wrapper holding an array of Plan records in its plans field.
 */
package com.selvevo.shared.model;

public class PlanList {
    public Plan[] plans;
}
