package ACE.interaction;

import ACE.visualization.VisualizationTab;

import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

/**
 * The <code>NodeSelection</code> class is a base class for Node selection that will be used in our plots
 */
public abstract class NodeSelection
{
    private VisualizationTab vizTab;
    private final DragContext dragContext = new DragContext();

    /**
     * This one rectangle is reused for every drag. Subclasses resize, reset and remove it through
     * getRect.
     */
    private Rectangle rect = new Rectangle(0, 0, 0, 0);
    /**
     * True from a primary press until the subclass release handler clears it. While it is true,
     * the press handler ignores all presses.
     */
    private boolean rectEnabled = false;

    private NodeSelectionModel selectionModel = new NodeSelectionModel();

    /**
     * Set on a primary press. The subclass release handler reads it and then clears it.
     */
    private boolean primaryButtonPressed = false;
    private boolean secondaryButtonPressed = false;

    private ContextMenu contextMenu = new ContextMenu();

    public VisualizationTab getVizTab() {
        return vizTab;
    }

    Rectangle getRect() {
        return rect;
    }

    void setRectEnabled(boolean rectEnabled) {
        this.rectEnabled = rectEnabled;
    }

    public NodeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(NodeSelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    boolean isPrimaryButtonPressed() {
        return primaryButtonPressed;
    }

    void setPrimaryButtonPressed(boolean primaryButtonPressed) {
        this.primaryButtonPressed = primaryButtonPressed;
    }

    boolean isSecondaryButtonPressed() {
        return secondaryButtonPressed;
    }

    void setSecondaryButtonPressed(boolean secondaryButtonPressed) {
        this.secondaryButtonPressed = secondaryButtonPressed;
    }

    ContextMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * The constructor that sets the mouse press and drag events for the current plot
     * @param vizTab    The visualization tab whose pane receives the mouse events
     */
    protected NodeSelection(VisualizationTab vizTab) {
        this.vizTab = vizTab;

        // Styling is applied once, because the same rectangle is shown again on every drag.
        createRectangle();

        // When the mouse events are pressed and dragged in the data part of the plot, they should
        // cause the plot to start drawing a rectangle (to highlight the selected nodes)
        vizTab.getPane().addEventHandler(MouseEvent.MOUSE_PRESSED, onMousePressedEventHandler);
        // Field initializers run before this constructor body, so both handler fields are non-null
        // when they are registered.
        vizTab.getPane().addEventHandler(MouseEvent.MOUSE_DRAGGED, onMouseDraggedEventHandler);
    }

    private void createRectangle() {
        rect.setStroke(Color.GRAY);
        rect.setStrokeWidth(1);
        rect.setStrokeLineCap(StrokeLineCap.ROUND);
        // Keeps the hue and brightness, multiplies the saturation by 1.2 and halves the opacity,
        // so bars stay visible under the rectangle.
        rect.setFill(Color.LIGHTGRAY.deriveColor(0, 1.2, 1, 0.5));
    }

    /**
     * This is an event handler to be triggered when the mouse is pressed
     */
    private EventHandler<MouseEvent> onMousePressedEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // Ignores presses during an active drag, so the rectangle is never added to the pane
            // twice.
            if(rectEnabled)
                return;

            // Handle the mouse down event for the primary button
            if (event.isPrimaryButtonDown())
            {
                // Cleared at the start of each drag. The release handler sets it again only if the
                // new drag leaves a selection.
                getSelectionModel().setSelectionChanged(false);

                // Get the mouse position relative to the top-left corner of the plot area
                dragContext.mouseAnchorX = event.getX();
                dragContext.mouseAnchorY = event.getY();
                // Set the X and Y location of the rectangle to start at that mouse position
                rect.setX(dragContext.mouseAnchorX);
                rect.setY(dragContext.mouseAnchorY);
                // Reset the width and height of the rectangle to zero, because the user will almost
                // always drag it to be larger
                rect.setWidth(0);
                rect.setHeight(0);
                // Add the rectangle to the plot area
                vizTab.getPane().getChildren().add(rect);

                // Prevent the event from also triggering the scene's onMousePressed handler
                event.consume();

                // Set only after the rectangle has been added. Until release resets it, later
                // presses return early.
                rectEnabled = true;
                primaryButtonPressed = true;
                if (contextMenu.isShowing())
                    contextMenu.hide();
            }
            // Handle the mouse down event for the secondary button (right mouse button)
            boolean shouldDisplay = false;
            // Runs independently of the primary block, so when both buttons are down one event can
            // start a drag and open the menu.
            if (event.isSecondaryButtonDown())
            {
                // If some nodes are selected, show all context menu items
                if (selectionModel.size() > 0)
                {
                    shouldDisplay = true;

                    for (MenuItem item : contextMenu.getItems())
                        item.setVisible(true);

                    secondaryButtonPressed = true;

                    if (contextMenu.isShowing())
                        contextMenu.hide();
                }
                // Otherwise keep the context menu features to a minimum, and save from there
                else
                {
                    // With nothing selected, only items whose text contains "Save Graph Data" stay
                    // visible. The menu shows only if at least one such item exists.
                    for(MenuItem item : contextMenu.getItems())
                    {
                        if (item.getText() != null && item.getText().contains("Save Graph Data"))
                            item.setVisible(true);
                        else
                            item.setVisible(false);

                        shouldDisplay = shouldDisplay || item.isVisible();
                    }
                }

                // Only show the context menu if the menu has visible items
                if(shouldDisplay)
                    contextMenu.show(vizTab.getPane(), event.getScreenX(), event.getScreenY());
            }
        }
    };

    /**
     * This is an event handler to be triggered when the mouse is dragged
     */
    private EventHandler<MouseEvent> onMouseDraggedEventHandler = event -> {
        if (event.isPrimaryButtonDown()) {
            // Offsets are measured from the press position and can be negative when dragging left
            // or up.
            double offsetX = event.getX() - dragContext.mouseAnchorX;
            double offsetY = event.getY() - dragContext.mouseAnchorY;

            // Dragging left moves the rectangle's origin to the mouse, so the width stays
            // positive. For example, an anchor x of 100 and a mouse x of 60 give x=60 and
            // width=40.
            if (offsetX > 0)
                rect.setWidth(offsetX);
            else {
                rect.setX(event.getX());
                rect.setWidth(dragContext.mouseAnchorX - rect.getX());
            }

            if (offsetY > 0) {
                rect.setHeight(offsetY);
            } else {
                rect.setY(event.getY());
                rect.setHeight(dragContext.mouseAnchorY - rect.getY());
            }

            event.consume();
        }
    };

    /**
     * The context class handles dragging
     */
    private final class DragContext {
        /**
         * The press position in pane coordinates, which stays fixed for the whole drag.
         */
        double mouseAnchorX;
        double mouseAnchorY;
    }
}
