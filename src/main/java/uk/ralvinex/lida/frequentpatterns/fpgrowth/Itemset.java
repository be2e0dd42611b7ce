package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A frequent itemset found by one of the frequent pattern algorithms: a set of item indexes,
 * kept in ascending order, and its absolute support (the number of transactions containing all
 * of them).
 * Serializable because ComputedData holds itemsets and is deep-copied through serialization.
 */
public class Itemset implements Serializable {
   private static final long serialVersionUID = 1L;

   /** the item indexes, sorted ascending */
   private final int[] items;

   /** the number of transactions that contain every item of this itemset */
   private final int absoluteSupport;

   /**
    * @param items the item indexes in any order; they are copied and sorted
    * @param absoluteSupport the number of transactions containing the itemset
    */
   Itemset(final int[] items, final int absoluteSupport) {
      // The clone keeps the sort from touching the caller's array. The sort keeps containsAll
      // correct.
      this.items = items.clone();
      Arrays.sort(this.items);
      this.absoluteSupport = absoluteSupport;
   }

   /**
    * @return the item indexes, sorted ascending (the array itself, not a copy)
    */
   int[] getItems() {
      // Callers must neither change nor reorder it: containsAll relies on its ascending order.
      return items;
   }

   /**
    * @return the number of items
    */
   public int size() {
      return items.length;
   }

   /**
    * @return the number of transactions that contain this itemset
    */
   public int getAbsoluteSupport() {
      return absoluteSupport;
   }

   /**
    * @return a new list of the item indexes as strings, ascending by index, e.g. ["0", "2"]
    */
   public List<String> getItemsAsString() {
      List<String> itemsAsString = new ArrayList<>(items.length);
      for (int item : items) {
         itemsAsString.add(Integer.toString(item));
      }
      return itemsAsString;
   }

   /**
    * @param indexMap maps each item index to its name
    * @return a new (modifiable) list of the item names, in ascending order of their indexes
    */
   public List<String> getItemsAsString(final Map<Integer, String> indexMap) {
      List<String> itemsAsString = new ArrayList<>(items.length);
      for (int item : items) {
         // An index with no entry in indexMap gives a null name for maps that return null on a
         // missing key.
         itemsAsString.add(indexMap.get(item));
      }
      return itemsAsString;
   }

   /**
    * The item names in the format of a combination name, e.g. "[A, B]", in ascending order of
    * their indexes.
    * 
    * @param indexMap maps each item index to its name
    * @return the item names as a list string
    */
   public String toString(final Map<Integer, String> indexMap) {
      // ArrayList's toString gives the "[A, B]" form.
      return getItemsAsString(indexMap).toString();
   }
}
