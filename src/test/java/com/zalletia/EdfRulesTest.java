/*
 * Checks EDFParser and ArteaMain against the EDF layout. Files the app saves are read back at the
 * standard fixed-width header offsets, while edf builds another recorder's file to test unit
 * scaling. Truncated, textual and unreadable inputs are then fed to the loaders. pad and field
 * write and read the fixed-width ASCII fields, and every file lives in a TemporaryFolder.
 */
package com.zalletia;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The EDF rules the recordings rest on: EDFParser writes the header fields where EDF puts them,
 * keeps whole records, scales digital values to microvolts, and a file without one whole record
 * does not load.
 */
@RunWith(RobolectricTestRunner.class)
public class EdfRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A one-signal EDF file as another recorder writes it: 1 s records, dates 05.06.21 07.08.09. */
    public static byte[] edf(String dim, String pmin, String pmax, int dmin, int dmax, int perRecord, int records, short... data) {
        // The widths add up to 256 for the fixed header and 256 for the one signal, hence 512
        // header bytes. pad never truncates, so each value must fit its width or later offsets
        // shift. The declared record count is not checked against the data, which lets tests build
        // cut files.
        String h = pad("0", 8) + pad("X F 02-03-1980 Y", 80) + pad("Startdate X", 80) + "05.06.2107.08.09" + pad("512", 8)
                + pad("", 44) + pad("" + records, 8) + pad("1", 8) + pad("1", 4) + pad("ECG", 16) + pad("AgAgCl", 80) + pad(dim, 8)
                + pad(pmin, 8) + pad(pmax, 8) + pad("" + dmin, 8) + pad("" + dmax, 8) + pad("", 80) + pad("" + perRecord, 8) + pad("", 32);
        ByteBuffer file = ByteBuffer.allocate(512 + 2 * data.length).order(ByteOrder.LITTLE_ENDIAN).put(h.getBytes(US_ASCII));
        for (short d : data) file.putShort(d);
        return file.array();
    }

    static String pad(String text, int length) {
        return String.format("%-" + length + "s", text);
    }

    static String field(String header, int from, int length) {
        return header.substring(from, from + length).trim();
    }

    File save(BioSignal signal, String name) throws Exception {
        File file = folder.newFile(name);
        assertTrue(new EDFParser().saveToFile(signal, file));
        return file;
    }

    @Test
    public void savedHeaderHasTheEdfFieldsAndWholeRecords() throws Exception {
        BioSignal signal = new BioSignal();
        signal.pageLength = 130;
        signal.deviceId = "Polar H10 X";
        signal.createdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 23:59:58");
        signal.append(new float[300], 300);
        File file = save(signal, "rec.edf");

        // 300 samples at 130 per record make 2 whole records; the last 40 are dropped, so the file
        // is 512 + 2 × 130 × 2 = 1032 bytes.
        assertEquals(512 + 2 * 130 * 2, file.length());
        String h = new String(Files.readAllBytes(file.toPath()), 0, 512, US_ASCII);
        assertEquals("0", field(h, 0, 8));
        // The device id loses its spaces, as EDF+ splits the patient field into subfields on
        // spaces.
        assertTrue(h.startsWith("PolarH10X M 01-01-1995 ", 8));
        // EDF offsets: start date 168, start time 176, header bytes 184, records 236, record
        // seconds 244, signal count 252; the leap-day date must survive.
        assertEquals("29.02.24 23.59.58 512 2 1 1", String.join(" ", field(h, 168, 8), field(h, 176, 8), field(h, 184, 8),
                field(h, 236, 8), field(h, 244, 8), field(h, 252, 4)));
        // With one signal its fields sit at 256, 352, 360, 368, 376, 384 and 472: label, unit,
        // physical range, digital range and samples per record.
        assertEquals("ECG_V4 uV -3276 3276 -32767 32767 130", String.join(" ", field(h, 256, 16), field(h, 352, 8), field(h, 360, 8),
                field(h, 368, 8), field(h, 376, 8), field(h, 384, 8), field(h, 472, 8)));
        BioSignal read = new EDFParser().loadEdf(new FileInputStream(file), 1);
        assertEquals(signal.createdDate, read.createdDate);
        assertEquals("PolarH10X", read.deviceId);
        assertEquals(130, read.pageLength);
        assertEquals(260, read.sampleCount);
        // A file that cannot be opened is not reported as saved.
        assertFalse(new EDFParser().saveToFile(signal, new File(folder.getRoot(), "missing/rec.edf")));
    }

    @Test
    public void digitalValuesScaleToMicrovolts() throws Exception {
        BioSignal signal = new BioSignal();
        signal.pageLength = 8;
        float[] uv = {-1234.56f, -0.05f, 0.05f, 999.99f, 3276f, 5000f, -3276f, -5000f};
        signal.append(uv, uv.length);
        BioSignal read = new EDFParser().loadEdf(new FileInputStream(save(signal, "rec.edf")), 1);
        // The app's files span -3276..3276 uV over -32767..32767: one step is 0.1 uV, beyond the span is clipped.
        for (int i = 0; i < uv.length; i++) {
            // The expected value is clipped by max and min, e.g. 5000 becomes 3276 and -5000
            // becomes -3276.
            assertEquals(Math.max(-3276f, Math.min(3276f, uv[i])), read.samples[i], 6552 / 65534.0);
        }
        // Another recorder's millivolts over an unsigned digital range.
        File other = folder.newFile("other.edf");
        // Physical = -3.3 + d × 6.6 / 4095 mV, so 0, 2048 and 4095 give -3.3, 0.000806 and 3.3 mV,
        // read as -3300, 0.806 and 3300 uV.
        Files.write(other.toPath(), edf("mV", "-3.3", "3.3", 0, 4095, 3, 1, (short) 0, (short) 2048, (short) 4095));
        read = new EDFParser().loadEdf(new FileInputStream(other), 1);
        assertEquals(-3300, read.samples[0], 0.01);
        assertEquals(0.806, read.samples[1], 0.01);
        assertEquals(3300, read.samples[2], 0.01);
    }

    @Test
    public void onlyWholeRecordsLoad() throws Exception {
        File cut = folder.newFile("cut.edf");
        Files.write(cut.toPath(), edf("uV", "-3276", "3276", -32767, 32767, 130, 1, new short[50]));
        // One 130-sample record is declared but only 50 samples follow, so nothing loads.
        assertTrue(new ArteaMain().loadFile(cut.getPath(), -1, -1) <= 0);

        File tail = folder.newFile("tail.edf");
        Files.write(tail.toPath(), edf("uV", "-3276", "3276", -32767, 32767, 130, 3, new short[325]));
        ArteaMain loader = new ArteaMain();
        // 325 samples against 3 declared records hold 2 whole ones (260); the 65 left over are
        // dropped rather than failing the load.
        assertTrue(loader.loadFile(tail.getPath(), -1, -1) > 0);
        assertEquals(260, loader.signal.sampleCount);

        // A text file with a blank line loads no samples, and its stream is closed.
        boolean[] closed = {false};
        // close is overridden only to record that loadText closed the stream; the blank line
        // leaves no samples at all, not the two numbers.
        InputStream text = new ByteArrayInputStream("5\n\n7\n".getBytes(US_ASCII)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals(0, new EDFParser().loadText(text, 130).sampleCount);
        assertTrue(closed[0]);
        // The loader closes a file it does not read as well.
        File other = folder.newFile("notes.dat");
        // /proc/self/fd (Linux only) lists open descriptors; 20 loads each leaking one would add
        // 20, so staying under 10 shows the file is closed.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) assertTrue(loader.loadFile(other.getPath(), -1, -1) <= 0);
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
