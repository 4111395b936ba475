/*
 * Holds four optional style values as plain strings; the setters store them without parsing or
 * validation, null included.
 */
package de.selnora.android.et4pagesstick.settings;

import android.text.TextUtils;

// styles to be used for ticker
public class TickerStyleSettings
{
    private String textColor;
    private String backgroundColor;
    private String textSize;
    private String shadowColor;

    public void setTextColor(String val)
    {
        this.textColor = val;
    }
    public String getTextColor()
    {
        return this.textColor;
    }

    public void setBackgroundColor(String val)
    {
        this.backgroundColor = val;
    }
    public String getBackgroundColor()
    {
        return this.backgroundColor;
    }

    public void setTextSize(String val)
    {
        this.textSize = val;
    }
    public String getTextSize()
    {
        return this.textSize;
    }

    public void setShadowColor(String val)
    {
        this.shadowColor = val;
    }
    public String getShadowColor()
    {
        return this.shadowColor;
    }

    /**
     * True when any of the four values is neither null nor empty. For example, only textSize "14"
     * gives true, while all values null or "" gives false.
     */
    public boolean somethingDefined() {
        return !TextUtils.isEmpty(textColor) ||
            !TextUtils.isEmpty(backgroundColor) ||
            !TextUtils.isEmpty(textSize) ||
            !TextUtils.isEmpty(shadowColor);

    }
}
