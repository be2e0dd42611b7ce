package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.AlgoFPGrowth.FPTree;

/**
 * FP-Close: finds the closed frequent itemsets, those with no proper superset of the same
 * support, by mining the FP-tree like FP-Growth. The support rule is the one of
 * {@link AlgoFPGrowth}.
 * <p>
 * Items of a conditional pattern base that occur in every transaction of the head are added to
 * the head straight away, since they belong to its closure. Items are taken from the least to the
 * most frequent, so a closed superset with the same support, holding items outside the
 * conditional tree, is found before the head: a head that is a subset of a found closed itemset
 * with the same support is not closed, and neither is anything in its branch.
 */
public class AlgoFPClose extends FrequentPatternAlgorithm {

   /** the closed itemsets found so far in the current run, by absolute support */
   private Int2ObjectOpenHashMap<List<Itemset>> closedItemsetsBySupport;

   public AlgoFPClose() {
      FRIENDLY_CLASS_NAME = "FP Close";
   }

   /**
    * Runs FP-Close.
    * 
    * @param input A list of transactions, each a list of item indexes
    * @param minimumSupport Minimum support threshold, as a fraction (0..1) of the transactions
    * @return the closed frequent itemsets with their absolute support, grouped by length
    */
   @Override
   public Itemsets run(final ArrayList<IntArrayList> input, final double minimumSupport) {
      FPTree tree = AlgoFPGrowth.buildTree(this, input, minimumSupport);
      // Cleared on every run; closed itemsets left from an earlier run would otherwise mark new
      // heads as not closed.
      closedItemsetsBySupport = new Int2ObjectOpenHashMap<>();
      Itemsets patterns = new Itemsets();
      // This must come after buildTree, which sets the transaction count the threshold is computed
      // from.
      fpclose(tree, new IntArrayList(), AlgoFPGrowth.absoluteMinimumSupport(minimumSupport, transactionCount), patterns);
      return patterns;
   }

   private void fpclose(final FPTree tree, final IntArrayList prefix, final int minimumSupport,
         final Itemsets patterns) {
      // Going from the end of the header list takes the least frequent item first, which the
      // subset check below relies on.
      for (int i = tree.headerList.size() - 1; i >= 0; i--) {
         int item = tree.headerList.getInt(i);
         int support = tree.getSupport(item);
         prefix.add(item);
         Int2IntOpenHashMap conditionalSupports = tree.conditionalSupports(item);
         // Items found with every occurrence of the head join it and leave the conditional base.
         IntArrayList closureItems = new IntArrayList();
         for (Int2IntMap.Entry entry : conditionalSupports.int2IntEntrySet()) {
            // A conditional support equal to the head's support means the item is in every
            // transaction that holds the head.
            if (entry.getIntValue() == support) {
               closureItems.add(entry.getIntKey());
            }
         }
         // The items are removed after the scan instead of while iterating the entry set. Once
         // removed, they stay out of the conditional tree and are not mined again.
         for (int closureItem : closureItems) {
            conditionalSupports.remove(closureItem);
         }
         prefix.addAll(closureItems);
         int[] head = prefix.toIntArray();
         Arrays.sort(head);
         // Only a closed itemset with the same support can absorb the head, hence the lookup by
         // support.
         if (!isSubsetOfFoundItemset(head, support)) {
            Itemset itemset = new Itemset(head, support);
            patterns.addItemset(itemset);
            closedItemsetsBySupport.computeIfAbsent(support, s -> new ArrayList<>()).add(itemset);
            // The conditional tree is built only for a closed head; a head that is not closed
            // skips its whole branch.
            FPTree conditionalTree = tree.conditionalTree(item, conditionalSupports, minimumSupport);
            if (!conditionalTree.isEmpty()) {
               fpclose(conditionalTree, prefix, minimumSupport, patterns);
            }
         }
         // This drops the head item and its closure items together. Example: prefix [3], item 5
         // and closure [1, 2] give size 4, which drops back to 1.
         prefix.size(prefix.size() - closureItems.size() - 1);
      }
   }

   /**
    * @param sortedItems item indexes sorted ascending
    * @param support their absolute support
    * @return whether a closed itemset found so far with the same support contains all of them
    */
   private boolean isSubsetOfFoundItemset(final int[] sortedItems, final int support) {
      List<Itemset> sameSupport = closedItemsetsBySupport.get(support);
      if (sameSupport != null) {
         for (Itemset itemset : sameSupport) {
            if (AlgoFPMax.containsAll(itemset.getItems(), sortedItems)) {
               return true;
            }
         }
      }
      return false;
   }
}
