/*
 * Keeps a sample buffer together with display scaling, sensor mode and heart-rate zone settings,
 * and mirrors completed 1024-sample chunks into a cache file of little-endian floats. append grows
 * the buffer and updates durationSeconds. flushChunk then writes any new whole chunks through
 * saveChunk, with savedChunks counting those already on disk. reloadCache reads the file back
 * through loadCache. computeAge derives age from startDate and createdDate, then recomputes the
 * zones through setHeartRateZones. Loading and saving do nothing until setCacheFile supplies a
 * file. clearCache deletes that file and resets savedChunks.
 */
package com.zalletia;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BioSignal implements Cloneable, Serializable {

    // Signal data
    public float[] samples;
	float[] backupSamples;
    public int pageLength;
    public long durationSeconds;
    public int channels;
    public int sampleRate;
    public int sampleCount;		// Total number of samples
	public int frameSize;

	public float minValue;
	public double displayFactor;
	public double factor;
	public int   zoomParam;
	public float offset;

	public Date  startDate;
	public Date  endDate;

	public float maxRaw;
	public float minRaw;
	public int windowLength;
	public float windowWidth;
	public float  sweepSpeed;
	public String transducerType;
	public String label;
    public String deviceType;
	public String deviceId;
	public String comment;
    public String note;
	public String gender;
	public int age;
    public int thresholdHigh;
    public int thresholdUpper;
    public int thresholdMid;
    public int thresholdLow;
    public int thresholdMax;
	public int maxHeartRateBase;
    public int femaleMaxHeartRateBase;
	public int maxHeartRate;
	public int pageCount;
	public int signalCount;
	public Date	createdDate;
	public int mode;
	public float upperLimit;
	public float lowerLimit;
	public float maxValue;
	public float scaleFactor;
	public double scale;

	/**
	 * Many of these defaults, including pageLength, minRaw, the limits, maxValue, minValue,
	 * sweepSpeed, windowLength and mode, are overwritten by the setSensorType(2) call at the end,
	 * so a new object starts in type 2 settings with a 768-slot buffer.
	 */
	public BioSignal() {
        this.gender = "M";
        this.age = 40;
        this.thresholdLow = 90;
        this.thresholdMid = 126;
        this.thresholdHigh = 144;
        this.thresholdUpper = 162;
        this.thresholdMax = 180;
		this.maxHeartRateBase = 216;
        this.femaleMaxHeartRateBase = 206;
		this.maxHeartRate = 220;
		this.deviceType = "Sensor";
		this.mode       =  100;
		this.pageLength = 260;
		this.maxRaw = 32767;
		this.upperLimit = 3276.7f;
		this.lowerLimit = -3276.7f;
		this.minRaw = 32767;
		this.scaleFactor = 1000;
		this.maxValue = 3276.0f;
		this.minValue = -3276.0f;
		this.displayFactor = 1.0;
		this.sweepSpeed = 24;
		this.windowLength = 20;
		this.windowWidth = this.windowLength*this.sweepSpeed;
		this.sampleCount = 0;
        this.durationSeconds = 0;
		capacity = 1;
		savedChunks = 0;
        this.cacheFile = null;

        this.setSensorType(2);
	}

	/**
	 * Sizes the buffer to one page of frames, 128*6 = 768 after setSensorType; capacity is reset
	 * to 1, so the next append of at least one sample reallocates whatever this array's size.
	 */
	public void allocateBuffer() {
		// Allocate samples buffer
		this.samples = new float[pageLength*frameSize];
		this.sampleCount = 0;
		capacity = 1;
        this.durationSeconds = 0;
	}

	/**
	 * Example: an 8192-byte file gives 2048 floats plus 128*4 padding, so sampleCount is 2560,
	 * savedChunks 2560/1024 = 2 and durationSeconds 2560/128 = 20; padding counts toward chunks,
	 * and capacity equal to the array length makes the next append grow it. With no cache file,
	 * samples is left as it was and sampleCount stays 0.
	 */
	public void reloadCache() {
		this.sampleCount = 0;
		this.loadCache();
		savedChunks = this.sampleCount / 1024;
		capacity = this.samples.length;
        this.updateDuration();
	}

	/**
	 * Writes every chunk completed since the last flush. For example, with sampleCount 2500 and
	 * savedChunks 0, index is 2, so samples 0 to 1023 and then 1024 to 2047 are appended to the file.
	 */
	public void flushChunk() {
		// Saves the completed chunks of 1024 samples not yet in the cache file
		int index = this.sampleCount / 1024;
		while (index > savedChunks) {
			savedChunks++;
			// savedChunks is advanced before the write and is not stepped back when saveChunk
			// returns false.
			saveChunk((savedChunks - 1) * 1024, 1024);
		}
	}

	/**
	 * Resets identity fields and the buffer, then picks display range and sweep by type; types 1,
	 * 2 and 100 receive identical settings, with maxValue = 32767/1000*100 = 3276.7.
	 */
	public void setSensorType(int type) {
		this.deviceId   = new String("unknown");
        this.gender     = "M";
        try {
            // A parse failure is printed and leaves startDate unchanged.
            startDate = new SimpleDateFormat("dd-MM-yyyy").parse("1-1-1995");
        } catch(Exception e) {
            e.printStackTrace();
        }
        this.note = "";
		this.createdDate = new Date();
		this.pageLength = 128;

        // These bounds replace the constructor's ±3276.7 for every type.
        this.minRaw = -32767;
        this.upperLimit = 32767;
		this.lowerLimit = -32767;

		this.mode = type;

		// Type 0 leaves maxRaw and scaleFactor at their previous values.
		if (type == 0) {
			this.maxValue = 1650.0f;
			this.minValue = 1650.0f;
			this.sweepSpeed = 1000;
			this.windowLength = 2;
		} else if (type == 1) {
			this.maxRaw = 32767;
            this.scaleFactor = 1000.0f;
			this.maxValue = this.maxRaw / this.scaleFactor*100.0f;
			this.minValue = -(this.maxRaw / this.scaleFactor*100.0f);
			this.sweepSpeed = 50.0f;
			this.windowLength = 20;
		} else if (type == 2) {
			this.maxRaw = 32767;
            this.scaleFactor = 1000.0f;
            this.maxValue = this.maxRaw / this.scaleFactor*100.0f;
			this.minValue = -(this.maxRaw / this.scaleFactor*100.0f);
			this.sweepSpeed = 50.0f;
			this.windowLength = 20;
        } else if (type == 100) {
            this.maxRaw = 32767;
            this.scaleFactor = 1000.0f;
            this.maxValue = this.maxRaw / this.scaleFactor*100.0f;
            this.minValue = -(this.maxRaw / this.scaleFactor*100.0f);
            this.sweepSpeed = 50.0f;
            this.windowLength = 20;
		} else {
			this.maxRaw = 32767;
            this.scaleFactor = 1000.0f;
			// Unrecognised types keep maxValue and minValue at the unscaled raw bound.
			this.maxValue = this.maxRaw;
			this.minValue = -this.maxRaw;
			this.sweepSpeed = 50.0f;
			this.windowLength = 20;
		}
		this.channels       = 2;
		// For example 20*50 = 1000 for most types, and 2*1000 = 2000 for type 0.
		this.windowWidth    = (int)(this.windowLength*this.sweepSpeed);
		this.sampleCount = 0;
        this.durationSeconds = 0;
		this.frameSize = 6;
		capacity = 1;
		// 128*6 matches pageLength*frameSize; capacity 1 means the first append replaces this
		// array.
		this.samples = new float[128*6];
		this.backupSamples = null;
	}

	/**
	 * Unless forced, maxHeartRate comes from gender and age is forced into 1..130 (falling
	 * back to 40). The thresholds are then fractions of maxHeartRate minus age. For example,
	 * 216 - 40 = 176 gives 176/158/140/123/105.
	 */
	public void setHeartRateZones(int maxHeartRate, boolean force) {
        if (force) {
            this.maxHeartRate = maxHeartRate;
        } else {
            this.maxHeartRate = this.maxHeartRateBase;
            if (this.gender != null) {
                if (this.gender.equals("F")) {
                    this.maxHeartRate = femaleMaxHeartRateBase;
                }
            }
        }

        // When forced, OFFSET stays 0, so age is neither checked nor used and the thresholds are
        // fractions of the given value, e.g. 200 gives 200/180/160/140/120.
        int OFFSET = 0;
        if (!force) {
            if ((this.age < 1) || (this.age > 130)) {
                this.age = 40;
            }
            OFFSET = this.age;
        }
        this.thresholdMax  = (int) (1.0 * (this.maxHeartRate - OFFSET) );
        this.thresholdUpper= (int) (0.9 * (this.maxHeartRate - OFFSET) );
        this.thresholdHigh = (int) (0.8 * (this.maxHeartRate - OFFSET) );
        this.thresholdMid  = (int) (0.7 * (this.maxHeartRate - OFFSET) );
        this.thresholdLow  = (int) (0.6 * (this.maxHeartRate - OFFSET) );
        // maxHeartRate is replaced by thresholdMax, so a later unforced call starts again from
        // maxHeartRateBase.
        this.maxHeartRate = this.thresholdMax;
	}

	/**
	 * Clamps the derived age to at most 120, then recomputes the zones unforced; any exception is
	 * printed, and the current age is returned either way, including when a date is null and
	 * nothing changes.
	 */
	public int computeAge() {
        try {
            if ((this.startDate != null) && (this.createdDate != null)) {
                // Time between startDate and createdDate, in units of 3.21408E10 ms
                double diff = Math.abs(this.createdDate.getTime() - this.startDate.getTime());
                // Math.abs keeps the quotient non-negative, and a zero result is reset to 40 by
                // setHeartRateZones.
                this.age = (int) (diff / 3.21408E10);
                if(this.age < 0) {
                    this.age = 40;
                }
                if (this.age > 120) {
                    this.age = 120;
                }

                // With force false, the maxHeartRate argument is ignored.
                this.setHeartRateZones(0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return (this.age);
	}

	// ----------------------------------------------------------------------------------------
	//							Cache support
	// ----------------------------------------------------------------------------------------

    File cacheFile;
	int capacity;    	// Current maximum capacity
	int savedChunks;      // Chunks already saved on disk

	/**
	 * While cacheFile is null, loadCache and saveChunk return false without touching the disk, and
	 * clearCache's NullPointerException is caught and ignored.
	 */
	public void setCacheFile(File file) {
		this.cacheFile = file;
	}

    /**
     * available() is taken as the whole file length; trailing bytes that don't make a full 4-byte
     * float are not read. Returns false when no file is set or on any exception.
     */
    private boolean loadCache() {
    	boolean success = false;
        try {
            if (this.cacheFile != null) {
                DataInputStream in = new DataInputStream(new FileInputStream(this.cacheFile));
                int bytesAvailable = in.available();
                byte[] buffer = new byte[bytesAvailable];
                in.readFully(buffer);
                ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
                byteBuf.order(ByteOrder.LITTLE_ENDIAN);
				// Calculate new size
				int samplesAvailable = bytesAvailable/4;
				// The array is sized to the file contents plus pageLength*4 extra slots. All extra
				// slots get maxValue and are counted in sampleCount.
				int newSize = samplesAvailable + this.pageLength*4;
				this.samples = new float[newSize];
				this.sampleCount = 0;
                int i = 0;
                // sampleCount doubles as the read counter here and stops at samplesAvailable.
                while (byteBuf.hasRemaining() && (this.sampleCount < samplesAvailable)) {
                    this.samples[i++]  = byteBuf.getFloat();
                    this.sampleCount++;
                }
				// Fill remaining samples with maxValue
                while (i < newSize) {
                    this.samples[i++] = this.maxValue;
                    this.sampleCount++;
                }
                in.close();
                success = true;
            }
        } catch (Exception e) {
            Log.e("BioSignal", "Error " + e.getMessage());
        }
		return (success);
    }

	/**
	 * Appends samples[offset, offset+length) in the same little-endian layout loadCache reads. The
	 * chunk must end strictly before samples.length, so one ending exactly at the array's end is
	 * not written and false is returned.
	 */
	private boolean saveChunk(int offset, int length) {
		boolean success = false;
        try {
            if (this.cacheFile != null && this.samples != null) {
				if ((offset < this.samples.length) && ((offset + length) < this.samples.length)) {
					int n = offset + length;
					// Opened in append mode, so each chunk lands after earlier ones; only
					// clearCache deleting the file starts the file over.
					DataOutputStream out = new DataOutputStream(new FileOutputStream(this.cacheFile, true));
					ByteBuffer byteBuf = ByteBuffer.allocate(length * 4);
					byteBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
					for (int i = offset; i < n; i++) {
                        byteBuf.putFloat(this.samples[i]);
                    }
					out.write(byteBuf.array());
					out.flush();
                    out.close();
					success = true;
				}
			}
		} catch (java.io.IOException e) {
            success = false;
        }
		return (success);
	}

    /**
     * samples and sampleCount are kept, so the next flushChunk rewrites every complete chunk still
     * in memory starting from chunk 0.
     */
    public void clearCache() {
		Log.v("BioSignal", "***** ClearCache");
        this.savedChunks = 0;
        try {
			this.cacheFile.delete();
		} catch (Exception e) {
        	;
		}
    }

    /**
     * When the new count would reach capacity the array grows to twice the needed size, e.g.
     * sampleCount 0, capacity 1, length 32 gives capacity 64. At most samples.length input values
     * are taken, null input is ignored, and nothing is written to the cache here.
     */
    public void append(float[] samples, int length) {
		// Copy samples to buffer
        if (samples != null) {
			int newSize = this.sampleCount + length;
        	if (newSize >= this.capacity) {
				this.capacity = newSize*2;	// Reserve twice the capacity
				float[] newSamples = new float[this.capacity];
				for (int i = 0; i < this.sampleCount; i++) {
					newSamples[i] = this.samples[i];
				}
				this.samples = newSamples;
			}
			for (int i = 0; i < length; i++) {
				if (i < samples.length) {
					if (sampleCount < this.samples.length) {
						this.samples[this.sampleCount] = samples[i];
						this.sampleCount++;
					}
				}
			}
            this.updateDuration();
        }
    }

	public void updateDuration() {
        // Truncating division, e.g. 300 samples at pageLength 128 gives 2.
        this.durationSeconds = (long) ((double) this.sampleCount / (double) this.pageLength);
	}

    /**
     * Object.clone is shallow, so the copy shares samples, the Date objects and other references
     * with the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
