/*
 * Mutable holder for one frame: parallel float values and int timestamps arrays of maxSamples
 * slots (12200 unless resized), a raw byte buffer of the constructor's length, position counters,
 * and a label and optional note.
 */
package com.brinodex.polarh10ecganalysis;

class FrameData implements Cloneable {
    byte frameType;
    int channelCount = 2;
    int maxSamples = 12200;
    int sampleSize = 4;
    int sampleIndex = 0;
    int bufferLength;
    boolean complete = false;
    int sampleCount = 0;
    int[] timestamps;
    float[] values;
    int lastIndex = 0;
    int startOffset = 0;

    int markIndex = 0;
    String note;

    String label;

    byte[] rawBytes;

    public FrameData(int bufferLength)
    {
        this.bufferLength = bufferLength;
        values = new float[maxSamples];
        timestamps = new int[maxSamples];
        rawBytes = new byte[bufferLength];
        label = "";
        note = null;
    }

    public void resizeBuffers(int maxSamples)
    {
        values = new float[maxSamples];
        timestamps = new int[maxSamples];
    }

    /**
     * Shallow copy: the arrays are shared with the original.
     */
    @Override
    protected Object clone() throws
            CloneNotSupportedException {
        return super.clone();
    }
}
