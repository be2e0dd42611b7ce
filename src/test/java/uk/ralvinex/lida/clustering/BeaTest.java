package uk.ralvinex.lida.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BeaTest {

    @Test
    void energyCountsEachCellWithEachOfItsNeighbours() {
        // With every cell 1, each pair adds 1 from each end: 3 * 3 = 9 horizontal pairs plus 2 * 4
        // = 8 vertical pairs.
        double[][] ones = new double[3][4];
        for (double[] row : ones) {
            Arrays.fill(row, 1D);
        }
        // 17 pairs of adjacent cells, each counted from both of its cells.
        assertEquals(34D, new Bea().energy(ones));
    }
}
