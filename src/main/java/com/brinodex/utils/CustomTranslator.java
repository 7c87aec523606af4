/*
 * Picks one language table at construction from the device's default locale and turns keys into
 * display strings. The constructor tests the locale language against Catalan, French, German,
 * Spanish and Portuguese in that order. It stores only the matching table, or English when none
 * matches, under its code and records that code in language. translate reads the table for
 * language, or for "en" when no table is stored for language, through lookup. lookup falls back to
 * a freshly built English table and then to the key itself, and no stored table changes after
 * construction.
 */
package com.brinodex.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**CustomTranslator. custom translations table embedded*/

public class CustomTranslator {
    /**
     * This field is public and writable, so callers can point translate at another code. Only the
     * one table stored by the constructor can answer, and a code without a table sends translate
     * down the English path.
     */
    public String language="en";
    /**
     * Maps a language code to its key-to-text table. After construction it holds one entry, or
     * none if building threw.
     */
    private Map<String,Map<String,String>> translations;

    /**
     * The else-if chain makes the six choices exclusive, so at most one builder runs per instance.
     */
    public CustomTranslator(){

        // Any exception here is swallowed, which can leave translations empty while language
        // already names a code. translate then returns the empty string for every key.
        try{
            translations=new HashMap<>();
            // The locale is read only here, so a later change to the default locale does not
            // switch tables until a new instance is built.
            Locale locale = Locale.getDefault();

            // add Catalan translation
            if (locale.getLanguage().equals(new Locale("ca").getLanguage())) {
                // Only the language part is compared, so a default locale such as ca_ES selects
                // the same table as plain ca.
                language="ca";
                addTranslations("ca",buildCatalan());
            }
            else

            // add French translation
            if (locale.getLanguage().equals(new Locale("fr").getLanguage())) {
                // Example: for a default locale of fr_FR, language becomes "fr" and only the
                // French table is stored, and the else chain skips every later branch.
                language="fr";
                addTranslations("fr",buildFrench());            }
            else

            // add German translation
            if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                // German sets language before building its table, while Spanish and Portuguese
                // below do the reverse. The order makes no difference because nothing reads
                // language until construction ends.
                language="de";
                addTranslations("de",buildGerman());
            }
            else

            // add Spanish translation
            if (locale.getLanguage().equals(new Locale("es").getLanguage())) {
                // The table is stored before language is set, so if building throws, language
                // keeps its "en" default with no table behind it.
                addTranslations("es",buildSpanish());
                language="es";
            }
            else

            // add Portuguese translation
            if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
                addTranslations("pt",buildPortuguese());
                language="pt";
            }
            else{
                // Any other language, for example it_IT, ends here, so language is "en" and the
                // English table is the one stored.
                language="en";
                addTranslations("en",buildEnglish()); // default language= English
            }
        }
        catch (Exception e){

        }

    }

    /**
     * Called only from the constructor. put replaces any table already stored under the same code.
     */
    private void addTranslations(String targetLanguage, Map<String,String> translation){
        translations.put(targetLanguage,translation);
    }

    private Map<String,String> buildCatalan(){
        // Each language table uses the same keys. A key absent from the active table makes lookup
        // return the English text, or the key itself when English lacks it too.
        Map<String,String>translation_catalan=new HashMap<String,String>(); // translations Catalan table
        // Keys are matched exactly, so callers must use these spellings as they stand, including
        // capturingsingal.
        translation_catalan.put("warningkilled","Advertència: Memòria baixa. L'aplicació ha estat tancada i reiniciada pel sistema");
        // The trailing space is part of the stored text and lookup returns it unchanged.
        translation_catalan.put("Recording", "Enregistrant ");
        translation_catalan.put("capturingsingal", "Capturant el senyal");
        translation_catalan.put("fewseconds", "En 5-15 sec es mostrarà el senyal");
        translation_catalan.put("stopcapture", "atura la captura");
        translation_catalan.put("processingsignal", "Processant");
        translation_catalan.put("processed", "Processat");
        translation_catalan.put("successprocessed", "Senyal processat amb èxit");
        translation_catalan.put("failprocessed", "El processament del senyal ha fallat");
        translation_catalan.put("failprocessedshort", "Procés fallit");
        // The whole message is stored as one string, and lookup applies no formatting to it.
        translation_catalan.put("trylater", "No es pot connectar al servidor. Hi ha un problema de connectivitat o potser el servidor està fora de servei. Proveu més tard carregant el fitxer des del menú Històric i després aneu al menú superior dret (tres punts) i feu clic a Reanalitzar senyal");
        translation_catalan.put("sensorconnected", "Sensor connectat");
        translation_catalan.put("sensornotconnected", "Sensor not connectat");
        translation_catalan.put("eventmarked", "Event marcat");
        translation_catalan.put("configuringsensor", "Configurant el sensor...");
        translation_catalan.put("notconnected", "No connectat");
        translation_catalan.put("waitprocessing", "Si us plau, esperi, processant");
        translation_catalan.put("connecting", "Connectant");
        translation_catalan.put("plsstopcapture", "Atureu la captura");
        translation_catalan.put("configuring", "Configurant...");
        translation_catalan.put("loading", "Carregant...");
        translation_catalan.put("loaded", "Carregat");
        translation_catalan.put("battlow", "Bateria del sensor baixa, si us plau, substitueix-la");
        // Ends with a space, as do the emailsubject values in all six tables.
        translation_catalan.put("emailsubject", "Polar ECG Analysis - Informe de ");
        translation_catalan.put("unabletoloaddata", "No es pot carregar");
        translation_catalan.put("datanotprocessed", "Dades no processades");
        return translation_catalan;
    }

    private Map<String,String> buildGerman(){
        // Built only when the default locale language is de, and this table is then the single
        // entry in translations.
        Map<String, String> translation_german = new HashMap<String, String>(); // translations German table
        // Uses the same 26 keys as the English table, so no lookup of a listed key falls back to
        // English.
        translation_german.put("warningkilled", "Warnung: Wenig Speicher. Die App wurde vom System beendet und neu gestartet.");
        translation_german.put("Recording", "Aufzeichnung ");
        translation_german.put("capturingsingal", "Signal erfassen");
        translation_german.put("fewseconds", "Das Signal wird in 5-15sec angezeigt");
        translation_german.put("stopcapture", "Stoppen Sie die Erfassung");
        translation_german.put("processingsignal", "Wird bearbeitet");
        translation_german.put("processed", "Verarbeitet");
        translation_german.put("successprocessed", "Signal erfolgreich verarbeitet");
        translation_german.put("failprocessed", "Signalverarbeitung fehlgeschlagen");
        translation_german.put("failprocessedshort", "Prozess fehlgeschlagen");
        translation_german.put("trylater", "Keine Verbindung zum Server möglich. Es besteht ein Konnektivitätsproblem oder der Server ist möglicherweise nicht erreichbar. Versuchen Sie es später, indem Sie die Datei aus dem Menü, Historie, laden und anschließend im rechten oberen Menü (drei Punkte) auf, Signal erneut analysieren, klicken");
        translation_german.put("sensorconnected", "Sensor verbunden");
        translation_german.put("sensornotconnected", "Sensor nicht verbunden");
        translation_german.put("eventmarked", "Ereignis markiert");
        translation_german.put("configuringsensor", "Sensor wird konfiguriert...");
        translation_german.put("notconnected", "Nicht verbunden");
        translation_german.put("waitprocessing", "Bitte warten, Verarbeitung läuft");
        translation_german.put("connecting", "Verbinden");
        translation_german.put("plsstopcapture", "stoppen Sie die Aufnahm");
        translation_german.put("configuring", "Konfigurieren...");
        translation_german.put("loading", "Laden...");
        translation_german.put("loaded", "Geladen");
        translation_german.put("battlow", "Sensorenbatterie niedrig, bitte ersetzen Sie sie");
        translation_german.put("emailsubject", "Polar ECG Analysis - Bericht von ");
        translation_german.put("unabletoloaddata", "Kann nicht geladen werden");
        translation_german.put("datanotprocessed", "Unverarbeitete Daten");
        return translation_german;
    }

    /**
     * English is stored only when it is the chosen language. For the others it is built again
     * only when lookup falls back for a missing key.
     */
    private Map<String,String> buildEnglish(){
        // Each call returns a new map. Its keys are the only ones a fallback can translate, and
        // any other key comes back as itself.
        Map<String,String>translation_english=new HashMap<String,String>(); // translations English table
        translation_english.put("warningkilled","Warning: Low memory. The App was killed and restarted by system");
        // Matching is case-sensitive: lookup("recording", code) misses this capitalised key and,
        // since English lacks it too, returns "recording" unchanged.
        translation_english.put("Recording", "Recording ");
        translation_english.put("capturingsingal", "Capturing signal");
        translation_english.put("fewseconds", "In 5-15 sec, the signal will display");
        translation_english.put("stopcapture", "stop capture");
        translation_english.put("processingsignal", "Processing");
        translation_english.put("processed", "Processed");
        translation_english.put("successprocessed", "Signal successfully processed");
        translation_english.put("failprocessed", "Signal processing failed");
        translation_english.put("failprocessedshort", "process failed");
        translation_english.put("trylater", "Unable to connect to server. There is a connectivity problem or maybe the server is down. Try later by loading file from Historic menu and  after that go to the right upper menu (three points) and click reanalyze signal.");
        translation_english.put("sensorconnected", "Sensor connected");
        translation_english.put("sensornotconnected", "Sensor not connected");
        translation_english.put("eventmarked", "Event marked");
        translation_english.put("configuringsensor", "Configuring sensor...");
        translation_english.put("notconnected", "Not connected");
        translation_english.put("waitprocessing", "Please, wait, processing");
        translation_english.put("connecting", "Connecting");
        translation_english.put("plsstopcapture", "Please, stop capture");
        translation_english.put("configuring", "Configuring...");
        translation_english.put("loading", "Loading...");
        translation_english.put("loaded", "Loaded");
        translation_english.put("battlow", "Sensor battery low, please replace it");
        translation_english.put("emailsubject", "Polar ECG Analysis - Report of ");
        translation_english.put("unabletoloaddata", "Unable to load data");
        translation_english.put("datanotprocessed", "Data not processed");
        return translation_english;
    }

    private Map<String,String> buildSpanish(){
        // Built only for es. For a key not listed here, lookup builds the English table and
        // returns its text, so a missing "foo" gives "foo".
        Map<String,String>translation_spanish=new HashMap<String,String>(); // translations Spanish table
        translation_spanish.put("warningkilled","Advertencia: Memoria baja. La aplicación fue cerrada y reiniciada por el sistema.");
        translation_spanish.put("Recording", "Grabando ");
        translation_spanish.put("capturingsingal", "Capturando señal");
        translation_spanish.put("fewseconds", "En 5-15 sec se mostrará la señal");
        translation_spanish.put("stopcapture", "detener la captura");
        translation_spanish.put("processingsignal", "Procesando");
        translation_spanish.put("processed", "Procesado");
        translation_spanish.put("successprocessed", "Señal procesada correctamente");
        translation_spanish.put("failprocessed", "Fallo en el procesamiento de la señal");
        translation_spanish.put("failprocessedshort", "Proceso fallidos");
        translation_spanish.put("trylater", "No se puede conectar al servidor. Hay un problema de conectividad o tal vez el servidor está caído. Intente más tarde cargando el archivo desde el menú Histórico y luego vaya al menú superior derecho (tres puntos) y haga clic en Reanalizar señal");
        translation_spanish.put("sensorconnected", "Sensor conectado");
        translation_spanish.put("sensornotconnected", "Sensor no conectado");
        translation_spanish.put("eventmarked", "Evento marcado");
        translation_spanish.put("configuringsensor", "Configurando el sensor...");
        translation_spanish.put("notconnected", "No conectado");
        translation_spanish.put("waitprocessing", "Por favor, espere, procesando");
        translation_spanish.put("connecting", "Conectando");
        translation_spanish.put("plsstopcapture", "Detenga la captura");
        translation_spanish.put("configuring", "Configurando...");
        translation_spanish.put("loading", "Cargando...");
        translation_spanish.put("loaded", "Cargado");
        translation_spanish.put("battlow", "Batería del sensor baja, por favor, reemplácela");
        translation_spanish.put("emailsubject", "Polar ECG Analysis - Informe de ");
        translation_spanish.put("unabletoloaddata", "No se pueden cargar los datos");
        translation_spanish.put("datanotprocessed", "Datos no procesados");
        return translation_spanish;
    }

    private Map<String,String> buildFrench(){
        // Built only for fr. Like each table, the map is created fresh here and is held by
        // translations once stored.
        Map<String,String>translation_french=new HashMap<String,String>(); // translations French table
        translation_french.put("warningkilled","Attention : Mémoire faible. L'application a été arrêtée et redémarrée par le système.");
        translation_french.put("Recording", "Enregistrement ");
        translation_french.put("capturingsingal", "Capture de signal");
        translation_french.put("fewseconds", "Signal affiché dans 5-15 sec");
        translation_french.put("stopcapture", "arrêter la capture");
        translation_french.put("processingsignal", "Traitement");
        translation_french.put("processed", "Traitées");
        translation_french.put("successprocessed", "Signal traité avec succès");
        translation_french.put("failprocessed", "Échec du traitement du signal");
        translation_french.put("failprocessedshort", "Processus échoué");
        translation_french.put("trylater", "Impossible de se connecter au serveur. Il y a un problème de connectivité ou peut-être que le serveur est hors ligne. Réessayez ultérieurement en chargeant le fichier depuis le menu Historique, puis allez dans le menu supérieur droit (trois points) et cliquez sur Réanalyser le signal.");
        translation_french.put("sensorconnected", "Capteur connecté");
        translation_french.put("sensornotconnected", "Capteur non connecté");
        translation_french.put("eventmarked", "Événement marqué");
        translation_french.put("configuringsensor", "Configuration du capteur...");
        translation_french.put("notconnected", "Non connecté");
        translation_french.put("waitprocessing", "Veuillez patienter, en cours de traitement");
        translation_french.put("connecting", "Connexion");
        translation_french.put("plsstopcapture", "Arrêtez la capture");
        translation_french.put("configuring", "Configuration...");
        translation_french.put("loading", "Chargement...");
        translation_french.put("loaded", "Chargé");
        translation_french.put("battlow", "Batterie du capteur faible, veuillez la remplacer");
        translation_french.put("emailsubject", "Polar ECG Analysis - Rapport de ");
        translation_french.put("unabletoloaddata", "Impossible à charger");
        translation_french.put("datanotprocessed", "Données non traitées");
        return translation_french;
    }

    private Map<String,String> buildPortuguese(){
        // Built only for pt. After construction nothing adds or removes entries, so this content
        // stays fixed for the life of the instance.
        Map<String,String>translation_portuguese=new HashMap<String,String>(); // translations Portuguese table
        translation_portuguese.put("warningkilled","Aviso: Memória baixa. O aplicativo foi encerrado e reiniciado pelo sistema");
        translation_portuguese.put("Recording", "Gravando ");
        translation_portuguese.put("capturingsingal", "Capturando sinal");
        translation_portuguese.put("fewseconds", "Em 5-15 seg, o sinal será exibido");
        translation_portuguese.put("stopcapture", "parar captura");
        translation_portuguese.put("processingsignal", "Processando");
        translation_portuguese.put("processed", "Processado");
        translation_portuguese.put("successprocessed", "Sinal processado com sucesso");
        translation_portuguese.put("failprocessed", "Falha no processamento do sinal");
        translation_portuguese.put("failprocessedshort", "processo falhou");
        translation_portuguese.put("trylater", "Não foi possível conectar ao servidor. Há um problema de conectividade ou o servidor pode estar fora do ar. Tente novamente mais tarde carregando o arquivo do menu Histórico e depois vá ao menu superior direito (três pontos) e clique em reanalisar sinal.");
        translation_portuguese.put("sensorconnected", "Sensor conectado");
        translation_portuguese.put("sensornotconnected", "Sensor não conectado");
        translation_portuguese.put("eventmarked", "Evento marcado");
        translation_portuguese.put("configuringsensor", "Configurando sensor...");
        translation_portuguese.put("notconnected", "Não conectado");
        translation_portuguese.put("waitprocessing", "Por favor, aguarde, processando");
        translation_portuguese.put("connecting", "Conectando");
        translation_portuguese.put("plsstopcapture", "Por favor, pare a captura");
        translation_portuguese.put("configuring", "Configurando...");
        translation_portuguese.put("loading", "Carregando...");
        translation_portuguese.put("loaded", "Carregado");
        translation_portuguese.put("battlow", "Bateria do sensor baixa, por favor, substitua-a");
        translation_portuguese.put("emailsubject", "Análise ECG Polar - Relatório de ");
        translation_portuguese.put("unabletoloaddata", "Não foi possível carregar os dados");
        translation_portuguese.put("datanotprocessed", "Dados não processados");
        return translation_portuguese;
    }
/**Translate function. returns a value from the target.*/
    public String translate(String key){
        // Returned as is when translations is null and the check below throws.
        String value="";

        try{
            // Example: on a French device with language "fr", translate("loaded") gives "Chargé".
            // If a caller sets language to "xx", this check fails and the English path runs, which
            // returns "" unless English is the stored table.
            if(translations.get(language)!=null) // if target language translations exists
                value=lookup(key,language);
            else //..if not set default english
                value=lookup(key,"en");
        } catch (Exception e){}
        // A null key finds no entry, and getOrDefault(null, null) then yields null, so
        // translate(null) returns null rather than the empty string.
        return value;
    }
/**Lookup function. returns a value from the target.*/
    public String lookup(String key, String languageCode){
        // An unknown language code gives the empty string.
        if (translations.get(languageCode)!=null) {
            // Example: lookup("loaded","de") returns "Geladen" when the German table is stored.
            String text = translations.get(languageCode).get(key);
            return text != null ? text : buildEnglish().getOrDefault(key,key); // returns the English text, or the key, when the key is missing
        }
      // Also reached for a language that has a builder but was not chosen: on an English device,
      // lookup("battlow","fr") returns the empty string because only "en" is stored.
      return "";
    }
}
