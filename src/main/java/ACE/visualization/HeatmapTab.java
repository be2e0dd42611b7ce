package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.HeatmapDatumDetails;
import ACE.ui_components.CustomTooltip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.util.converter.NumberStringConverter;

import uk.ralvinex.lida.clustering.Bea;

/**
 * Base of the heatmap tabs. The data series holds one datum per cell: the field (or set) as x,
 * the combination's name (e.g. "[A, B]") as y, and a HeatmapDatumDetails with the combination's
 * length and number of records as extra value. The rows are shown in series order, top down.
 *
 * The bond energy and optimal leaf orderings run in R's seriation package through the Rscript
 * program named by the rscriptPath setting; without R, the bond energy ordering runs here.
 */
public abstract class HeatmapTab extends VisualizationTab {
    private static final String SERIATION_PACKAGE = "seriation";

    // Exit status of the R script when the seriation package cannot be loaded.
    private static final int PACKAGE_MISSING_STATUS = 2;

    // Reads the matrix, flattened row by row with commas, from the standard input; the numbers of
    // rows and columns are its two arguments. The orders are written to lines starting with
    // "rowOrder:" and "colOrder:".
    private static final String R_READ_MATRIX =
            "if (!suppressWarnings(suppressPackageStartupMessages(require(" + SERIATION_PACKAGE + ", quietly = TRUE)))) quit(status = " + PACKAGE_MISSING_STATUS + ");"
            + "args <- commandArgs(trailingOnly = TRUE);"
            + "x <- matrix(scan(file('stdin'), sep = ',', quiet = TRUE), nrow = as.integer(args[1]), ncol = as.integer(args[2]), byrow = TRUE);";
    /**
     * One BEA seriation of the matrix orders both dimensions. The orders are printed counting from
     * 1, as R does.
     */
    private static final String R_BEA = R_READ_MATRIX
            + "o <- seriate(x, method = 'BEA');"
            + "cat('rowOrder:', get_order(o, 1), '\\n');"
            + "cat('colOrder:', get_order(o, 2), '\\n');";
    /**
     * OLO orders the objects of a distance matrix, so rows use the distances between rows and
     * columns use those of the transposed matrix.
     */
    private static final String R_OLO = R_READ_MATRIX
            + "cat('rowOrder:', get_order(seriate(dist(x), method = 'OLO')), '\\n');"
            + "cat('colOrder:', get_order(seriate(dist(t(x)), method = 'OLO')), '\\n');";

    /**
     * The same series, with the same datum objects, is moved into every heatmap this tab builds,
     * so the cells and their tooltips are reused.
     */
    protected XYChart.Series<String, String> dataSeries = new XYChart.Series<>();
    private ToggleGroup sortGroup = new ToggleGroup();

    public XYChart.Series<String, String> getDataSeries() {
        return dataSeries;
    }

    ToggleGroup getSortGroup() {
        return sortGroup;
    }

    public HeatmapTab(String vizType, SortType sortType, ScaleType scaleType, ComputedData computedData) {
        super(vizType, sortType, scaleType, computedData);
    }

    /**
     * Orders the rows by combination length, longest first. The sort is stable and the key is the
     * same for all cells of a row, so the cells of a row stay together.
     */
    void sortSeriesLength() {
        // Relies on each row's cells being next to each other beforehand. Rows of equal length
        // keep their previous order.
        dataSeries.getData().sort(Comparator.comparingInt((XYChart.Data<String, String> o) -> ((HeatmapDatumDetails) o.getExtraValue()).getCombLength()).reversed());
    }

    /**
     * Orders the rows by number of records, largest first.
     */
    void sortSeriesCount() {
        // Stable like sortSeriesLength: rows with equal counts keep their previous order, and
        // their cells stay together.
        dataSeries.getData().sort(Comparator.comparingInt((XYChart.Data<String, String> o) -> ((HeatmapDatumDetails) o.getExtraValue()).getCombCount()).reversed());
    }

