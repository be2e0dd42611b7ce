package ACE.ui_components;

import java.util.WeakHashMap;

import javafx.css.Styleable;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/*
A tooltip whose display can be switched off globally and whose text can be set dynamically per node.

A simple boolean will "switch off" the tooltip and prevent the tooltip from showing.
 */
public class CustomTooltip extends Tooltip
{
    /**
     * Shared by every instance, so switching it off hides all custom tooltips at once.
     */
    private static boolean SHOW_TOOLTIP = true;
    /**
     * Weak keys drop an entry once its node is collected.
     */
    private static WeakHashMap<Node, String> dynamicTooltip = new WeakHashMap<>();

    public CustomTooltip()
    {
        super();
    }

    public CustomTooltip(String txt)
    {
        super(txt);
    }

    @Override
    protected void show()
    {
        Node owner = null;
        Styleable parent = getStyleableParent();

        if (parent instanceof Node)
        {
            owner = (Node) parent;
        }

        // The dynamic text is set even when display is off, so it is current once shown again.
        if (owner != null && dynamicTooltip.containsKey(owner))
        {
            setText(dynamicTooltip.get(owner));
        }

        if (isShowTooltip())
        {
            super.show();
        }
    }

    public static boolean isShowTooltip()
    {
        return SHOW_TOOLTIP;
    }

    public static void setShowTooltip(boolean showTooltip)
    {
        SHOW_TOOLTIP = showTooltip;
    }

    /**
     * Only CustomTooltip.show reads this text, so it takes effect only when t is a CustomTooltip.
     */
    public static void install(Node node, Tooltip t, String dynamicTooltipText)
    {
        install(node, t);
        dynamicTooltip.put(node, dynamicTooltipText);
    }

    /**
     * The tooltip stays installed and keeps the last text it was given.
     */
    public static void uninstall(Node node)
    {
        dynamicTooltip.remove(node);
    }

}
