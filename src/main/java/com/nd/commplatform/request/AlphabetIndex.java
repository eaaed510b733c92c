/*
 * Sorts an array of items into alphabetical groups by the initial of each item's key and exposes
 * the sorted order and its sections. buildIndex must run first: it fills initials and keys,
 * indexed by the items' original positions, and sortByInitial reads them through an index array.
 * sortAll sorts every item, while a filter can pass a subset together with its original positions.
 * getSections then groups runs of equal initials in sorted order and caches them until the next
 * sort or clearIndex.
 */
package com.nd.commplatform.request;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class AlphabetIndex<T> {
	
    static final class Section {
        public char initial;  //indexer name  
        public int start; //the start position of the indexer 
        public int count; //the number of item under the indexer 
    };
    
    /**
     * Unsorted input; getItems returns this same array, and initials and keys follow its order.
     */
    private T[] items;
	private char[] initials;
	private String[] keys;
	
	private T[] sortedItems;
	private char[] sortedInitials;
	/**
	 * Built lazily by getSections and reset to null whenever the sort output changes.
	 */
	private Section[] sections;
	
	private KeyExtractor<T> keyExtractor;
	public AlphabetIndex(T[] items, KeyExtractor<T> keyExtractor) {
		this.items = items;
		this.keyExtractor = keyExtractor;
	}
	
	public KeyExtractor<T> getKeyExtractor() {
		return keyExtractor;
	}
	
	/**
	 * Build the index from the key of each item: the upper-case initial letter,
	 * or '#' when the key does not start with a letter, and the upper-case initials.
	 */
	public void buildIndex() {
		// Drops earlier sort output, so size() is 0 until a sort runs again.
		clearIndex();
		if (null == items) {
			return;
		}
		int length = items.length;
		initials = new char[length];
		keys = new String[length];
		
		char key = '#';
		
		for (int i = 0; i < length; i ++) {
			String item = keyExtractor.extractKey(items[i]);
			
			String name = PinyinConverter.getInitials(ActivityRouter.getActivity(),item);
			key = '#';
			if (name.length() > 0) {
				//get the first character of the NAME
				char bty = name.charAt(0);

				if (bty >= 'A' && bty <= 'Z') {
					key = bty;
				} else if (bty >= 'a' && bty <= 'z') {
					// Lower case maps by offset, so 'b' becomes 'A' + 1 = 'B'.
					key = (char)('A' + bty - 'a');
				} else {
					key = '#';
				}
			}
			// Upper-case initials of the whole key, which the filter uses as its match target.
			keys[i] = PinyinConverter.getInitialsUpper(ActivityRouter.getActivity(), item);
			initials[i] = key;
		}
	}
	
	public T[] getItems() {
		return items;
	}
	
	public String[] getKeys() {
		return keys;
	}
	
	public int size() {
		return null == sortedItems ? 0 : sortedItems.length;
	}
	
	public T getItemAt(int index) {
		if (index >= size()) {
			return null;
		}
		return sortedItems[index];
	}
	
	public String getInitialAt(int index) {
		if (index >= size()) {
			return null;
		}
		return String.valueOf(sortedInitials[index]);
	}
	
	public Section[] getSections() {
		if (null == sections 
				&& sortedInitials != null 
				&& sortedInitials.length > 0) {
			ArrayList<Section> sectionList = new ArrayList<Section>();
			
			// Example: sorted initials A, B, B, # give sections (A,0,1), (B,1,2) and (#,3,1).
			char lastKey = sortedInitials[0];
			int start = 0;
			int count = 1;
			
			for (int i = 1; i < sortedInitials.length; i ++) {
				if (lastKey != sortedInitials[i]) {
					sectionList.add(newSection(lastKey, start, count));
					lastKey = sortedInitials[i];
					start = i;
					count = 1;
				} else {
					++ count;
				}
			}
			// Closes the last run, which the loop never emits.
			sectionList.add(newSection(lastKey, start, count));
			
			int size = sectionList.size();
			if (size > 0) {
				sections = new Section[size];
				sectionList.toArray(sections);
			}
		}
		
		return sections;
	}
	
	public void clearIndex() {
		sortedItems = null;
		sortedInitials = null;
		sections = null;
	}
	
	private static Section newSection(char key, int start, int count) {
		Section ws = new Section();
		ws.initial = key;
		ws.start = start;
		ws.count = count;
		
		return ws;
	}
	
    /**
     * Sorts every item with identity positions; with null or empty items nothing is sorted and
     * size() stays 0.
     */
    public void sortAll()
    {
        int numLen = 0;
        
        if (null != items)
        {
            numLen = items.length;
        }        
        if (numLen > 0)
        {
            int[] indexes = new int[numLen];
        
            for (int i = 0; i < numLen; i++)
            {
                indexes[i] = i;
            }
            
            sortByInitial(items, indexes);
        }
        
    }
	
    /**
     * Sort by alphabetic;  
     */
    public void sortByInitial(T[] values, int[] indices) {
    	
        
        if (null == values || null == indices) {
            return;
        }
        
        int length = values.length;

        // initials is indexed by original position, so each value's initial is looked up through
        // indices, and buildIndex must have run first.
        char[] itemInitials = new char[length];    
        for (int i = 0; i < length; i ++)
            itemInitials[i] = initials[indices[i]];
        
        // 26 buckets for 'A' to 'Z' plus a last one for any other initial, so '#' items sort after
        // 'Z'.
        int BC_SIZE = 27;        
        int[] bucket = new int[BC_SIZE];
        //reset
        for (int i = 0; i < bucket.length; i ++) {
            bucket[i] = 0;
        }
        
        //calculate bucket
        for (int i = 0; i < itemInitials.length; i ++) {
            char c = itemInitials[i];
            if (c >= 'A' && c <= 'Z') {
                bucket[c - 'A'] ++;
            } else {
                bucket[BC_SIZE - 1] ++;
            }
        }
        
        // Turns counts into start offsets. Example: initials B, A, B, # count A=1, B=2 and
        // other=1, which gives starts A=0, B=1, and 3 for C to Z and for other.
        int sum = bucket[0];
        for (int i = 1; i < bucket.length; i ++) {
            int tmp = bucket[i];
            bucket[i] = sum;
            sum += tmp;
        }
        // The loop leaves the count of A in bucket[0], but A starts at 0.
        bucket[0] = 0;

        // The array type comes from items, so a sorted subset gets the same runtime element type.
        sortedItems = (T[])Array.newInstance(items.getClass().getComponentType(), length);
        sortedInitials = new char[length];
        sections = null;

        // Puts each value in its bucket's next slot and keeps input order within a letter; in the
        // example the items land as A, B, B, #.
        for (int i = 0; i < length; i ++) {
            char c = itemInitials[i];
            
            if (c >= 'A' && c <= 'Z') {
                sortedItems[bucket[c - 'A']] = values[i];
                sortedInitials[bucket[c - 'A']] = c;
                bucket[c - 'A'] ++;
            } else {
                sortedItems[bucket[BC_SIZE - 1]] = values[i];
                sortedInitials[bucket[BC_SIZE - 1]] = c;
                bucket[BC_SIZE - 1] ++;
            }
        }        
    }
}
