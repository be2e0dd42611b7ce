/*
 * Checks the combination heatmap over twelve records imported once for the class, each test
 * opening its own heatmap. Seriation is checked through sortUsingBea, which returns zero-based
 * orders, and through the R-backed seriateBEA and seriateOLO. The R methods take BLOCKS flattened
 * by rows and return one-based orders. All are judged with assertPermutation and assertTogether
 * rather than exact orders. Other tests lay out the scene to read cell rows, colours and
 * positions, drive drag selection with synthetic mouse events and probe the height field.
 */
package ACE.visualization;

import ACE.AppTestBase;
import ACE.MainACE;
import ACE.data.ComputedData;
import ACE.data.HeatmapDatumDetails;
import ACE.ui_components.CustomTab;
import ACE.visualization.VisualizationTab.SortType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeatmapTabTest extends AppTestBase {

    // Rows 0, 2 and 4 hold columns 0 and 2; rows 1, 3 and 5 hold columns 1, 3 and 4.
    private static final int[][] BLOCKS = {
            {1, 0, 1, 0, 0}, {0, 1, 0, 1, 1}, {1, 0, 1, 0, 0}, {0, 1, 0, 1, 1}, {1, 0, 1, 0, 0}, {0, 1, 0, 1, 1}};
    /**
     * Row-major flattening into 30 comma-separated values starting 1,0,1,0,0,0,1,0,1,1; the R
     * methods take it with the counts 6 rows and 5 columns.
     */
    private static final String BLOCKS_BY_ROWS = Arrays.stream(BLOCKS).flatMapToInt(Arrays::stream)
            .mapToObj(Integer::toString).collect(Collectors.joining(","));

    /**
     * Combinations of the twelve records: [B] and [B, D] with two records each; [C], [D], [B, C],
     * [C, D] and [B, C, D] with one.
     */
    @BeforeAll
    static void computeTwelveRecords() throws Exception {
        // @BeforeAll runs once, so all tests share these records; per the comment above, the
        // heatmap has seven rows.
        importAndCompute(writeCsv("heatmap.csv", "A,B,C,D", "1,,x,y", "2,,x,", "3,q,,y", "4,q,x,y", "5,,x,NA", "6,q,,",
                "7,q,x,y", "8,,,y", "9,q,x,", "10,,x,y", "11,q,x,y", "12,,,"), ComputedData.ApplicationMode.MISSING_DATA);
    }

    private static CombinationHeatmap openHeatmap() throws Exception {
        onFx(() -> controller.openCombinationHeatmap());
        // The heatmap is read back from the tab the tab pane has selected after opening it.
        return (CombinationHeatmap) onFx(() -> ((CustomTab) controller.getTabPane().getSelectionModel().getSelectedItem()).getVizTab());
    }

    private static void selectSort(HeatmapTab heatmap, SortType sortType) throws Exception {
        onFx(() -> sortButton(heatmap, sortType).setSelected(true));
    }

    private static Toggle sortButton(HeatmapTab heatmap, SortType sortType) {
        // A sort button is matched by an id equal to the SortType constant's name; get() throws if
        // none matches.
        return heatmap.getSortGroup().getToggles().stream().filter(t -> ((RadioButton) t).getId().equals(sortType.toString())).findFirst().get();
    }

    /**
     * The rows as the heatmap shows them, top down, after checking that the cells of each row
     * share one y.
     */
    private static List<String> rowsTopDown(HeatmapTab heatmap) throws Exception {
        return onFx(() -> {
            // CSS and layout are applied to the whole scene first so each rectangle holds its
            // final y before it is read.
            Parent root = stage.getScene().getRoot();
            root.applyCss();
            root.layout();
            Map<String, Set<Double>> rowYs = new HashMap<>();
            TreeMap<Double, String> rows = new TreeMap<>();
            for (XYChart.Data<String, String> cell : heatmap.getDataSeries().getData()) {
                double y = ((Rectangle) cell.getNode()).getY();
                rowYs.computeIfAbsent(cell.getYValue(), k -> new HashSet<>()).add(y);
                // Keyed by ascending y, which in JavaFX runs from top to bottom, the TreeMap
                // yields rows top down.
                rows.put(y, cell.getYValue());
            }
            rowYs.values().forEach(ys -> assertEquals(1, ys.size(), "one y per row"));
            return new ArrayList<>(rows.values());
        });
    }

    private static HeatmapDatumDetails details(HeatmapTab heatmap, String row) {
        // The first cell of the row carries the combination details as its extra value; get()
        // throws if the row is absent.
        return (HeatmapDatumDetails) heatmap.getDataSeries().getData().stream().filter(d -> d.getYValue().equals(row)).findFirst().get().getExtraValue();
    }

    private static void assertPermutation(int[] order, int size, int first) {
        int[] sorted = order.clone();
        // Sorting a copy and expecting first, first + 1, … proves each index occurs once. An R row
        // order must sort to 1..6 and a sortUsingBea order to 0..5; the length check then rules
        // out extra entries.
        Arrays.sort(sorted);
        for (int i = 0; i < size; i++) {
            assertEquals(first + i, sorted[i], Arrays.toString(order));
        }
        assertEquals(size, order.length);
    }

    private static void assertTogether(int[] order, Integer... block) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (Arrays.asList(block).contains(order[i])) {
                positions.add(i);
            }
        }
        // Members whose indices each occur once are adjacent exactly when first and last positions
        // differ by one less than the block size. For example, 1, 3 and 5 at positions 2, 3 and 4
        // give 4 − 2 = 2.
        assertEquals(block.length - 1, positions.get(positions.size() - 1) - positions.get(0), Arrays.toString(order));
    }

    @Test
    void beaWithoutROrdersFromZeroAndKeepsTheBlocksTogether() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        HashMap<String, int[]> orders = heatmap.sortUsingBea(BLOCKS);
        assertPermutation(orders.get("rowOrder"), 6, 0);
        assertPermutation(orders.get("colOrder"), 5, 0);
        // Zero-based here: rows 1, 3, 5 and columns 0, 2 are one block each.
        assertTogether(orders.get("rowOrder"), 1, 3, 5);
        assertTogether(orders.get("colOrder"), 0, 2);
    }

    @Test
    void beaWithoutROrdersASingleRowOrColumn() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        // A single row yields row order {0}, and a single column yields column order {0}.
        assertArrayEquals(new int[] {0}, heatmap.sortUsingBea(new int[][] {{1, 0, 1}}).get("rowOrder"));
        assertArrayEquals(new int[] {0}, heatmap.sortUsingBea(new int[][] {{1}, {0}}).get("colOrder"));
    }

    @Test
    void beaAndOloInRKeepTheBlocksTogether() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        for (HashMap<String, int[]> orders : Arrays.asList(heatmap.seriateBEA(BLOCKS_BY_ROWS, 6, 5), heatmap.seriateOLO(BLOCKS_BY_ROWS, 6, 5))) {
            assertPermutation(orders.get("rowOrder"), 6, 1);
            assertPermutation(orders.get("colOrder"), 5, 1);
            // R counts from 1, so rows 1, 3, 5 and columns 1, 3 here are the zero-based rows 0, 2,
            // 4 and columns 0, 2.
            assertTogether(orders.get("rowOrder"), 1, 3, 5);
            assertTogether(orders.get("colOrder"), 1, 3);
        }
    }

    @Test
    void aMissingSeriationPackageIsNamed() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        // R without its site library, where the seriation package is installed.
        File emptyLibrary = new File("target/test-data/empty-R-library");
        emptyLibrary.mkdirs();
        File rWithoutSeriation = new File("target/test-data/Rscript-without-seriation");
        // The wrapper execs Rscript with both library paths pointed at an empty directory. R
        // itself still starts, so isRConfiguredCorrectly holds, but loading seriation fails.
        Files.write(rWithoutSeriation.toPath(), Arrays.asList("#!/bin/sh",
                "R_LIBS_SITE=" + emptyLibrary.getAbsolutePath() + " R_LIBS_USER=" + emptyLibrary.getAbsolutePath() + " exec Rscript \"$@\""));
        rWithoutSeriation.setExecutable(true);
        // rscriptPath sits in the application-wide properties, so its old value is kept and
        // restored in finally for the tests that follow.
        String rscriptPath = MainACE.getAppProperties().getString("rscriptPath", "Rscript");
        try {
            MainACE.getAppProperties().setString("rscriptPath", rWithoutSeriation.getAbsolutePath());
            assertTrue(heatmap.isRConfiguredCorrectly());
            RConnectionFailedException e = assertThrows(RConnectionFailedException.class, () -> heatmap.seriateOLO(BLOCKS_BY_ROWS, 6, 5));
            // The package error lies two causes deep and carries the package name as its message.
            assertInstanceOf(PackageNotInstalledException.class, e.getCause().getCause());
            assertEquals("seriation", e.getCause().getCause().getMessage());
        } finally {
            MainACE.getAppProperties().setString("rscriptPath", rscriptPath);
        }
    }

    @Test
    void withoutRBeaStillSortsAndOloIsDisabled() throws Exception {
        String rscriptPath = MainACE.getAppProperties().getString("rscriptPath", "Rscript");
        try {
            // The bad path is set before opening, so the heatmap is built while R cannot start.
            MainACE.getAppProperties().setString("rscriptPath", new File("target/test-data/no-such-Rscript").getAbsolutePath());
            HeatmapTab heatmap = openHeatmap();
            assertFalse(heatmap.isRConfiguredCorrectly());
            RConnectionFailedException e = assertThrows(RConnectionFailedException.class, () -> heatmap.seriateBEA(BLOCKS_BY_ROWS, 6, 5));
            // R fails to start at all here, so the cause chain must not report a missing package.
            assertFalse(e.getCause().getCause() instanceof PackageNotInstalledException);
            assertTrue(((RadioButton) sortButton(heatmap, SortType.OLO)).isDisabled());
            selectSort(heatmap, SortType.BEA);
            // A failed sort would have fallen back to count, dataset order.
            assertEquals(SortType.BEA, heatmap.getSortType());
        } finally {
            MainACE.getAppProperties().setString("rscriptPath", rscriptPath);
        }
    }

    @Test
    void lengthAndCountSortTheRowsTopDown() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        selectSort(heatmap, SortType.LENGTH_DATASET_ORDER);
        List<Integer> lengths = rowsTopDown(heatmap).stream().map(row -> details(heatmap, row).getCombLength()).collect(Collectors.toList());
        // [B, C, D] has three fields; [B, C], [B, D] and [C, D] have two; [B], [C] and [D] have
        // one.
        assertEquals(Arrays.asList(3, 2, 2, 2, 1, 1, 1), lengths);

        selectSort(heatmap, SortType.COUNT_ALPHA_ORDER);
        List<Integer> counts = rowsTopDown(heatmap).stream().map(row -> details(heatmap, row).getCombCount()).collect(Collectors.toList());
        // Only [B] and [B, D] hold two records each, so they lead under count order.
        assertEquals(Arrays.asList(2, 2, 1, 1, 1, 1, 1), counts);
        assertEquals(SortType.COUNT_ALPHA_ORDER, heatmap.getSortType());

        // Through R: a failed sort would have fallen back to count, dataset order.
        selectSort(heatmap, SortType.OLO);
        assertEquals(SortType.OLO, heatmap.getSortType());
    }

    @Test
    void theCellsShowTheCombinationsAndADragSelectsARow() throws Exception {
        CombinationHeatmap heatmap = openHeatmap();
        List<String> rows = rowsTopDown(heatmap);
        assertEquals(7, rows.size());
        assertEquals(Set.of("[B]", "[B, D]"), new HashSet<>(rows.subList(0, 2)), "count order, top down");
        // One cell per field of each combination: 3 + 3 × 2 + 3 × 1 = 12.
        assertEquals(12, heatmap.getDataSeries().getData().size());

        Map<String, Rectangle> row = new TreeMap<>();
        heatmap.getDataSeries().getData().stream().filter(d -> d.getYValue().equals("[B, C, D]")).forEach(d -> row.put(d.getXValue(), (Rectangle) d.getNode()));
        assertEquals(Set.of("B", "C", "D"), row.keySet());
        assertTrue(row.get("B").getX() < row.get("C").getX() && row.get("C").getX() < row.get("D").getX(), "dataset order");
        Rectangle twoRecords = (Rectangle) heatmap.getDataSeries().getData().stream().filter(d -> d.getYValue().equals("[B]")).findFirst().get().getNode();
        // [B] has two records, the most here, and gets this fill; the B cell of [B, C, D], with
        // one record, must differ.
        assertEquals(Color.rgb(0x08, 0x30, 0x6b), twoRecords.getFill(), "the most records, the darkest");
        assertNotEquals(twoRecords.getFill(), row.get("B").getFill());

        @SuppressWarnings("unchecked")
        ListView<String> fields = (ListView<String>) heatmap.getFilteringTitledPane().getContent();
        // A is never missing, so only B, C and D are offered for filtering.
        assertEquals(Arrays.asList("B", "C", "D"), fields.getItems());

        // A drag inside a cell selects every cell of its row; it is mapped onto the cells
        // through the y axis' width, so a drag at the right end of the only cell of [B] (in column
        // B) must not land in column C.
        drag(heatmap, row.get("C"), 0);
        assertEquals(Set.of("[B, C, D]"), heatmap.getNodeSelection().getSelectionModel().getSelectedNodesNamesHeat());
        assertEquals(3, heatmap.getNodeSelection().getSelectionModel().size());
        assertTrue(row.get("D").getStyleClass().contains("highlightNode"));
        // The offset puts the 6-pixel drag between 11 and 5 pixels left of the cell's right edge.
        drag(heatmap, twoRecords, twoRecords.getWidth() / 2 - 8);
        assertEquals(Set.of("[B]"), heatmap.getNodeSelection().getSelectionModel().getSelectedNodesNamesHeat());
    }

    @Test
    void aZeroPastedWithOtherTextIntoTheEmptyHeightIsRejected() throws Exception {
        HeatmapTab heatmap = openHeatmap();
        assertEquals("", onFx(() -> {
            // Emptying the field first shows that the whole replacement a0 is refused rather than
            // partly kept.
            heatmap.getChartHeight().setText("");
            heatmap.getChartHeight().setText("a0");
            return heatmap.getChartHeight().getText();
        }));
    }

    /**
     * Drags over 6 by 6 pixels around the given distance right of the cell's centre.
     */
    private static void drag(HeatmapTab heatmap, Rectangle cell, double offsetX) throws Exception {
        onFx(() -> {
            // Scene bounds are used because the events carry scene coordinates.
            Bounds bounds = cell.localToScene(cell.getBoundsInLocal());
            double x = bounds.getCenterX() + offsetX;
            double y = bounds.getCenterY();
            for (MouseEvent event : Arrays.asList(mouse(MouseEvent.MOUSE_PRESSED, x - 3, y - 3, true),
                    mouse(MouseEvent.MOUSE_DRAGGED, x + 3, y + 3, true), mouse(MouseEvent.MOUSE_RELEASED, x + 3, y + 3, false))) {
                // The events go straight to the pane; press and drag hold the primary button and
                // the release does not.
                Event.fireEvent(heatmap.getPane(), event);
            }
        });
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, boolean primaryDown) {
        // The scene coordinates also serve as the event's x and y; screen coordinates are zero.
        return new MouseEvent(type, sceneX, sceneY, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                primaryDown, false, false, false, false, false, null);
    }
}