    /**
     * Builds a heatmap of the data series: one column per x value, ordered by the comparator, and
     * one row per y value, in series order with the first row at the top. Each cell gets a tooltip
     * "tooltipX" + combination + "tooltipY" + number of records.
     *
     * @param xAxisOrder   the order of the columns
     * @param chartDetails title, xAxisLabel, yAxisLabel, tooltipX and tooltipY
     */
    Heatmap<String, String> createHeatmap(Comparator<String> xAxisOrder, HashMap<String, String> chartDetails) {
        // First-seen order, so rows come out in series order and each x or y value appears once.
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        LinkedHashSet<String> rows = new LinkedHashSet<>();
        for (XYChart.Data<String, String> dataItem : dataSeries.getData()) {
            columns.add(dataItem.getXValue());
            rows.add(dataItem.getYValue());
        }
        List<String> xCategories = new ArrayList<>(columns);
        xCategories.sort(xAxisOrder);
        // A vertical category axis lists its categories bottom up.
        List<String> yCategories = new ArrayList<>(rows);
        Collections.reverse(yCategories);

        final CategoryAxis xAxis = new CategoryAxis(FXCollections.observableArrayList(xCategories));
        final CategoryAxis yAxis = new CategoryAxis(FXCollections.observableArrayList(yCategories));
        // Setting the categories turns auto ranging off, which would leave the category spacing
        // unset; with auto ranging the axes keep these categories in this order.
        xAxis.setAutoRanging(true);
        yAxis.setAutoRanging(true);
        final Heatmap<String, String> hm = new Heatmap<>(xAxis, yAxis);
        // Adding the series creates the cell nodes, which the tooltip loop below needs.
        hm.getData().add(dataSeries);

        hm.setTitle(chartDetails.get("title"));
        xAxis.setLabel(chartDetails.get("xAxisLabel"));
        yAxis.setLabel(chartDetails.get("yAxisLabel"));

        Node n = hm.lookup(".chart-title");
        String fontSize = MainACE.getAppProperties().getString("vizTitleFontSize", "22");
        // Size in points from the vizTitleFontSize setting, 22 when unset.
        n.setStyle("-fx-font-size: " + fontSize + "pt");            // Set the title font size

        // Pinned to the preferred width that Heatmap.layoutChildren fixes, which the drag
        // selection subtracts.
        yAxis.setMinWidth(Region.USE_PREF_SIZE);
        yAxis.setMaxWidth(Region.USE_PREF_SIZE);

        // Fill the tab pane space in the beginning, as the bar charts do.
        hm.setMinHeight((int) (MainACE.getScene().getHeight() - (getTabPane().getTabMaxHeight() * 2.8)));
        hm.setMinWidth((int) (MainACE.getScene().getWidth() - (MainACE.getScene().getWidth() * getSp().getDividerPositions()[0]) - 10));

        // Editing the height or width field resizes the chart, and the fields follow the chart.
        Bindings.bindBidirectional(getChartHeight().textProperty(), hm.minHeightProperty(), new NumberStringConverter());
        Bindings.bindBidirectional(getChartWidth().textProperty(), hm.minWidthProperty(), new NumberStringConverter());

        CustomTooltip t = new CustomTooltip("");
        for (XYChart.Data<String, String> dataItem : dataSeries.getData()) {
            int numberOfRecords = ((HeatmapDatumDetails) dataItem.getExtraValue()).getCombCount();
            CustomTooltip.install(dataItem.getNode(), t, chartDetails.get("tooltipX") + dataItem.getYValue() + chartDetails.get("tooltipY") + getNumFormatter().format(numberOfRecords));
        }
        t.setMaxWidth(1200);
        t.setWrapText(true);

        return hm;
    }

