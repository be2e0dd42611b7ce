package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.AlgoFPGrowth.FPTree;

/**
 * FP-Max: finds the maximal frequent itemsets, those with no frequent proper superset, by mining
 * the FP-tree like FP-Growth while skipping every branch whose itemsets are all subsets of a
 * maximal itemset already found. The support rule is the one of {@link AlgoFPGrowth}.
 * <p>
 * Items are taken from the least to the most frequent, so any maximal superset of an itemset is
 * found before the itemset itself, and a candidate that is no subset of a found one is maximal.
 */
public class AlgoFPMax extends FrequentPatternAlgorithm {

   /** the maximal itemsets found so far in the current run */
   private List<Itemset> maximalItemsets;

   public AlgoFPMax() {
      FRIENDLY_CLASS_NAME = "FP Max";
   }

   /**
    * Runs FP-Max.
    * 
    * @param input A list of transactions, each a list of item indexes
    * @param minimumSupport Minimum support threshold, as a fraction (0..1) of the transactions
    * @return the maximal frequent itemsets with their absolute support, grouped by length
    */
   @Override
   public Itemsets run(final ArrayList<IntArrayList> input, final double minimumSupport) {
      FPTree tree = AlgoFPGrowth.buildTree(this, input, minimumSupport);
      // Cleared on every run; maximal itemsets from an earlier run would otherwise suppress new
      // candidates.
      maximalItemsets = new ArrayList<>();
      // After buildTree, which sets the transaction count the threshold uses.
      fpmax(tree, new IntArrayList(), AlgoFPGrowth.absoluteMinimumSupport(minimumSupport, transactionCount));
      Itemsets patterns = new Itemsets();
      for (Itemset itemset : maximalItemsets) {
         patterns.addItemset(itemset);
      }
      return patterns;
   }

   private void fpmax(final FPTree tree, final IntArrayList prefix, final int minimumSupport) {
      // Least frequent first, so any maximal superset is found before its subsets.
      for (int i = tree.headerList.size() - 1; i >= 0; i--) {
         int item = tree.headerList.getInt(i);
         prefix.add(item);
         FPTree conditionalTree = tree.conditionalTree(item, tree.conditionalSupports(item), minimumSupport);
         // The largest itemset this branch could give: the prefix with every item of its
         // conditional tree. If a found maximal itemset holds it, the whole branch is skipped.
         IntArrayList largest = new IntArrayList(prefix);
         largest.addAll(conditionalTree.headerList);
         int[] candidate = largest.toIntArray();
         Arrays.sort(candidate);
         if (!isSubsetOfFoundItemset(candidate)) {
            if (conditionalTree.isEmpty()) {
               // With an empty conditional tree, the candidate is just the prefix, with the item's
               // support in this tree.
               maximalItemsets.add(new Itemset(candidate, tree.getSupport(item)));
            } else if (conditionalTree.isSinglePath()) {
               // Every item on a single path is frequent with the prefix, so the whole path
               // together is the branch's only maximal itemset.
               maximalItemsets.add(new Itemset(candidate, conditionalTree.deepestCount()));
            } else {
               // The recursive call shares the prefix; it is restored below.
               fpmax(conditionalTree, prefix, minimumSupport);
            }
         }
         // The item is taken off so the prefix is right for the next header item.
         prefix.removeInt(prefix.size() - 1);
      }
   }

   /**
    * @param sortedItems item indexes sorted ascending
    * @return whether a maximal itemset found so far contains all of them
    */
   private boolean isSubsetOfFoundItemset(final int[] sortedItems) {
      for (Itemset itemset : maximalItemsets) {
         if (containsAll(itemset.getItems(), sortedItems)) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return whether the sorted array superset holds every item of the sorted array subset
    */
   static boolean containsAll(final int[] superset, final int[] subset) {
      // A shorter array cannot hold all the items; this is a quick exit.
      if (subset.length > superset.length) {
         return false;
      }
      int j = 0;
      for (int i = 0; i < superset.length && j < subset.length; i++) {
         if (superset[i] == subset[j]) {
            j++;
         } else if (superset[i] > subset[j]) {
            return false;
         }
      }
      return j == subset.length;
   }
}
