/*
 * Maps label strings to icon kind codes. kindOf yields the filled kinds; kindOfAuto yields mostly
 * outline kinds, with one label mapped to BOLT. Both return DOT for null or unmatched labels.
 */
package com.lantaza.s1;

final class ClusterIconSet
{
    /**
     * Codes 0–6 are filled shapes and 7–12 are outline drawings. ClusterGlyph tests kind >=
     * RADIATOR, so outline kinds must stay numbered after the filled ones.
     */
    static final int DROP = 0;
    static final int BOLT = 1;
    static final int FLAME = 2;
    static final int HEART = 3;
    static final int STAR = 4;
    static final int BATTERY = 5;
    static final int DOT = 6;
    static final int RADIATOR = 7;
    static final int BATTERY_POST = 8;
    static final int THROTTLE = 9;
    static final int FUEL_TANK = 10;
    static final int BRAKE_DISC = 11;
    static final int BATTERY_PACK = 12;

    private ClusterIconSet()
    {
    }

    /**
     * Matching is exact string equality, including the space inside "G 值". The null check is
     * needed because a Java switch on a null String throws NullPointerException.
     */
    static int kindOf(String label)
    {
        if (label == null)
        {
            return DOT;
        }
        switch (label)
        {
            case "水温":
            case "电池":
                return DROP;
            case "电压":
            case "包压":
                return BOLT;
            case "负荷":
            case "功率":
                return FLAME;
            case "油量":
                return HEART;
            case "G 值":
                return STAR;
            case "电量":
                return BATTERY;
        }
        return DOT;
    }

    static int kindOfAuto(String label)
    {
        if (label == null)
        {
            return DOT;
        }
        switch (label)
        {
            case "水温":
                return RADIATOR;
            case "电压":
                return BATTERY_POST;
            case "电池":
            case "包压":
            case "电量":
                return BATTERY_PACK;
            case "负荷":
                return THROTTLE;
            // The only auto mapping to a filled kind; drawIcon therefore draws it as a filled path
            // rather than an outline.
            case "功率":
                return BOLT;
            case "油量":
                return FUEL_TANK;
            case "G 值":
                return BRAKE_DISC;
        }
        return DOT;
    }
}
