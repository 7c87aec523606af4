package com.zalletia;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArteaMain {

    ArteaSession session; // Sessão de análise ECG
    public SessionParameters parameters; // Parâmetros da sessão
    public BioSignal signal; // Buffer de sinal ECG

    public boolean debug = false;
    private MyLog log;
    private String tag = this.getClass().getSimpleName();

    public ArteaMain() {
        initialize();
        log = new MyLog(this.tag);
    }

    private void initialize() {
        // Cria os objetos de sessão e linkar com BioSignal
        parameters = new SessionParameters();

        signal = new BioSignal();
        signal.setSensorType(parameters.pref_ecg_device_version);

        session = new ArteaSession();
    }

    /**
     * Writes the current signal to saveFile as EDF and returns that file's absolute path.
     */
    private String saveEdf(File saveFile) {
        // Salva um sinal ECG no disco no formato EDF
        EDFParser edfParser = new EDFParser();
        edfParser.saveToFile(signal,saveFile);
        return saveFile.getAbsolutePath();
    }


    /**
     * Cuts at the last dot and appends newExtension, so "/data/rec.edf" with ".png" gives
     * "/data/rec.png". Without a dot after the first character it returns "". A dot found only in
     * a directory name is cut there.
     */
    public String replaceExtension(String path, String newExtension) {
        String[] parts = new String[2];

        if (path.lastIndexOf(".") > 0) {
            parts[0] = path.substring(0, path.lastIndexOf("."));
        }

        return parts[0] != null ? parts[0] + newExtension : "";
    }

    /**
     * True only means path was not null and nothing was thrown. The result of delete() is not
     * checked, so the file may still exist.
     */
    public boolean deleteFile(File path) {
        if(path != null) {
            try {
                // Tenta excluir o arquivo e lidar com possíveis exceções.
                path.delete();
                return true;
            } catch (Exception e) {
                log.log("Error deleting file." + path.getAbsolutePath());
                e.printStackTrace();
            }
        }
        return false;
    }


    // Método que exclui o xml, png, html e edf de um resultado de análise ECG
    public boolean deleteSessionFiles(SessionResult result, String path) {
        boolean ret = false;
        try {
            String fname = replaceExtension(path,".edf");
            removeFile(new File(fname));

            fname = replaceExtension(path,".png");
            removeFile(new File(fname));

            fname = replaceExtension(path,".html");
            removeFile(new File(fname));

            fname = replaceExtension(path,".xml");
            removeFile(new File(fname));

            ret = true;

        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    // Método para remover um arquivo do disco
    public void removeFile(File f) {
        if(f != null)
            deleteFile(f);
    }

    /**
     * Events are added computed first, then summary, then user, and a missing group is skipped. A
     * write failure is logged, not thrown, so the caller cannot detect it.
     */
    public void saveXml(SessionResult result,boolean computedAnnotations,boolean UserAnnotations,File saveFile) {
        // Salva o resultado da análise ECG em anotações XML

        if ((saveFile == null) || (result == null)) return;

        try {
            // Cria objeto de anotações ECG
            ECGAnnotations annotations = new ECGAnnotations();
            // Obtém eventos de anotação da sessão
            if(result.retrieveComputedECGAnnotations() != null)
                annotations.addEvents(result.retrieveComputedECGAnnotations().annotation);

            if(result.retrieveSummaryECGAnnotations() != null)
                annotations.addEvents(result.retrieveSummaryECGAnnotations().annotation);

            if(result.retrieveUserECGAnnotations() != null)
                annotations.addEvents(result.retrieveUserECGAnnotations().annotation);

            // Converte o objeto de anotações em XML
            String s = annotations.GetXMLEDFFormat();

            // Escreve o XML no arquivo de análise
            deleteFile(saveFile);

            // Usando FileOutputStream para gravar em um arquivo
            try (FileOutputStream f = new FileOutputStream(saveFile)) {
                // getBytes uses the platform default charset.
                f.write(s.getBytes());
                f.flush();

            } catch(Exception e) {
                log.log("Error AppDirectoryAlarmEventFileName");
                e.printStackTrace();
            }

        } catch(Exception e) {
            log.log("Error SaveAlarmEventToDisk");
            e.printStackTrace();
        }
    }

    /**
     * A null bitmap writes nothing. The stream is closed in finally even when compress fails.
     */
    public void savePng(Bitmap newbitmap,File savefile) {

        if (newbitmap != null) {
            // Salva o resultado gráfico da análise ECG em um PNG

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(savefile);
                newbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void saveHtml(SessionResult result,boolean computedAnnotations,boolean UserAnnotations,File fname) {
        // Salva o resultado da análise ECG em um arquivo HTML

        if (fname == null) return;

        // Escreve o conteúdo do arquivo
        deleteFile(fname);
        // A null result or ResultString throws inside this try and is only logged, after any old
        // file was already deleted.
        // Usando FileOutputStream para gravar em um arquivo
        try (FileOutputStream f = new FileOutputStream(fname)) {
            f.write(result.ResultString.getBytes());
            f.flush();
        } catch(Exception e) {
            log.log("Error saving html result.");
            e.printStackTrace();
        }
    }

    /**
     * The old file is deleted first, so without a session bitmap the image is removed and none is
     * written.
     */
    public void saveImage(SessionResult result,boolean computedAnnotations,boolean UserAnnotations,File fname) {
        // Salva o resultado da análise ECG em um arquivo PNG

        deleteFile(fname);
        savePng(session.getBitmap(),fname);
    }


    /**
     * HTML and XML are always written, and the image only when SaveImageFile is set. The EDF goes
     * to "<base>_exported.edf", so "rec.edf" gives "rec_exported.edf" and the loaded file is not
     * overwritten.
     */
    public void exportSession(SessionResult result,String fname,boolean exportEdf) {
        // Exporta o resultado de uma análise ECG no formato EDF/WFDB e Imagem

        if(parameters.SaveImageFile) { // Caso os resultados sejam salvos em imagem
            String pngname = replaceExtension(fname, ".png");
            saveImage(result,true,false,new File(pngname));
        }

        // Salva o arquivo HTML e XML
        String htmlname = replaceExtension(fname, ".html");
        saveHtml(result,true,false,new File(htmlname));
        String xmlname = replaceExtension(fname, ".xml");
        saveXml(result,true,false,new File(xmlname));

        // Salva o arquivo de dados edf
        if(exportEdf) {
            fname = replaceExtension(fname, "_exported.edf");
            saveEdf(new File(fname));
        }
    }


    /**
     * Returns the file length, or -1 when the data was read but rejected. An exception is only
     * logged and the length is returned, which is 0 for a missing file.
     */
    public long loadFile(String fname, int offset_seconds, int durationseconds) {
        // Carrega os sinais ECG de um arquivo

        long fileSize = 0;

        File file = new File(fname);
        fileSize = file.length();

        // Obtém o stream de dados do arquivo
        try (InputStream datastream = new FileInputStream(file)) {
            if(!loadStream(datastream,fname,offset_seconds, durationseconds))
                fileSize = -1;

        }
        catch (Exception e) {
            log.log(tag + " Exception:Error loading file " + fname);
            e.printStackTrace();
        }
        return fileSize;
    }


    /**
     * Always uses sensor type 1.
     */
    public boolean loadStream(InputStream datastream, String inputStreamName,int offset_seconds, int durationseconds) {
        // Carrega os sinais ECG de um arquivo (Baseado na extensão do sinal:EDF, MAT, TXT e JSON)
        return loadDataFromStream(datastream,inputStreamName,offset_seconds, durationseconds,1);
    }

    public boolean loadDataFromStream(InputStream datastream, String inputStreamName,int offset_seconds, int durationseconds,int SensorType) {

        boolean ret = true;

        // Cria o parser de sinais
        EDFParser edfParser = new EDFParser();

        // Atualiza o tipo de sensor
        int curSensType = SensorType;
        // Sensor types outside 1 to 11 fall back to 1.
        if((curSensType<1) || (curSensType>11))
            curSensType = 1;

        try {
            // Detecta a extensão do sinal (EDF, MAT, JSON, TXT)
            if(inputStreamName.toLowerCase().endsWith(".edf")) {
                signal = edfParser.loadEdf(datastream,curSensType);
            }
            else if(inputStreamName.toLowerCase().endsWith(".mat")) {
                signal = edfParser.loadRaw(datastream,390);
            }
            else if(inputStreamName.toLowerCase().endsWith(".json")) {
                signal = edfParser.loadFromJson(datastream);
            }
            else if(inputStreamName.toLowerCase().endsWith(".txt")) {
                signal = edfParser.loadText(datastream,130);
            }
            // An extension other than these four leaves signal as it was, so the previous buffer
            // is windowed again.
            if(signal == null) return false;

            // Em modo debug, usa o nome do arquivo sem extensão como ID do dispositivo
            if(debug) {
                // In this mode the name must contain a dot; otherwise substring throws and the
                // load returns false.
                signal.deviceId = inputStreamName.substring(0,inputStreamName.lastIndexOf('.'));
            }

            // Avalia os dados a serem carregados
            int numberofpagesbuffer = signal.sampleCount / signal.pageLength;
            // Only whole pages count, and offset and duration are both in pages. For example,
            // 10500 samples at 1000 per page give 10 pages. Less than one page is rejected, and a
            // zero pageLength throws and returns false.
            if(numberofpagesbuffer<=0) return false;

            // -1 and -1 select the whole buffer. A positive offset with duration -1 runs to the
            // end.
            if((offset_seconds==-1) && (durationseconds==-1)) {
                offset_seconds = 0;
                durationseconds = numberofpagesbuffer;
            }
            if((offset_seconds>0) && (durationseconds==-1)) {
                durationseconds = numberofpagesbuffer-offset_seconds;
            }
            // A negative offset takes the last durationseconds pages, so 10 pages, offset -1 and
            // duration 3 give offset 7. The offset is then clamped to 0, and the duration is
            // trimmed to end at the last page: offset 8 with duration 5 gives duration 2.
            if(offset_seconds<0) {
                offset_seconds = numberofpagesbuffer - durationseconds;
            }
            if(offset_seconds<0) {
                offset_seconds = 0;
            }
            if ((offset_seconds + durationseconds) > numberofpagesbuffer) {
                durationseconds = numberofpagesbuffer - offset_seconds;
            }
            int len = durationseconds * signal.pageLength;
            int begin = offset_seconds * signal.pageLength;

            if ((begin + len) <= signal.sampleCount) {
                // The window replaces samples, and sampleCount and durationSeconds are set to
                // match it.
                try {
                    float[] buff = new float[len];
                    for (int i = 0; i < len; i++) {
                        buff[i] = signal.samples[begin + i];
                    }
                    signal.samples = buff;
                    signal.sampleCount = len;
                    signal.durationSeconds=durationseconds;
                } catch (Exception e) {
                    // Uma falha na cópia do trecho só é registrada; o resultado continua verdadeiro
                    log.log("SetDataFromFile Exception: " + e.getMessage());
                }
            } else
                ret = false;
        }
        catch (Exception e) {
            ret = false;
            log.log("SetDataFromFile Exception: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Only the reference is replaced; signal keeps the sensor type taken from the first
     * parameters.
     */
    public void setSessionParameters(SessionParameters m_parameters) {
        parameters = m_parameters;
    }
}
