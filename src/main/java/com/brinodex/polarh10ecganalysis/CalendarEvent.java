/*
 * Holds the summary of one recorded session for display in a calendar: identifiers, the session
 * start, the data file, an alias and five integer metrics. All values come only through the
 * constructor or setters, with no checks or derivation.
 */
package com.brinodex.polarh10ecganalysis;

public class CalendarEvent {
    private int alarm;
    private String alias;
    private int ectopics;
    private int effort;
    private String file;
    private int hrv;
    private String id;
    private int pNN50;
    private int recovery;
    private String start;
    private String title;

    /**
     * The parameter order differs from the field order: the four strings come first, then alarm,
     * hrv, pNN50, effort, recovery and ectopics.
     */
    public CalendarEvent(String id, String title, String start, String file, String alias, int alarm, int hrv, int pNN50, int effort, int recovery, int ectopics) {
        this.id = id;
        this.title = title;
        this.start = start;
        this.file = file;
        this.alias = alias;
        this.alarm = alarm;
        this.hrv = hrv;
        this.pNN50 = pNN50;
        this.effort = effort;
        this.recovery = recovery;
        this.ectopics = ectopics;
    }

    public int getAlarm() {
        return this.alarm;
    }

    public String getAlias() {
        return this.alias;
    }

    public int getEctopics() {
        return this.ectopics;
    }

    public int getEffort() {
        return this.effort;
    }

    public String getFile() {
        return this.file;
    }

    public int getHrv() {
        return this.hrv;
    }

    public String getId() {
        return this.id;
    }

    public int getPNN50() {
        return this.pNN50;
    }

    public int getRecovery() {
        return this.recovery;
    }

    public String getStart() {
        return this.start;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the same field as getPNN50; there are two spellings of the same getter, and setpNN50
     * is the only setter for it.
     */
    public int getpNN50() {
        return this.pNN50;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEctopics(int ectopics) {
        this.ectopics = ectopics;
    }

    public void setEffort(int effort) {
        this.effort = effort;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRecovery(int recovery) {
        this.recovery = recovery;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setpNN50(int pNN50) {
        this.pNN50 = pNN50;
    }
}
