package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.visualization.CombinationHeatmap;
import ACE.visualization.HeatmapTab;
import ACE.visualization.VisualizationTab;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashSet;

import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/*
 * 
 * Implements Mouse Events for selection on a HeatmapTab object.
 * 
 */

abstract class NodeSelectionHeatMap extends NodeSelection {		
	
	/**
	 * Only the release handler is added here; press and drag handling is left to the superclass.
	 */
	NodeSelectionHeatMap(VisualizationTab vizTab) {
		super(vizTab);
		
		/*
		 * 
		 * MOUSE CLICK & DRAG EVENTS
		 * 
		 */			
		vizTab.getPane().addEventHandler(MouseEvent.MOUSE_RELEASED, onMouseReleasedEventHandler);
	}
	
	private EventHandler<MouseEvent> onMouseReleasedEventHandler = event -> {
		
		if(isPrimaryButtonPressed()) {	//only useful after release
			
			// Holding Ctrl keeps the current selection so rows toggle against it; otherwise the
			// drag starts a new selection.
			if (!event.isControlDown()) {
				getSelectionModel().clear();	// in case we need to empty an existing selection
			}
			
			// remove also any visible selections from the list view 			
			if(getVizTab() instanceof CombinationHeatmap ) {
				@SuppressWarnings("unchecked")
				ListView<String> filterListView = (ListView<String>)((CombinationHeatmap)getVizTab()).getFilteringTitledPane().getContent();
					filterListView.getSelectionModel().clearSelection();
			}

			// get the title and its heigth to subtract from selection area 
			// (unless the XYChart renders the selection box over the graph)
			Node chartTitle = getVizTab().getPane().getChildren().get(0);
			// Assumes the pane's first child contains a node with the chart-title style class;
			// otherwise lookup returns null and the next line fails.
			chartTitle = chartTitle.lookup(".chart-title");
			double titleHeight = chartTitle.getLayoutBounds().getHeight();
			
			// store all different values (rectangles heights) here
			// a set that does not require autoboxing
			// to verify later against each node intersecting with the rectangle
			DoubleOpenHashSet selectedNodesYValues = new DoubleOpenHashSet();
			
			// new rectangle dimensions subtracting the left axis width
			// additionally, userData storage (for later reference of indexes)
			BoundingBox adjustedRectBounds = new BoundingBox(
					getRect().getBoundsInParent().getMinX() - 
										((HeatmapTab)getVizTab())
											.getDataSeries()
											.getChart()
											.getYAxis()
											.getPrefWidth() - 15,
					getRect().getBoundsInParent().getMinY() - (titleHeight + 15),
					getRect().getBoundsInParent().getWidth(), 
					getRect().getBoundsInParent().getHeight());				
			
			/*
			 * 
			 * LOOP 1
			 * FIND THE NODES INTERSECTING WITH THE SELECTION RECTANGLE
			 * 
			 */			
			((HeatmapTab)getVizTab()).getDataSeries().getData().forEach(dataItem -> {	// all data as iterable
				Node node = dataItem.getNode();
				if (node instanceof Rectangle) {					
					// Each cell stores its data item as user data so the selection model can find
					// its row later.
					node.setUserData(dataItem);			
					if(node.getBoundsInParent().intersects(adjustedRectBounds)) {
						// add its Y value
						selectedNodesYValues.add(((Rectangle)node).getY());
					}					
				}		
			});	//end forEach loop 1
			
			
			/*
			 * 
			 * LOOP 2
			 * NOW ALL ITEMS AT THIS Y VALUE WILL BE INVERTED (+ OR -)
			 * 
			 */
			((HeatmapTab)getVizTab()).getDataSeries().getData().forEach(dataItem -> {	// all data as iterable
				// Unlike loop 1, this casts every node to Rectangle without checking.
				if (selectedNodesYValues.contains(((Rectangle)dataItem.getNode()).getY())) {
					// Inversion means a Ctrl-drag over rows already selected deselects them.
					getSelectionModel().invertSelection(dataItem.getNode());
				}
			});	//end forEach

			//..AND SHOW A MESSAGE		
			if (getSelectionModel().getSelectedNodesNamesHeat().size() > 0) {

				// The change flag and log entry appear only when something is still selected after
				// the inversion.
				getSelectionModel().setSelectionChanged(true);
				
				//A header - step1
				String selection = "No. of selected items: " + 
							getSelectionModel().getSelectedNodesNamesHeat().size(); 				

				MyUtilities.logUserInteraction(
						MyUtilities.getCurrentDate() + "," + 
						MyUtilities.getCurrentTime() + "," + 
						MainACE.getSessionID() + "," + 
						"Analysis,Select,Via mouse drag" + 
						",\"" + selection + "\"" + "," + 
						getVizTab().getTab().getId() + "," +
						getVizTab().getVizType() + "," + 
						getVizTab().getChartHeightText() + "," + 
						getVizTab().getChartWidthText() + "," +  
						getVizTab().getSortType() + "," + 
						getVizTab().getScaleType());

			}
			
			//erase rect by resetting its dimensions and removing it from display 
			getRect().setX(0);
			getRect().setY(0);
			getRect().setWidth(0);
			getRect().setHeight(0);			

			// The rectangle is zeroed and removed so the next drag starts fresh.
			getVizTab().getPane().getChildren().remove(getRect());
			
			//prevailing action goes also for the below lines
			event.consume();
			setRectEnabled(false);
			setPrimaryButtonPressed(false);
		
		} //end primary button
		// A secondary release only resets the flag, so the context menu press is not treated as a
		// drag.
		if (isSecondaryButtonPressed()) {
			setSecondaryButtonPressed(false);
		}
		
	};
}
