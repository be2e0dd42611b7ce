/*
 * Abstract base for bar chart tabs built around one series of category labels and numeric values.
 * createBarChart wraps the series in a chart whose y axis is chosen by the flags and scale type,
 * styles it from application properties and binds its minimum size to the width and height fields.
 * writeChartDataToCSV saves the same series as a two-column CSV headed by the axis labels.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.ui_components.CustomTooltip;
import ACE.ui_components.LogarithmicAxis;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.util.converter.NumberStringConverter;

public abstract class BarChartTab extends VisualizationTab {
    private XYChart.Series<String, Number> dataSeries = new XYChart.Series<>();

    public XYChart.Series<String, Number> getDataSeries() {
        return dataSeries;
    }

    public BarChartTab(String vizType, SortType sortType, ScaleType scaleType, ComputedData computedData) {
        super(vizType, sortType, scaleType, computedData);
    }

    public void writeChartDataToCSV()
    {
        // Tooltips are switched off globally while the save dialog is open and switched back on at
        // the end of the method.
        CustomTooltip.setShowTooltip(false);
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());

        // Set extension filter for CSV
        FileChooser.ExtensionFilter extFilter =  new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fc.getExtensionFilters().add(extFilter);

        // Set initial save directory
        if(persistantSaveGraphFolder!=null && persistantSaveGraphFolder.exists()) {
            fc.setInitialDirectory(persistantSaveGraphFolder);
        } else {
            persistantSaveGraphFolder = new File(MainACE.getDynamicProps().getString("csvPath", System.getProperty("user.home") + File.separator + "Desktop"));
            if(!persistantSaveGraphFolder.exists())
                persistantSaveGraphFolder = new File(System.getProperty("user.home") + File.separator + "Desktop");
        }
        fc.setInitialDirectory(persistantSaveGraphFolder);

        // A null result means the user cancelled, and then nothing is written.
        File selectFile = fc.showSaveDialog(null);

        if (selectFile != null) {
            PrintWriter csvWriter;
            try {
                // Remember the chosen folder so the next export opens there.
                persistantSaveGraphFolder = selectFile.getParentFile();

                csvWriter = new PrintWriter(selectFile);
                // Reading the labels through the series' chart needs createBarChart to have added
                // the series to a chart first.
                String xAxis = getDataSeries().getChart().getXAxis().getLabel();
                String yAxis = getDataSeries().getChart().getYAxis().getLabel();
                csvWriter.println(xAxis + "," + yAxis);

                for (XYChart.Data<String, Number> dataItem : getDataSeries().getData()) {
                    // Categories containing a comma are quoted so they stay in one column. Then
                    // hyphens are doubled, so a bin such as 10-20 is written as 10--20.
                    String xValue = dataItem.getXValue().contains(",") ? "\"" + dataItem.getXValue() + "\"" : dataItem.getXValue();
                    xValue = xValue.replaceAll("-", "--");      // Double every hyphen in the category value
                    csvWriter.println(xValue + "," + dataItem.getYValue());
                }

                csvWriter.close();

            } catch (FileNotFoundException e) {
                // If the file cannot be opened, nothing is written and the user is shown the error.
                MyUtilities.exceptionDialog(e, false);
            }
        }
        CustomTooltip.setShowTooltip(true);
    }

    /*
    Draw the <code>BarChart</code> according to the specified scale type and the chart details.
     */

    BarChart<String, Number> createBarChart(ScaleType yAxisType, HashMap<String, String> chartDetails, boolean xAxisTickLabels, boolean yAxisRange0to1) {
        final CategoryAxis xAxis = new CategoryAxis();
        final BarChart<String, Number> bc;
        if (yAxisRange0to1) {
            // Fix the Y axis from 0 to 1 with a variable number of steps.
            double upperBound = MyUtilities.maxDouble(getDataSeries());
            final NumberAxis yAxis;
            // A maximum of 0.05 gives an axis from 0 to 0.1 in steps of 0.01, and 0.5 gives 0 to 1
            // in steps of 0.1.
            if (upperBound < 0.01) {
                yAxis = new NumberAxis(0, 0.01, 0.001);
            } else if (upperBound >= 0.01 && upperBound < 0.1) {
                yAxis = new NumberAxis(0, 0.1, 0.01);
            } else {
                yAxis = new NumberAxis(0, 1, 0.1);
            }
            yAxis.setMinorTickVisible(false);
            bc = new BarChart<>(xAxis, yAxis);
        } else {
            int upperBound = MyUtilities.maxInt(getDataSeries());
            int roundedUpperBound = MyUtilities.roundToNext10_100_1000_10000(upperBound);

            // Linear or logarithmic y-axis depending on the scale type.
            if (Objects.equals(yAxisType, ScaleType.LINEAR)) {
                // The tick unit is a tenth of the rounded bound in integer arithmetic, so a
                // rounded bound of 1000 gives a tick every 100.
                NumberAxis yAxis = new NumberAxis(0, roundedUpperBound, roundedUpperBound / 10);
                yAxis.setMinorTickVisible(false);
                bc = new BarChart<>(xAxis, yAxis);
            } else {
                // A logarithmic scale cannot start at zero, so the axis begins at 0.1.
                LogarithmicAxis yAxis = new LogarithmicAxis(0.1, roundedUpperBound);
                yAxis.setMinorTickVisible(false);
                bc = new BarChart<>(xAxis, yAxis);
            }
        }
        bc.setAnimated(false);

        bc.getData().add(getDataSeries());

        if (!xAxisTickLabels) {
            xAxis.setTickLabelsVisible(false);
            xAxis.setTickMarkVisible(false);
        }

        bc.setTitle(chartDetails.get("title"));
        xAxis.setLabel(chartDetails.get("xAxisLabel"));
        bc.getYAxis().setLabel(chartDetails.get("yAxisLabel"));

        Node n = bc.lookup(".chart-title");
        String fontSize = MainACE.getAppProperties().getString("vizTitleFontSize", "22");
        n.setStyle("-fx-font-size: " + fontSize + "pt");            // Set the title font size

        bc.legendVisibleProperty().set(false);
        bc.setVerticalGridLinesVisible(MainACE.getAppProperties().getBoolean("barChartVerticalGridLinesVisible", false));
        bc.setHorizontalGridLinesVisible(MainACE.getAppProperties().getBoolean("barChartHorizontalGridLinesVisible", true));
        // Pinning the minimum and maximum width to the preferred width keeps the y axis at exactly
        // barChartYAxisWidth, 100 by default.
        bc.getYAxis().setPrefWidth(MainACE.getAppProperties().getInt("barChartYAxisWidth", 100));
        bc.getYAxis().setMinWidth(Region.USE_PREF_SIZE);
        bc.getYAxis().setMaxWidth(Region.USE_PREF_SIZE);
        bc.setBarGap(0);
        bc.setCategoryGap(MainACE.getAppProperties().getInt("barChartCategoryGap", 2));

        // Set a minimum size of the chart so it fills the tab pane space in the beginning and does not shrink below that size.
        bc.setMinHeight((int) (MainACE.getScene().getHeight() - (getTabPane().getTabMaxHeight() * 2.8)));
        bc.setMinWidth((int) (MainACE.getScene().getWidth() - (MainACE.getScene().getWidth() * getSp().getDividerPositions()[0]) - 10));

        // The two-way bindings let the width and height text fields both show and change the
        // chart's minimum size, converting between text and numbers.
        Bindings.bindBidirectional(getChartHeight().textProperty(), bc.minHeightProperty(), new NumberStringConverter());
        Bindings.bindBidirectional(getChartWidth().textProperty(), bc.minWidthProperty(), new NumberStringConverter());

        return bc;
    }

}
