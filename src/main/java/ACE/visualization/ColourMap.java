package ACE.visualization;

import java.util.ArrayList;

/*
This class calculates a colour map that can be used by the sliding scale visualization to colour the various intervals
of the sliding scale.

The colour map is determined by the supplied lower and upper bounds of the sliding scale interval and the
name of the colour scheme.

The number of colours is fixed at 9.
 */

class ColourMap
{
    /**
     * When min <= max the rules ascend. Each rule's upper bound equals the next rule's lower
     * bound, and the last rule covers only max.
     */
    private ArrayList<ColourRule> colourRules = new ArrayList<>();

    ColourMap(String colour, float min, float max)
    {
        createColourMap(colour, min, max);
    }

    // To create a 9-colour sequential single hue colour scheme the range is split into 8 intervals.
    // This creates 9 colour rules and the colours will be a gradient between the lower and upper
    // colours of adjacent rules.
    private void createColourMap(String colour, float min, float max)
    {
        float range = max - min;
        // For example, min 0 and max 80 give an interval of 10 and rules starting at 0, 10, ...,
        // 80.
        float interval = range / 8;

        // check for 0 range and create a simplified colour map with a single rule
        // using the most saturated colour of the colour scheme.
        if (range == 0)
        {
            // Produces one rule whose lower and upper bounds are both min. findColour then gives
            // every value that colour through its nearest-lower-bound fallback.
            switch (colour)
            {
                case "BLUE":
                    addColourRule(min, 0x08, 0x30, 0x6b);
                    break;

                case "ORANGE":
                    addColourRule(min, 0x7f, 0x27, 0x04);
                    break;

                default:
                    addColourRule(min, 0x00, 0x44, 0x1b);
                    break;
            }
        } else
        {
            switch (colour)
            {
                // Blues
                case "BLUE":
                    addColourRule(min, 0xf7, 0xfb, 0xff);
                    addColourRule(min + (1 * interval), 0xde, 0xeb, 0xf7);
                    addColourRule(min + (2 * interval), 0xc6, 0xdb, 0xef);
                    addColourRule(min + (3 * interval), 0x9e, 0xca, 0xe1);
                    addColourRule(min + (4 * interval), 0x6b, 0xae, 0xd6);
                    addColourRule(min + (5 * interval), 0x42, 0x92, 0xc6);
                    addColourRule(min + (6 * interval), 0x21, 0x71, 0xb5);
                    addColourRule(min + (7 * interval), 0x08, 0x51, 0x9c);
                    addColourRule(min + (8 * interval), 0x08, 0x30, 0x6b);
                    break;

                // Oranges
                case "ORANGE":
                    addColourRule(min, 0xff, 0xf5, 0xeb);
                    addColourRule(min + (1 * interval), 0xfe, 0xe6, 0xce);
                    addColourRule(min + (2 * interval), 0xfd, 0xd0, 0xa2);
                    addColourRule(min + (3 * interval), 0xfd, 0xae, 0x6b);
                    addColourRule(min + (4 * interval), 0xfd, 0x8d, 0x3c);
                    addColourRule(min + (5 * interval), 0xf1, 0x69, 0x13);
                    addColourRule(min + (6 * interval), 0xd9, 0x48, 0x01);
                    addColourRule(min + (7 * interval), 0xa6, 0x36, 0x03);
                    addColourRule(min + (8 * interval), 0x7f, 0x27, 0x04);
                    break;

                // Greens
                default:
                    addColourRule(min, 0xf7, 0xfc, 0xf5);
                    addColourRule(min + (1 * interval), 0xe5, 0xf5, 0xe0);
                    addColourRule(min + (2 * interval), 0xc7, 0xe9, 0xc0);
                    addColourRule(min + (3 * interval), 0xa1, 0xd9, 0x9b);
                    addColourRule(min + (4 * interval), 0x74, 0xc4, 0x76);
                    addColourRule(min + (5 * interval), 0x41, 0xab, 0x5d);
                    addColourRule(min + (6 * interval), 0x23, 0x8b, 0x45);
                    addColourRule(min + (7 * interval), 0x00, 0x6d, 0x2c);
                    addColourRule(min + (8 * interval), 0x00, 0x44, 0x1b);
                    break;
            }
        }
    }

    private void addColourRule(float value, int r, int g, int b)
    {
        // Packs the components as 0xRRGGBB, so r 0x12, g 0x34 and b 0x56 give 0x123456. Each
        // component must lie within 0 to 255 or it spills into its neighbour.
        int colour = r;
        colour = (colour << 8) + g;
        colour = (colour << 8) + b;

        // The new rule's upper bound stays equal to its lower bound until the next rule is added.
        if (colourRules.size() == 0)
        {
            colourRules.add(new ColourRule(value, colour, value, colour));
        } else
        {
            // Update the previous rule's upper bound to be the same as the current value of the new rule.
            ColourRule previousColourRule = colourRules.get(colourRules.size() - 1);
            previousColourRule.setUpperValue(value);
            previousColourRule.setUpperColour(colour);

            // The new rule starts where the previous rule ends; its upper bound is set by the next rule added.
            colourRules.add(new ColourRule(value, colour, value, colour));
        }
    }

    /**
     * A value on a boundary matches the earlier rule first. That rule's upper colour equals the
     * next rule's lower colour, so the gradient has no step.
     */
    int findColour(float value)
    {
        int colour = 0;
        float minDistance = Float.MAX_VALUE;

        for (ColourRule rule : colourRules)
        {
            if (value >= rule.getLowerValue() && value <= rule.getUpperValue())
            {
                return rule.getColour(value);
            } else
            {
                // Take the colour rule that is closest to the value as the displayed colour in case there is no
                // colour rule bracketing the value.
                if (Math.abs(value - rule.getLowerValue()) < minDistance)
                {
                    // A value below min gets the first colour, and a value above max gets the last
                    // rule's colour, because those rules have the nearest lower bounds.
                    colour = rule.getColour(rule.getLowerValue());
                    minDistance = Math.abs(value - rule.getLowerValue());
                }
            }
        }

        return colour;
    }
}
