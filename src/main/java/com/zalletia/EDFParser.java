/*
 * Turns a recording with a 256-byte fixed header, a 256-byte header per signal and interleaved
 * little-endian 16-bit samples into a BioSignal that holds one chosen signal as scaled floats. It
 * also writes a BioSignal back out as a one-signal file with the same layout. loadEdf reads the
 * stream into a buffer and parseEdf decodes it. fromSamples builds a header with buildHeader and
 * parses it back through parseEdf to get scaling fields, and loadFromJson, loadRaw and loadText
 * pass their samples through it. buildHeader, and therefore writeTo and saveToFile, change fields
 * of the BioSignal they are given.
 */
package com.zalletia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EDFParser {
    /**
     * Only gates logMessage; saveToFile and writeTo call the logger directly whatever this is set
     * to.
     */
    boolean debug = false;
    private String tag = getClass().getSimpleName();
    private MyLog log = new MyLog(tag);
    /**
     * Reads available() bytes in a single read call, so the whole file must be readable at once.
     * It returns null for a null stream, for fewer than 512 bytes, or when reading throws, and the
     * stream is closed on each of these paths.
     */
    private BioSignal loadSignal(InputStream in, int index) {
        BioSignal result = null;
        if (in != null) {
            try {
                long startMillis = System.currentTimeMillis();
                int size =in.available();
                byte[] rawBinaryData = new byte[size];
                in.read(rawBinaryData);
                in.close();
                ByteBuffer bb = ByteBuffer.wrap(rawBinaryData);
                bb.position(0);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // 512 bytes is the fixed header plus one signal header, the least a parse can use.
                if (size >= 256*2) {
                    result = parseEdf(bb, index);
                    logMessage("load file in: " + (System.currentTimeMillis() - startMillis) + "ms\r\n");
                } else {
                    logMessage("Error parsing data from file");
                }
            } catch (Exception ex) {
                logMessage("Error parsing data from file");
                ex.printStackTrace();
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Never returns null: any exception inside is logged, and the fields set so far are kept.
     * index is the 1-based number of the signal to extract, and the buffer must be at the header
     * start and set to little-endian.
     */
    private BioSignal parseEdf(ByteBuffer bb, int index) {
        BioSignal result = new BioSignal();
        try{
            // fixed 256-byte part of the header
            byte headerBytes[] = new byte[256];
            bb.get(headerBytes, 0, headerBytes.length);
            String plainHeader = new String(headerBytes, "UTF-8");

            // -1 stays when the first token of the recording field matches neither device name;
            // mode later selects the unit and offset handling.
            result.mode = -1;

            try {
                // Characters 88 to 166 are split into at most three tokens, and only the first
                // decides mode 0 or 2; a short header throws here, and the empty catch keeps mode
                // -1.
                String[] device = plainHeader.substring(88, 167).split("\\s+", 3);
                if (device[0].equals("Artea"))
                    result.mode = 0;
                if (device[0].equals("iArtea"))
                    result.mode = 2;
            } catch (Exception ex){
            }
            result.setSensorType(result.mode);
            // Characters 8 to 86 must split into exactly four tokens: device id, gender, a
            // dd-MM-yyyy start date, and the rest as the note. Otherwise these fields are left
            // untouched.
            String[] split = plainHeader.substring(8, 87).split("\\s+", 4);
            if(split.length == 4){
                result.deviceId = split[0];
                result.gender = split[1];
                // Set to now first, so an unparsable date leaves the current time.
                result.startDate = new Date();
                try {
                    result.startDate = new SimpleDateFormat("dd-MM-yyyy").parse(split[2]);
                } catch (ParseException e) {
                    logMessage("Error parsing date from edf file");
                }
                result.note = split[3];
            }
            // Characters 87 to 92 span the end of the patient field and the start of the recording
            // field.
            result.comment = plainHeader.substring(87, 93);
            try {
                // Record count is at 235 to 242, record duration in seconds (scale) at 243 to 250
                // and signal count at 252 to 255. A failure stops at that field, leaves the later
                // ones unset and is only logged.
                result.pageCount = Integer.parseInt(plainHeader.substring(235, 243).trim());
                result.scale = Double.parseDouble(plainHeader.substring(243, 251).trim());
                result.signalCount = Integer.parseInt(plainHeader.substring(252, 256).trim());

                // Date characters 168 to 175 and time characters 176 to 183 are joined with a dot,
                // e.g. "01.02.23" and "10.20.30" give "01.02.23.10.20.30", read as
                // dd.MM.yy.HH.mm.ss.
                String dstr = plainHeader.substring(168, 176) + "." + plainHeader.substring(176, 184);
                result.createdDate = new SimpleDateFormat("dd.MM.yy.HH.mm.ss").parse(dstr);
                result.age = result.computeAge();
            } catch (Exception ex) {
                logMessage("Error parsing data from file");
            }
            // Out-of-range signal numbers fall back to the first signal: with 2 signals, 5 becomes
            // 1, and 0 or below also becomes 1.
            if (index > result.signalCount) index = 1;
            if (index < 1) index = 1;
            // per-signal part of the header, 256 bytes per signal
            headerBytes = new byte[result.signalCount * 256];
            bb.get(headerBytes, 0, headerBytes.length);
            String secondHeader = new String(headerBytes, "UTF-8");
            logMessage("header:"+ secondHeader+"\r\n");

            // Labels take 16 bytes per signal at the block start; the end index drops the last of
            // the 16 characters.
            result.label = secondHeader.substring((index - 1)*16, (index - 1)*16+16-1);

            // Units sit at signalCount*96, and physical min and max at *104 and *112, each 8 wide;
            // e.g. with 2 signals and index 2, units occupy characters 200 to 207.
            String units = secondHeader.substring(result.signalCount*96 + (index - 1)*8, result.signalCount*96 + (index - 1)*8+8).trim();
            result.minValue = Float.parseFloat(secondHeader.substring(result.signalCount*104 + (index - 1)*8, result.signalCount*104 + (index - 1)*8+8 ).trim());
            result.maxValue = Float.parseFloat(secondHeader.substring(result.signalCount*112 + (index - 1)*8, result.signalCount*112 + (index - 1)*8+8 ).trim());
            result.windowWidth = 1000;
            // factor converts values to microvolts based on units: mV times 1000, V times 1000000,
            // and uV or anything else times 1.
            float factor = 1f;
            if(units.equals("mV")) factor = 1000f;
            if(units.equals("V")) factor = 1000000f;
            if(units.equals("uV")) factor = 1f;
            // Digital min and max sit at *120 and *128; the 80-byte field at *136 keeps 79
            // characters.
            result.lowerLimit = Integer.parseInt(secondHeader.substring(result.signalCount*120 + (index - 1)*8, result.signalCount*120 + (index - 1)*8+8).trim());
            result.upperLimit = Integer.parseInt(secondHeader.substring(result.signalCount*128 + (index - 1)*8, result.signalCount*128 + (index - 1)*8+8).trim());
            result.transducerType = secondHeader.substring(result.signalCount*136 + (index - 1)*80, result.signalCount*136 + (index - 1)*80+80-1);
            // Samples per record for this signal sit at *216; a blank value means 512, and a
            // non-numeric one throws and ends the parse.
            String sampleRateStr = secondHeader.substring(result.signalCount*216 + (index - 1)*8, result.signalCount*216 + (index - 1)*8+8).trim();
            if(sampleRateStr != null && !sampleRateStr.equals(""))
                result.sampleRate = Integer.parseInt(sampleRateStr);
            else
                result.sampleRate = 512;

            // pageLength is samples per second: 256 samples in 1-second records give 256, and in
            // 2-second records 128. durationSeconds is records times seconds per record, e.g. 60 x
            // 1 = 60.
            result.pageLength = (int) Math.ceil(result.sampleRate / result.scale);
            result.durationSeconds = (long) (result.pageCount * result.scale);
            // totalSamples is one record's length across all signals, e.g. 256 + 128 = 384 for two
            // signals; it is the stride between consecutive records of the same signal.
            int totalSamples = 0;
            for (int i = 0; i < result.signalCount; i++) {
                String sampleRateStr2 = secondHeader.substring(result.signalCount*216 + i*8, result.signalCount*216 + i*8+8).trim();
                int sampleRate2 = 512;
                if(sampleRateStr2 != null && !sampleRateStr2.equals(""))
                    sampleRate2 = Integer.parseInt(sampleRateStr2);
                totalSamples += sampleRate2;
            }
            // currentSamples is where this signal starts inside a record, the sum of the earlier
            // signals' counts: 256 for index 2 in the example above.
            int currentSamples = 0;
            for (int i = 0; i < index - 1; i++) {
                String sampleRateStr3 = secondHeader.substring(result.signalCount*216 + i*8, result.signalCount*216 + i*8+8).trim();
                currentSamples += sampleRateStr3.equals("") ? 512 : Integer.parseInt(sampleRateStr3);
            }

            // Computed as a long so a large header cannot wrap an int; a negative count throws,
            // which the outer catch turns into a partial result.
            long declaredSamples = (long) result.pageCount * result.sampleRate;
            if (declaredSamples < 0)
                throw new IllegalArgumentException("Invalid number of samples in header");
            // never more samples than the data part of the file can hold
            result.samples = new float[(int) Math.min(declaredSamples, bb.remaining() / 2)];
            result.sampleCount = 0;
            result.offset = 1;
            result.windowWidth = 1000;
            // Mode 0 keeps mV values in mV (factor 1), mode -1 keeps the conversion to microvolts,
            // and mode 2 keeps the factor chosen from the units.
            if(result.mode == 0 && units.equals("mV")) {
                result.windowWidth = 1000;
                factor = 1f;
            }
            if(result.mode == -1 && units.equals("mV")) {
                factor = 1000f;
                result.windowWidth = 1000;
            }
            // offset centres signals whose digital range starts at zero while the physical range
            // goes negative. Mode -1 example: digital 0..4096, physical -2..2 mV and factor 1000
            // give middle 2048, gain 4/4096 and offset -2000, so raw 0 maps to -2000 uV and raw
            // 4096 to 2000 uV. Mode 0 always shifts this way, and mode 2 never does.
            Double offset = 0d;
            double middle =  ((result.upperLimit-result.lowerLimit)/2d);
            float gain = ((result.maxValue-result.minValue)/(result.upperLimit-result.lowerLimit));
            if(result.mode == -1) {
                if(result.lowerLimit >= 0 && result.minValue < 0)
                    offset = -1*middle*gain*factor;
                else
                    offset = 0d;
            } else if (result.mode == 0) {
                offset = 1*factor* (-middle*gain);
            } else offset = 0d;

            // The raw-to-output multiplier; fromSamples reads it back after parsing a generated
            // header.
            result.factor = 1f*factor*gain;
            int i = 0;

            // Data starts after the fixed header and every signal header: 256 + 256 x signalCount
            // bytes.
            int startingFrame = result.signalCount*256+256; //complete header
            for (int packet = 1; packet <= result.pageCount; packet++) {
                if (bb.hasRemaining()) {
                    logMessage("position"+bb.position());
                    // Each record holds every signal's samples in turn, so this signal's block in
                    // record p starts at start + ((p-1)*totalSamples + currentSamples)*2. E.g.
                    // with 2 signals (start 768), stride 384 and currentSamples 256, record 2
                    // starts at byte 2048.
                    bb.position(startingFrame + (((packet - 1)*totalSamples+currentSamples)*2));
                    if (bb.hasRemaining()) {
                        // Reads this signal's samples for one record; a truncated record makes
                        // getShort throw, which ends the parse with the samples read so far.
                        for (int k = 0; k < result.sampleRate; k++) {
                            double sample = 1f*bb.getShort()*result.factor + offset;
                            result.samples[i + k] = (float) sample;
                            result.sampleCount += 1;
                        }
                        i += result.sampleRate;
                    }
                }
            }
            // Rescales the physical limits into output units; the offset is added only when the
            // physical minimum is not negative.
            if(result.minValue >= 0) {
                result.minValue = (float) (result.minValue *factor+offset);
                result.maxValue = (float) (result.maxValue*factor+offset);
            } else {
                result.minValue = result.minValue *factor;
                result.maxValue = result.maxValue*factor;
            }

        }catch (Exception ex){
            logMessage("Error parsing data from file"+ex.toString());
        }

        return result;
    }
    /**
     * Prefixes the thread name, thread id and class name, and drops the message unless debug is
     * set.
     */
    private void logMessage(String text) {
        if (debug) {
            String msg = Thread.currentThread().getName() + "#" + Thread.currentThread().getId() + ":" + this.getClass().getSimpleName() + ":" +text;
            log.log(msg);
        }
    }

    /**
     * Concatenates all lines without separators, using the platform default charset, and closes
     * the stream. An IOException leaves the text read so far, and a null stream gives an empty
     * string.
     */
    private String readText(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try {
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Left-justifies, then pads with spaces or truncates to exactly len characters: ("uV", 8)
     * gives "uV" plus six spaces, and ("123456789", 8) gives "12345678".
     */
    private String padField(String in, int len){
        return String.format("%-"+len+"."+len+"s", in);
    }

    /**
     * Builds a 512-character header: 256 for the fixed part and 256 for one signal. It mutates the
     * signal: spaces are removed from deviceId and gender, a mode above 300 becomes 2, and
     * sampleCount is cut to whole pages. startDate, createdDate, deviceId and gender must be
     * non-null, and pageLength non-zero.
     */
    public String buildHeader(BioSignal edfSignal) {

        String startDateStr = new SimpleDateFormat("dd-MM-yyyy").format(edfSignal.startDate);
        edfSignal.deviceId = edfSignal.deviceId.replace(" ", "");
        edfSignal.gender = edfSignal.gender.replace(" ", "");
        String localPatientEditTrim = padField(edfSignal.deviceId +" "+ edfSignal.gender +" "+ startDateStr, 80);
        // The device name written depends on mode: 1 to 99 get the default name, 100 to 199 and
        // 200 to 300 each get their own, and zero or below get a fixed "-1" string.
        if(edfSignal.mode > 300) edfSignal.mode = 2;
        String whichDevice = "iArtea "+edfSignal.mode + " Data logger                                                             ";
        if(edfSignal.mode >= 100){
            whichDevice = "Polar h10 "+edfSignal.mode  + " Data logger                                                          ";
        }
        if(edfSignal.mode >= 200){
            whichDevice = "GalaxyWatch "+edfSignal.mode  + " Data logger                                                          ";
        }
        if(edfSignal.mode <= 0){
            whichDevice = "      -1 Data logger                                                            ";
        }
        // Keeps the first 80 characters, the width of the recording field.
        whichDevice = whichDevice.substring(0, 0 + 80);
        // truncate the sample count to whole pages
        edfSignal.sampleCount = edfSignal.sampleCount/edfSignal.pageLength;
        edfSignal.sampleCount = ((int)(edfSignal.pageLength*new Double(edfSignal.sampleCount).doubleValue()));
        String numberOfPages = new Double(edfSignal.sampleCount/edfSignal.pageLength).intValue()+"";
        numberOfPages = padField(numberOfPages, 8);
        // Header date and time come from createdDate, not startDate.
        String endDateStr = new SimpleDateFormat("dd.MM.yy").format(edfSignal.createdDate);
        String endTimeStr = new SimpleDateFormat("HH.mm.ss").format(edfSignal.createdDate);
        // Together with the 49 spaces that follow, "512" fills the 8-character header-size field
        // and 44 reserved characters.
        String headerSize = "512";
        // "1" and the literal after it fill the 8-character record duration and the 4-character
        // signal count, so each record lasts one second and the file holds one signal. pageLength
        // is written as samples per record, matching what parseEdf derives back.
        String channels = "1";
        String LabelOfECG = padField("ECG_V4", 16);
        // The transducer field comes from deviceType; units are always written as uV.
        String transducerTypeOfECG = padField(edfSignal.deviceType, 80);
        String physicalDimensionOfECG = padField("uV", 8);
        String physicalMinimumDimensionOfECG = padField(new Double(edfSignal.minValue).intValue()+"", 8);
        String physicalMaximumDimensionOfECG = padField(new Double(edfSignal.maxValue).intValue()+"", 8);
        String digitalMinimumOfECG = padField(new Double(edfSignal.lowerLimit).intValue()+"", 8);
        String digitalMaximumOfECG = padField(new Double(edfSignal.upperLimit).intValue()+"", 8);
        // Stores windowWidth rounded down in the free-text field, e.g. 1000 gives "G:1000.0".
        String freeFormatOfECG = padField("HP:0.05Hz LP:48Hz N:50 G:"+Double.toString(Math.floor(edfSignal.windowWidth)), 80);
        String samplesOfRecordOfECG = padField(new Double(edfSignal.pageLength).intValue()+"", 8);
        String reservedOfECG = padField(new String(" "), 32);
        // The fixed part is 8+80+80+8+8+52+8+12 = 256 characters and the signal part
        // 16+80+5x8+80+8+32 = 256; bytes match characters only while every field is ASCII.
        String header = "" +
                "0       " + //8
                "" + localPatientEditTrim + //80
                "" + whichDevice + //80
                "" + endDateStr + //8
                "" + endTimeStr + //8
                "" + headerSize +
                "                                                 " +
                "" + numberOfPages + //8
                "" + channels +
                "       1   "+LabelOfECG +
                "" + transducerTypeOfECG + //80
                "" + physicalDimensionOfECG + //8
                "" + physicalMinimumDimensionOfECG + //8
                "" + physicalMaximumDimensionOfECG + //8
                "" + digitalMinimumOfECG + //8
                "" + digitalMaximumOfECG + //8
                "" + freeFormatOfECG + //80
                "" + samplesOfRecordOfECG + //8
                "" + reservedOfECG;
        return header;
    }

    /**
     * Returns null when the stream is null, shorter than 512 bytes or unreadable; otherwise it
     * returns a BioSignal, possibly only partly filled.
     */
    public BioSignal loadEdf(InputStream is, int index) {
        return loadSignal(is, index);
    }

    /**
     * Gets the raw-to-microvolt multiplier by writing a header for the given ranges and parsing it
     * back; the header holds no sample data, so only its scaling is used. With loadRaw's ranges
     * (digital 0..2048, physical -2276..2276), factor is 4552/2048, about 2.22, so raw 1024
     * becomes about 2276. The ranges reach the header as whole numbers.
     */
    public BioSignal fromSamples(float[] val, int samplerate, float digSignalMin, float digSignalMax, float physicalMin, float physicalMax) {
        BioSignal bSignal = new BioSignal();
        bSignal.mode = -1;
        bSignal.setSensorType(bSignal.mode);
        bSignal.pageLength = samplerate;
        bSignal.lowerLimit = digSignalMin;
        bSignal.upperLimit = digSignalMax;
        bSignal.minValue = physicalMin;
        bSignal.maxValue = physicalMax;
        // parse a generated header to obtain the scaling factor
        BioSignal result =  parseEdf(ByteBuffer.wrap(buildHeader(bSignal).getBytes()), 1);
        result.mode = 2;
        int count = val.length;
        result.samples = new float[count];
        // Only the factor is applied; the offset parseEdf computed for these ranges is not added.
        for( int i=0; i< count; i++)
            result.samples[i] = val[i]*(float)result.factor;
        // Recomputed as physical span per digital step from the parsed, rescaled limits.
        result.factor = Math.abs(result.maxValue - result.minValue) / Math.abs(result.upperLimit - result.lowerLimit);
        result.sampleCount = count;
        result.pageLength  = samplerate;
        result.scale          = 1;
        result.sampleRate     = samplerate;
        // Whole pages only: 1000 samples at 256 give 3 pages and a 3-second duration; samplerate
        // must be non-zero, both here and in buildHeader.
        result.pageCount      = count/result.pageLength;
        result.durationSeconds = (long) (result.pageCount * result.scale );
        return result;
    }

    /**
     * Reads the whole stream as one string without line breaks, maps it to RestParameters through
     * XMLUtils, and converts the sample array and its ranges with fromSamples.
     */
    public BioSignal loadFromJson(InputStream in) {
        BioSignal result = new BioSignal();
        String data = readText(in);
        RestParameters restParameters = new XMLUtils<>().readPlainObject(data, RestParameters.class);

        result = fromSamples(restParameters.v, restParameters.samplerate, restParameters.minsignalvalue, restParameters.maxsignalvalue , restParameters.minsignalmicrovolts, restParameters.maxsignalmicrovolts) ;
        return result;
    }

    /**
     * Skips a 128-byte prefix and reads the rest as little-endian 16-bit values, scaled as digital
     * 0..2048 to -2276..2276 microvolts. A stream of 128 bytes or fewer gives a new BioSignal with
     * nothing read.
     */
    public BioSignal loadRaw(InputStream in, int sampleRate) {
        BioSignal result = new BioSignal();
        if (in != null) {
            try {
                int bytesCount = in.available();
                byte[] rawBinaryData = new byte[bytesCount];
                if(bytesCount > 128) {
                    in.read(rawBinaryData);
                    in.close();
                    ByteBuffer bb = ByteBuffer.wrap(rawBinaryData);
                    bb.position(0);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int index = 0;
                    // skip the 128-byte prefix, then read 16-bit samples
                    bb.position(128);
                    result.samples = new float[(bytesCount-128)/2];
                    while (bb.hasRemaining()) {
                        result.samples[index] = bb.getShort();
                        index++;
                    }
                    result = fromSamples(result.samples, sampleRate, 0, 2048, -2276, 2276);
                } else {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads one number per line, then converts with digital and physical ranges both at ±32767, so
     * the factor is 1 and values stay as read. A line that is not a number stops reading, and the
     * BioSignal created at the start is returned unconverted.
     */
    public BioSignal loadText(InputStream in, int sampleRate) {
        BioSignal response = new BioSignal();
        int count = 0;
        List<Float> samples = new ArrayList<>();

        try{
            if (in != null) {
                in.available();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String inputLine = reader.readLine();
                    while (inputLine != null) {
                        samples.add(new Float(inputLine));
                        inputLine = reader.readLine();
                    }
                }
            }
            count = samples.size();
            response.samples = new float[count];

            for (int i = 0; i < count; i++) {
                response.samples[i] = samples.get(i);
            }
            response = fromSamples(response.samples, sampleRate,  -32767, 32767, -32767, 32767);
        } catch(IOException | NumberFormatException e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Deletes any existing file, then writes through writeTo; returns false if opening or writing
     * the file fails.
     */
    public boolean saveToFile(BioSignal edfSignal, File file) {

        boolean iresult = false;

        try {
            file.delete();
            iresult = true;
            log.log("File deleted "+file.getAbsolutePath());
        } catch (Exception e) {
            log.log("Error deleting file.");
            e.printStackTrace();
        }


        try (FileOutputStream out = new FileOutputStream(file)) {
            iresult = writeTo(edfSignal, out);
        } catch (Exception e) {
            iresult = false;
            log.log("Error saving data from file");
            e.printStackTrace();
        }
        return iresult;


    }

    /**
     * Overwrites the signal's limits (digital ±32767, physical ±3276) before building the header,
     * so the caller's object changes. Each sample is multiplied by 65534/6552, about 10 steps per
     * unit, clamped to ±32767 and cut toward zero, so 100 becomes 1000. It closes out when done,
     * and any exception gives false.
     */
    public boolean writeTo(BioSignal edfSignal, OutputStream out) {
        boolean iresult = false;
            try {
                edfSignal.minRaw = 32767;
                edfSignal.lowerLimit = -32767;
                edfSignal.upperLimit = 32767;
                edfSignal.maxValue = 3276;
                edfSignal.minValue = -3276;
                String header = buildHeader(edfSignal);
                out.write(header.getBytes(StandardCharsets.UTF_8));
                float gain = ((edfSignal.upperLimit-edfSignal.lowerLimit)/(edfSignal.maxValue-edfSignal.minValue));
                // Sized from sampleCount after buildHeader rounded it to whole pages; if samples
                // runs short, the loop stops and the rest of the buffer stays zero.
                ByteBuffer bb = ByteBuffer.allocate(edfSignal.sampleCount *2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < edfSignal.sampleCount; i++) {
                    if (i >=edfSignal.samples.length) break;
                    float fval =  (edfSignal.samples[i] * gain);
                    if (fval > edfSignal.upperLimit)
                        fval = edfSignal.upperLimit;
                    if (fval < edfSignal.lowerLimit)
                        fval = edfSignal.lowerLimit;
                    fval = (short)fval;
                    bb.putShort((short) fval);
                }
                out.write(bb.array());
                out.flush();
                out.close();
                iresult = true;
            } catch (Exception e) {
                log.log("Error saving data from file");
                e.printStackTrace();
            }

        return iresult;

    }
}
