package com.nd.commplatform.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random picks where each item's chance follows its weight.
 */
public class WeightedRandom {

	private static final Random random = new Random();

	/**
	 * An item with its weight (a weight of 0 or less never wins against positive ones).
	 */
	public static class WeightedItem {
		private final Object item;
		private final int weight;

		public WeightedItem(Object item, int weight) {
			this.item = item;
			this.weight = weight;
		}

		public Object getItem() {
			return item;
		}

		public int getWeight() {
			return weight;
		}
	}

	/**
	 * Picks up to count different items from a list of WeightedItem, by weight, and returns the
	 * items themselves in the order picked. When no weight is positive the pick is uniform.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List pickWeighted(List weightedItems, int count) {
		List<WeightedItem> pool = new ArrayList<WeightedItem>(weightedItems);
		List picked = new ArrayList();
		while (picked.size() < count && !pool.isEmpty()) {
			long total = 0;
			for (WeightedItem w : pool) {
				total += Math.max(w.getWeight(), 0);
			}
			int index = 0;
			if (total <= 0) {
				index = random.nextInt(pool.size());
			} else {
				long r = (long) (random.nextDouble() * total);
				for (int i = 0; i < pool.size(); i++) {
					r -= Math.max(pool.get(i).getWeight(), 0);
					if (r < 0) {
						index = i;
						break;
					}
				}
			}
			picked.add(pool.remove(index).getItem());
		}
		return picked;
	}
}
