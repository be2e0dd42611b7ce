package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.visualization.BarChartTab;
import ACE.visualization.CombinationBC;
import ACE.visualization.VisualizationTab;

import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * The <code>NodeSelectionBarChart</code> class is an abstract class implement the NodeSelection
 * interface for the bar charts in Attribute Combination Explorer (ACE)
 */
abstract class NodeSelectionBarChart extends NodeSelection {

    /**
     * constructor
     * @param vizTab    The visualization tab whose pane receives the mouse events
     */
    NodeSelectionBarChart(VisualizationTab vizTab) {
        super(vizTab);
        // Release handling is registered here for bar charts. Press and drag handlers come from
        // the base class.
        vizTab.getPane().addEventHandler(MouseEvent.MOUSE_RELEASED, onMouseReleasedEventHandler);
    }

    /**
     * This is an event handler to be triggered when the mouse is released
     */
    private EventHandler<MouseEvent> onMouseReleasedEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {

            // Handle the mouse up event for the primary button
            if (isPrimaryButtonPressed()) {
                // If the control key isn't being held, clear the selection
                if (!event.isControlDown())
                    getSelectionModel().clear();

                // Clear any selections in the filtering list
                if (getVizTab() instanceof CombinationBC)
                {
                    // Assumes the filtering pane's content is a ListView. Any other content throws
                    // ClassCastException.
                    ListView filterListView = (ListView)((CombinationBC) getVizTab()).getFilteringTitledPane().getContent();
                    filterListView.getSelectionModel().clearSelection();
                }

                // Get the height of the text on the chart title, so we can correct for it when
                // comparing the chart nodes to the drawn rectangle
                Node chartTitle = getVizTab().getPane().getChildren().get(0).lookup(".chart-title");
                // Assumes the pane's first child is the chart and that it has a title node. The
                // box below shifts the rectangle left by the Y axis width plus 15 and up by the
                // title height plus 15. For example, minX 200 with an axis width of 50 gives 135.
                double titleHeight = chartTitle.getLayoutBounds().getHeight();

                // Create a bounding box for the drawn rectangle, adjusted to be the same position with
                // respect to the chart axes and title as the chart nodes
                BoundingBox adjustedRectBounds =
                        new BoundingBox(getRect().getBoundsInParent().getMinX() - ((BarChartTab)getVizTab()).getDataSeries().getChart().getYAxis().getPrefWidth() - 15,
                                getRect().getBoundsInParent().getMinY() - (titleHeight + 15),
                                getRect().getBoundsInParent().getWidth(),
                                getRect().getBoundsInParent().getHeight());

                // For each of the data bars, determine if it overlaps with the drawn rectangle. If so, invert
                // that bar's selection.
                for (XYChart.Data<String, Number> dataItem : ((BarChartTab) getVizTab()).getDataSeries().getData())
                {
                    Node node = dataItem.getNode();
                    // Every bar node gets its data item as user data, whether or not it ends up
                    // selected.
                    node.setUserData(dataItem);
                    // Only StackPane bars inside the rectangle are inverted. A Ctrl-drag over an
                    // already selected bar therefore deselects it.
                    if (node instanceof StackPane &&
                        node.getBoundsInParent().intersects(adjustedRectBounds)) {
                        getSelectionModel().invertSelection(node);
                    }
                }

                // The change is flagged and logged only if something remains selected. A drag that
                // deselects everything leaves the flag false from the press.
                if(getSelectionModel().getSelectedNodesNamesBar().size() > 0)
                {
                    getSelectionModel().setSelectionChanged(true);

                    //Add the selection to the analysis log
                    String selection = "No. of selected items: " + getSelectionModel().getSelectedNodesNamesBar().size();
                    // Fields are comma-separated, and the selection text is wrapped in double
                    // quotes.
                    MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Select,Via mouse drag,\"" + selection + "\"," +
                            getVizTab().getTab().getId() + "," + getVizTab().getVizType() + "," + getVizTab().getChartHeightText() + "," + getVizTab().getChartWidthText() + "," + getVizTab().getSortType() + "," + getVizTab().getScaleType());
                }

                // The rectangle is reset and removed so that the next press can add it to the pane
                // again.
                getRect().setX(0);
                getRect().setY(0);
                getRect().setWidth(0);
                getRect().setHeight(0);
                getVizTab().getPane().getChildren().remove(getRect());

                // Prevent the event from also triggering the scene's onMouseReleased handler
                event.consume();

                // Lets the base press handler accept the next press.
                setRectEnabled(false);
                setPrimaryButtonPressed(false);
            }

            // Handle the mouse up event for the secondary button (right mouse button)
            if (isSecondaryButtonPressed())
            {
                // Nothing else happens on a secondary release. The menu was already shown on
                // press.
                setSecondaryButtonPressed(false);
            }

        }
    };
}
