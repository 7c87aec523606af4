package com.brinodex.polarh10ecganalysis;

// Uploads the annotated file and stores the server's reply in the service.
class UploadAnnotatedFileTask implements Runnable {
    String filePath;
    String ecgAnnotations;
    String sessionparameters;
    String url;
    UploadDonwloadToCloudsService service;
    @Override
    public void run() {
        // service must be set before run; each run overwrites the previous uploadResult.
        service.uploadResult = service.uploadAnnotatedFile(filePath, ecgAnnotations, sessionparameters, url);
    }
};
