package ACE.visualization;

import ACE.data.HeatmapDatumDetails;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A chart of cells on two category axes. Every datum is drawn as a <code>Rectangle</code> one
 * category wide and one category high, centred on its x and y categories, and filled by the number
 * of records in its <code>HeatmapDatumDetails</code> extra value: the more records, the darker the
 * blue. The cells of one row share the same y, which the drag selection relies on.
 */
public class Heatmap<X, Y> extends XYChart<X, Y> {

    public Heatmap(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
        setData(FXCollections.observableArrayList());
        setAnimated(false);
        setLegendVisible(false);
        setVerticalGridLinesVisible(false);
        setHorizontalGridLinesVisible(false);
    }

    /**
     * The drag selection on a heatmap subtracts the y axis' preferred width from the mouse
     * position to reach the cells, so the axis is given a fixed preferred width: the width its
     * labels need, once the styles are known at the first layout.
     */
    @Override
    protected void layoutChildren() {
        // Done at the first layout only. After that the width stays fixed even if the labels
        // change.
        if (getYAxis().getPrefWidth() == USE_COMPUTED_SIZE) {
            getYAxis().setPrefWidth(Math.ceil(getYAxis().prefWidth(-1)));
        }
        super.layoutChildren();
    }

    /**
     * A datum that already has a cell (a series moved over from an earlier chart) keeps it, so its
     * tooltip and selection stay with it.
     */
    private Node createCell(Data<X, Y> item) {
        Node cell = item.getNode();
        if (cell == null) {
            Rectangle rectangle = new Rectangle();
            rectangle.setStroke(Color.LIGHTGRAY);
            rectangle.setStrokeWidth(0.5);
            cell = rectangle;
            item.setNode(cell);
        }
        return cell;
    }

    @Override
    protected void dataItemAdded(Series<X, Y> series, int itemIndex, Data<X, Y> item) {
        getPlotChildren().add(createCell(item));
    }

    @Override
    protected void dataItemRemoved(Data<X, Y> item, Series<X, Y> series) {
        getPlotChildren().remove(item.getNode());
        removeDataItemFromDisplay(series, item);
    }

    @Override
    protected void dataItemChanged(Data<X, Y> item) {
    }

    @Override
    protected void seriesAdded(Series<X, Y> series, int seriesIndex) {
        for (Data<X, Y> item : series.getData()) {
            getPlotChildren().add(createCell(item));
        }
    }

    @Override
    protected void seriesRemoved(Series<X, Y> series) {
        for (Data<X, Y> item : series.getData()) {
            getPlotChildren().remove(item.getNode());
        }
        removeSeriesFromDisplay(series);
    }

    /**
     * Places each cell through its x, y, width and height, and colours it on a scale running from
     * no records (white) to the largest record count among the cells.
     */
    @Override
    protected void layoutPlotChildren() {
        // Both axes must be CategoryAxis, or the casts throw. The spacing is one category's width
        // or height.
        double cellWidth = ((CategoryAxis) getXAxis()).getCategorySpacing();
        double cellHeight = ((CategoryAxis) getYAxis()).getCategorySpacing();

        // Every datum's extra value must be a HeatmapDatumDetails. With no data the scale runs
        // from 0 to 0.
        int maxCount = 0;
        for (Series<X, Y> series : getData()) {
            for (Data<X, Y> item : series.getData()) {
                maxCount = Math.max(maxCount, ((HeatmapDatumDetails) item.getExtraValue()).getCombCount());
            }
        }
        ColourMap colourMap = new ColourMap("BLUE", 0, maxCount);

        for (Series<X, Y> series : getData()) {
            Iterator<Data<X, Y>> iterator = getDisplayedDataIterator(series);
            while (iterator.hasNext()) {
                Data<X, Y> item = iterator.next();
                // Only Rectangle cells are placed, and any other node is left where it is.
                if (item.getNode() instanceof Rectangle) {
                    Rectangle cell = (Rectangle) item.getNode();
                    // Display positions are category centres: with centre 110 and spacing 20 the
                    // cell spans 100 to 120.
                    cell.setX(getXAxis().getDisplayPosition(item.getXValue()) - cellWidth / 2);
                    cell.setY(getYAxis().getDisplayPosition(item.getYValue()) - cellHeight / 2);
                    cell.setWidth(cellWidth);
                    cell.setHeight(cellHeight);
                    int colour = colourMap.findColour(((HeatmapDatumDetails) item.getExtraValue()).getCombCount());
                    // The colour is packed as 0xRRGGBB, so 0x1020FF gives red 16, green 32, blue
                    // 255.
                    cell.setFill(Color.rgb((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff));
                }
            }
        }
    }
}
