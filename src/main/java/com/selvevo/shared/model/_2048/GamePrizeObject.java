/*
 * Plain holder of three ints describing a prize and its tier.
 */
package com.selvevo.shared.model._2048;

public class GamePrizeObject {
    public int eventMultiplier;
    public int prizeAmount;
    public int tierLevel;
}