    /**
     * Shows the given heatmap in place of the current one. The selection is cleared because its
     * cells belong to the heatmap being replaced; the sort type follows the selected sort button.
     */
    void updateHeatMap(Heatmap<String, String> hm) {
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(hm);
        // A sort button must be selected here, or the cast or valueOf fails.
        setSortType(SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));

        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() +
                ",Visualization,Update,,," + this.getTab().getId() + "," + this.getVizType() + "," + this.getChartHeightText() +
                "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
    }

    /**
     * Whether the Rscript program named by the rscriptPath setting starts and ends normally.
     */
    boolean isRConfiguredCorrectly() {
        try {
            Process process = new ProcessBuilder(getRscriptPath(), "--version").redirectErrorStream(true).start();
            // The output is drained before waitFor, so a full pipe cannot stall the program.
            process.getInputStream().readAllBytes();
            // Each call starts a new process.
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String getRscriptPath() {
        // Without the setting, Rscript is looked up on the system path.
        return MainACE.getAppProperties().getString("rscriptPath", "Rscript");
    }

    /**
     * Bond energy ordering (R's seriation, method "BEA") of the rows and columns of a 0/1 matrix.
     *
     * @param matrixByRows the matrix's cells row by row, separated by commas, e.g. "1,1,0,1"
     * @return "rowOrder" and "colOrder": the original row (column) numbers, starting at 1, in
     *         their new order
     */
    HashMap<String, int[]> seriateBEA(String matrixByRows, int rows, int cols) throws RConnectionFailedException {
        return runSeriation(R_BEA, matrixByRows, rows, cols);
    }

    /**
     * Optimal leaf ordering (R's seriation, method "OLO" on the euclidean distances) of the rows,
     * and separately of the columns, of a matrix; the arguments and result are as for seriateBEA.
     */
    HashMap<String, int[]> seriateOLO(String matrixByRows, int rows, int cols) throws RConnectionFailedException {
        return runSeriation(R_OLO, matrixByRows, rows, cols);
    }

    private HashMap<String, int[]> runSeriation(String rScript, String matrixByRows, int rows, int cols) throws RConnectionFailedException {
        try {
            // The script goes in through -e, and rows and cols follow it as the trailing arguments
            // the script reads. Errors are merged into the output kept for the failure message.
            Process process = new ProcessBuilder(getRscriptPath(), "-e", rScript, Integer.toString(rows), Integer.toString(cols))
                    .redirectErrorStream(true).start();
            // Closing the stream ends the standard input, which scan needs in order to stop
            // reading.
            try (Writer matrixWriter = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                matrixWriter.write(matrixByRows);
                matrixWriter.write("\n");
            }
            HashMap<String, int[]> orders = new HashMap<>();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    if (line.startsWith("rowOrder:") || line.startsWith("colOrder:")) {
                        // e.g. "rowOrder: 3 1 2 "
                        String[] positions = line.substring("rowOrder:".length()).trim().split("\\s+");
                        // The key is the first 8 characters, "rowOrder" or "colOrder".
                        orders.put(line.substring(0, "rowOrder".length()), Arrays.stream(positions).mapToInt(Integer::parseInt).toArray());
                    }
                }
            }
            // This waits only after the output has been read to its end.
            int status = process.waitFor();
            if (status == PACKAGE_MISSING_STATUS) {
                throw new IOException("R could not load the " + SERIATION_PACKAGE + " package", new PackageNotInstalledException(SERIATION_PACKAGE));
            }
            // A nonzero status or a missing order line fails with the whole R output in the
            // message.
            if (status != 0 || !orders.containsKey("rowOrder") || !orders.containsKey("colOrder")) {
                throw new IOException("R ended with status " + status + ":\n" + output);
            }
            return orders;
        } catch (IOException e) {
            // showRConnectionFailedWarning looks two causes down this chain for
            // PackageNotInstalledException.
            throw new RConnectionFailedException("The seriation in R failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RConnectionFailedException("The seriation in R was interrupted", e);
        }
    }

    /**
     * Bond energy ordering of the rows and columns of a matrix without R.
     *
     * @return "rowOrder" and "colOrder": the original row (column) indexes, starting at 0, in
     *         their new order
     */
    HashMap<String, int[]> sortUsingBea(int[][] matrix) {
        // Bea takes doubles, so the 0/1 cells are copied as 0.0 and 1.0.
        double[][] doubleMatrix = new double[matrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            doubleMatrix[i] = Arrays.stream(matrix[i]).asDoubleStream().toArray();
        }
        Bea bea = new Bea();
        HashMap<String, int[]> orders = new HashMap<>();
        orders.put("rowOrder", bea.rbea(doubleMatrix).getOrdering());
        orders.put("colOrder", bea.cbea(doubleMatrix).getOrdering());
        return orders;
    }

    /**
     * Orders the rows and columns of a 0/1 matrix by bond energy or optimal leaf ordering, through
     * R when it is configured (bond energy also runs without it).
     *
     * @return "rowOrder" and "colOrder" as indexes starting at 0
     */
    HashMap<String, int[]> seriate(int[][] matrix, SortType algorithm) throws RConnectionFailedException {
        // Only bond energy has an ordering without R. Optimal leaf ordering always goes to R.
        if (algorithm == SortType.BEA && !isRConfiguredCorrectly()) {
            return sortUsingBea(matrix);
        }
        StringBuilder matrixByRows = new StringBuilder();
        for (int[] row : matrix) {
            for (int cell : row) {
                matrixByRows.append(cell).append(",");
            }
        }
        // Drops the trailing comma, so {{1, 1}, {0, 1}} becomes "1,1,0,1". The matrix needs at
        // least one row and one column here.
        matrixByRows.setLength(matrixByRows.length() - 1);
        HashMap<String, int[]> orders;
        if (algorithm == SortType.BEA) {
            orders = seriateBEA(matrixByRows.toString(), matrix.length, matrix[0].length);
        }
        else {
            orders = seriateOLO(matrixByRows.toString(), matrix.length, matrix[0].length);
        }
        // R counts from 1, so "3 1 2" becomes [2, 0, 1], matching sortUsingBea.
        orders.replaceAll((key, order) -> Arrays.stream(order).map(position -> position - 1).toArray());
        return orders;
    }

    /**
     * "Save Graph Data": writes one line per cell, field, combination and number of records, under
     * a header of the axis labels, to a CSV file the user chooses.
     */
    public void writeChartDataToCSV() {
        // Tooltips stay switched off while the save dialog is open.
        CustomTooltip.setShowTooltip(false);
        FileChooser fc = new FileChooser();
        // Replaced below by the remembered or configured folder.
        fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());

        // Set extension filter for CSV
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fc.getExtensionFilters().add(extFilter);

        // Set initial save directory
        if (persistantSaveGraphFolder != null && persistantSaveGraphFolder.exists()) {
            fc.setInitialDirectory(persistantSaveGraphFolder);
        }
        else {
            // The csvPath setting, or else the Desktop in the home folder.
            persistantSaveGraphFolder = new File(MainACE.getDynamicProps().getString("csvPath", System.getProperty("user.home") + File.separator + "Desktop"));
            if (!persistantSaveGraphFolder.exists())
                persistantSaveGraphFolder = new File(System.getProperty("user.home") + File.separator + "Desktop");
        }
        fc.setInitialDirectory(persistantSaveGraphFolder);

        // This is null when the user cancels.
        File selectFile = fc.showSaveDialog(null);

        if (selectFile != null) {
            try {
                // Remembered so the next export opens in the same folder.
                persistantSaveGraphFolder = selectFile.getParentFile();

                PrintWriter csvWriter = new PrintWriter(selectFile);
                String xAxis = getDataSeries().getChart().getXAxis().getLabel();
                String yAxis = getDataSeries().getChart().getYAxis().getLabel();
                // The labels come from the heatmap the series is in now.
                csvWriter.println(xAxis + "," + yAxis + ",Count");

                for (XYChart.Data<String, String> dataItem : getDataSeries().getData()) {
                    // Field A and combination "[A, B]" with 40 records give A,"[A, B]",40.
                    csvWriter.println(csvValue(dataItem.getXValue()) + "," + csvValue(dataItem.getYValue()) + "," + ((HeatmapDatumDetails) dataItem.getExtraValue()).getCombCount());
                }

                csvWriter.close();

            } catch (FileNotFoundException e) {
                // If the file cannot be opened, nothing is written and the user is shown the error.
                MyUtilities.exceptionDialog(e, false);
            }
        }
        // Also reached on cancel and after a file that could not be opened.
        CustomTooltip.setShowTooltip(true);
    }

    /**
     * A category value as the bar charts write it: quoted when it holds a comma, every hyphen
     * doubled.
     */
    private static String csvValue(String value) {
        // "a-b" becomes "a--b", and "x,y" becomes "x,y" in double quotes.
        String csvValue = value.contains(",") ? "\"" + value + "\"" : value;
        return csvValue.replaceAll("-", "--");
    }
}
