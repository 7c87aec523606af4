/*
 * Holds one timed annotation. Jackson can fill it through the empty constructor and public fields,
 * or the four-argument constructor can build it from a Date and an integer level, deriving the
 * onset strings and the level label. set() later overwrites the identity, timing and text fields.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Any property in the input that has no matching field is skipped instead of failing the whole
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Annotation {

    public long id = 0;
    public String onset = "";
    public String onsetfriendly = "";
    public float duration = 1;
    public String description = "";
    public String image = "";
    public String note = "";
    public String icon = "";
    public long onsetmilisecond = 0;
    public int wellbeinglevel = 0;
    public String well_beinglevel = "";
    public Date onsetDate;

    public Annotation() {
        // Constructor vazio para deserialização pelo Jackson
    }

    /**
     * onsetDate must not be null, because format_ISO8601 passes it straight to
     * SimpleDateFormat.format. The friendly form only swaps the T separator for a space, giving
     * yyyy-MM-dd HH:mm:ss.SSS.
     */
    public Annotation(Date onsetDate, String description, String note, int wellbeinglevel) {
        this.onsetDate = onsetDate;
        this.description = description;
        this.note = note;
        this.duration = 1f;
        this.onset = format_ISO8601(onsetDate);
        if (onsetfriendly != null)
            this.onsetfriendly = onset.replace("T", " ");
        this.wellbeinglevel = wellbeinglevel;
        this.well_beinglevel = "";
        // Only levels 0, 1 and 2 get a label. Any other value keeps the empty string assigned just
        // above.
        switch (wellbeinglevel) {
            case 0:
                this.well_beinglevel = "normal";
                break;
            case 1:
                this.well_beinglevel = "smile";
                break;
            case 2:
                this.well_beinglevel = "happy";
                break;
        }
    }

    /**
     * The date and time are formatted separately in the default time zone and joined with a
     * literal T. No zone offset is written.
     */
    public String format_ISO8601(Date date) {
        // Formata a data para ISO8601 simples (aaaa-MM-dd)
        SimpleDateFormat sdf_iso = new SimpleDateFormat("yyyy-MM-dd");
        String s_Date = sdf_iso.format(date);

        // Formata a data para HH:mm:ss.SSS
        SimpleDateFormat sdf_local = new SimpleDateFormat("HH:mm:ss.SSS");
        String s_Time = sdf_local.format(date);
        return (s_Date + "T" + s_Time);
    }

    public String getDescription() {
        return description;
    }

    public String getWell_beinglevel() {
        return well_beinglevel;
    }

    /**
     * onset must not be null here. wellbeinglevel, its label, onsetDate and onsetmilisecond are
     * left unchanged.
     */
    public void set(long id, String onset, float duration, String description, String image, String note) {
        this.id = id;
        this.onset = onset;
        this.note = note;
        if (onsetfriendly != null)
            this.onsetfriendly = onset.replace("T", " ");
        this.duration = duration;
        this.description = description;
        this.image = image;
    }

    public void setDescription(String newannotation) {
        description = newannotation;
    }

    public void setWell_beinglevel(String s) {
        well_beinglevel = s;
    }

    public void update_id(long id) {
        this.id = id;
    }
}
