package ACE.visualization;

/*
A  class to hold the definition of a single colour rule for a sliding scale.

The class is able to find the colour for a value by interpolating between the colours
at the lower and upper bounds of the rule.
 */
class ColourRule
{
    private float lowerValue;
    private int lowerColour;
    private float upperValue;
    private int upperColour;

    ColourRule(float lowerVal, int lowerCol, float upperVal, int upperCol)
    {
        lowerValue = lowerVal;
        lowerColour = lowerCol;
        upperValue = upperVal;
        upperColour = upperCol;
    }

    float getLowerValue()
    {
        return lowerValue;
    }

    float getUpperValue()
    {
        return upperValue;
    }

    void setUpperValue(float upperValue)
    {
        this.upperValue = upperValue;
    }

    void setUpperColour(int upperColour)
    {
        this.upperColour = upperColour;
    }

    /**
     * Returns a 0xRRGGBB colour, interpolated channel by channel between the two bound colours.
     */
    int getColour(float value)
    {
        // Return the lower bound colour if trying to access a value below the range
        // Used if searching for the closest colour rule
        if (value <= lowerValue)
        {
            return lowerColour;
        } else if (value >= upperValue)
        {
            return upperColour;
        } else
        {
            // When lower equals upper, the two branches above catch every value, so this division
            // never sees zero.
            float position = (value - lowerValue) / (upperValue - lowerValue);

            // extract red, green and blue component values and interpolate
            final int RED = 0xff0000;
            int lowerRed = (lowerColour & RED) >> 16;
            int upperRed = (upperColour & RED) >> 16;

            final int GREEN = 0xff00;
            int lowerGreen = (lowerColour & GREEN) >> 8;
            int upperGreen = (upperColour & GREEN) >> 8;

            final int BLUE = 0xff;
            int lowerBlue = lowerColour & BLUE;
            int UpperBlue = upperColour & BLUE;

            // The int cast truncates, so position 0.25 between red 0x00 and 0x64 gives 0x19.
            int red = (int) (position * (upperRed - lowerRed) + lowerRed);
            int green = (int) (position * (upperGreen - lowerGreen) + lowerGreen);
            int blue = (int) (position * (UpperBlue - lowerBlue) + lowerBlue);

            int colour = red;
            colour = (colour << 8) + green;
            colour = (colour << 8) + blue;

            return colour;
        }
    }
}
