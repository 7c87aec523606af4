package com.zalletia;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.RandomAccessFile;

public class ArteaSession {

    BioSignal signal; // Buffer de sinal ECG
    Paint paint;

    Bitmap bitmap;

    SessionResult result = null; // Objeto de resultado de análise ECG
    SessionParameters parameters = null; // Parâmetros da análise ECG

    XmlMapper xmlMapper = null; // Construção do objeto de parse XML (Jackson)

    double ratio = 0.0;

    RandomAccessFile randomFile = null;

    private String tag = this.getClass().getSimpleName(); // Identificação de logs
    private MyLog log = new MyLog(tag);

    /**
     * The signal's sensor type comes from the default parameters created here.
     */
    public ArteaSession() {

        paint = new Paint();

        // Cria os parâmetros da análise
        parameters = new SessionParameters();

        // Cria o buffer de sinal ECG
        signal = new BioSignal();
        signal.setSensorType(parameters.pref_ecg_device_version);

        // Módulo de parse XML (Jackson)
        JacksonXmlModule module = new JacksonXmlModule();
        module.setDefaultUseWrapper(false);
        xmlMapper = new XmlMapper(module);
    }

    /**
     * Returns null until a bitmap is assigned, and savePng then writes nothing.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

}
