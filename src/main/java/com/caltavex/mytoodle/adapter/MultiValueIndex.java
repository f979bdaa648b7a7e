/*
 * Indexes items under keys so that each item belongs to at most one key, while each key holds a
 * list of items, with lookups both ways. An Extractor turns keys and items into the objects that
 * are actually compared and hashed, and the default one uses them as they are. put keeps both maps
 * consistent by taking an item out of its old key's list before filing it under the new key.
 * getValues returns null for a key never put.
 */
package com.caltavex.mytoodle.adapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MultiValueIndex<TKey, TItemValue> {
	
  interface Extractor<TKey, TItemValue> {
    Object keyOf(TKey t);
    Object itemKeyOf(TItemValue it);
  }
  
  private Extractor<TKey, TItemValue> extractor;
  
  MultiValueIndex() {
	 this(new Extractor<TKey, TItemValue>() {
	      public Object keyOf(TKey t)         { return t;  }
	      public Object itemKeyOf(TItemValue it) { return it; }
	    });
  }
  
  MultiValueIndex(Extractor<TKey, TItemValue> extractor) {
	this.extractor = extractor;
	this.valuesByKey = new  LinkedHashMap<Object,List<TItemValue>>();
	this.keyByValue = new LinkedHashMap<Object,TKey>();
  }
  
  LinkedHashMap<Object, List<TItemValue>> valuesByKey;
  LinkedHashMap<Object, TKey> keyByValue; 

  public List<TItemValue> getValues( TKey key ) {
    return valuesByKey.get(extractor.keyOf(key));
  }
  
  public TKey getKey(TItemValue itemValue) {
    return keyByValue.get(extractor.itemKeyOf(itemValue));
  }
  
  /**
   * Re-putting an item under its current key moves it to the end of that list. After put(a,x) then
   * put(b,x), the list for a is empty but kept, getValues(b) is [x] and getKey(x) is b.
   */
  public void put(TKey key, TItemValue itemValue ) {
	if (valuesByKey.get(extractor.keyOf(key))==null) {
		valuesByKey.put(extractor.keyOf(key), new ArrayList<TItemValue>());
	}
    TKey oldKey = getKey(itemValue);
    if (oldKey != null) {
      // Removal matches by the extractor, as containsItem does, so an equal copy does not stay behind.
      List<TItemValue> oldValues = valuesByKey.get(extractor.keyOf(oldKey));
      for (int i = 0; i < oldValues.size(); i++) {
        if (extractor.itemKeyOf(oldValues.get(i)).equals(extractor.itemKeyOf(itemValue))) {
          oldValues.remove(i);
          break;
        }
      }
    }
    keyByValue.put(extractor.itemKeyOf(itemValue),key);
    if (!containsItem(valuesByKey.get(extractor.keyOf(key)),itemValue)) {
    	valuesByKey.get(extractor.keyOf(key)).add(itemValue);
    }
  }
  
  protected boolean containsItem(List<TItemValue> list, TItemValue item) {
	  for (TItemValue listItem : list) {
		  if (extractor.itemKeyOf(listItem).equals(extractor.itemKeyOf(item))) {
			  return true;
		  }
	  }
	  return false;
  }
}
