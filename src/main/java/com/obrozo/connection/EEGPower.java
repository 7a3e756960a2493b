/*
 * Plain holder that TgStreamReader.bandPowers fills from one 0x83 row and hands to the handler as
 * obj.
 */
package com.obrozo.connection;

/** The eight band powers of one 0x83 row, in the order the headset sends them. */
public class EEGPower {
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
}
