/*
 * Carries samples in v with their rate and their digital and microvolt ranges, defaulting to 256
 * and ±32767; loadFromJson passes them to fromSamples.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
public class RestParameters {
    public String userid = "unknown";
    public int resultformat = 0;
    public int samplerate = 256;
    public float[] v;
    public float minsignalvalue = -32767;
    public float maxsignalvalue = 32767;
    public float maxsignalmicrovolts = 32767;
    public float minsignalmicrovolts = -32767;
}
