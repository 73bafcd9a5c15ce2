package org.zenvovel.iqtests.weighted;

import java.util.HashMap;

public class WeightedSampler {
	private double totalWeight;
	private HashMap<Integer, Double> weights;
	
	public WeightedSampler() {
		weights = new HashMap<Integer, Double>();
	}
	
	// Picks a key with probability proportional to its weight; returns 0 if none is picked
	public int sample() {
		double r = Math.random();
		double w = 1/totalWeight; 
		double s = 0.0;
		for(Integer k : weights.keySet()) {
			s += weights.get(k);
			// r/w equals r*totalWeight; with total 4 and r 0.5, the first key whose running sum
			// reaches 2 wins.
			if(r/w <= s) {
				return k;
			}
		}
		return 0;
	}

	public void setWeight(int index, double weight) {
		if(weights.get(index) != null) {
			// Subtract the replaced weight so totalWeight stays the sum of all stored weights.
			totalWeight -= weights.get(index);
		}
		weights.put(index, weight);
		totalWeight += weight;
	}
}
