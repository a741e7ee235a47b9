package com.selvevo.shared.model;

/**
 * Energy and money figures for one period, as returned by /EnergySummary/Retrieve. The field
 * names are the JSON keys; metrics may be missing.
 */
public class SavingsSummary {
	public Metrics metrics;
	public double energySaved;
	public double energyUsed;
	public double energyCost;
	public double energyCostSaved;
	public int devicesScheduled;
	public int totalDevices;

	/**
	 * The savings expressed as everyday equivalents.
	 */
	public static class Metrics {
		public double treesPlanted;
		public double gasolineSaved;
		public double CO2Removed;
	}
}
