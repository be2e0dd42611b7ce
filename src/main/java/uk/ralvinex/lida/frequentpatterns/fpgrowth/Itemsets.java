package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import java.util.ArrayList;
import java.util.List;

/**
 * The itemsets found by one run of a frequent pattern algorithm, grouped by their length.
 */
public class Itemsets {
   /**
    * The itemsets by level: level k holds the itemsets of k items, so level 0 stays empty.
    */
   private final List<List<Itemset>> levels = new ArrayList<>();

   public Itemsets() {
      // Level 0 is a placeholder, so a list's index equals its itemsets' length.
      levels.add(new ArrayList<>());
   }

   /**
    * Adds an itemset to the level of its length, creating the levels up to it when needed.
    * 
    * @param itemset the itemset to add
    */
   void addItemset(final Itemset itemset) {
      while (levels.size() <= itemset.size()) {
         // Gaps are filled too: a first itemset of 3 items also creates empty levels 1 and 2.
         levels.add(new ArrayList<>());
      }
      levels.get(itemset.size()).add(itemset);
   }

   /**
    * @return the itemsets by level, where the list at index k holds the itemsets of k items
    */
   public List<List<Itemset>> getLevels() {
      // The live list is returned, not a copy; changes by the caller show up here.
      return levels;
   }
}
