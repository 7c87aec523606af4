/*
 * Holds line-end, hyphen and boundary strings, a public maxSize of 500 and a state that starts at
 * STOP; nothing here uses them.
 */
package com.zalletia;

public class MultipartClient {


    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    private String boundary = "*****";

    public int maxSize = 500;
    public MultipartClient() {
        state = MachineState.STOP;
    }

    public enum MachineState {
        PROCESS_END,
        PROCESS_START,
        STOP;
    }
    public MachineState state;
}
