/*
 * Passes library log calls to android.util.Log and keeps a flat in-memory list of time stamp, tag
 * and message triples. e() adds a triple on every call; i(), v(), w() and wtf() add one only while
 * infoEnabled is true. save() prepares the dump file and has writeDumpXml serialize the triples as
 * NxpNfcLib elements, which getLogDump parses back into separator-joined strings. The ILogger
 * methods set and report three level flags, with DEBUG mapped onto the flag that gates collection.
 */
package com.ralvelor.nfclib.utils;

import android.os.Environment;
import android.util.Log;

import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Android specific wrapper implementation of ILogger interface over android.util.Log.
 * </p>
 * <p>
 * LogLevel.DEBUG logs are never written. The static helpers i(), v(), w() and wtf() also collect their entries in
 * memory while INFO logging is enabled; {@link NxpLogUtils#save()} writes the collected entries to an XML dump file.
 * </p>
 */

public final class NxpLogUtils implements ILogger {
    /**
     * Collected entries (time stamp, tag, message), written to NxpLogdump/logdump.xml by save()
     */
    private static ArrayList<String> logEntries = new ArrayList<String>();
    
    /**
     * Read by i(), v(), w() and wtf() and by isLoggingEnabled(INFO); changed by both the INFO and
     * the DEBUG cases of enableLogging and disableLogging.
     */
    private static boolean infoEnabled = true;
    /**
     * errorEnabled and warningEnabled are only reported by isLoggingEnabled; log() writes ERROR
     * and WARNING messages whatever their values.
     */
    private static boolean warningEnabled = true;
    private static boolean errorEnabled = true;

    /**
     * Captured once at class load; every dump and logcat path below is built from it.
     */
    private static final File storageDir = Environment.getExternalStorageDirectory();

    /**
     * getLogDump puts FIRST between time stamp and tag, and SECOND between tag and message.
     */
    public static final String LOG_SEPARATOR_FIRST = "*+*";
    public static final String LOG_SEPARATOR_SECOND = "*-*";
    /**
     * Assigned by save() just before it calls writeDumpXml, which writes to it and has no other
     * caller.
     */
    private static File dumpFile;
    
    static {
        // infoEnabled already starts true, so loading the class leaves collection on.
        enableLog();
    }

    /**
     * Stops collecting entries from i(), v(), w() and wtf() into the in-memory dump. The messages are still passed
     * to android.util.Log.
     */
    public static void disableLog() {
        infoEnabled = false;
    }

    /**
     * Resumes collecting entries from i(), v(), w() and wtf() into the in-memory dump. The call can be made after
     * {@code NxpLogUtils.disableLog()}
     */
    public static void enableLog() {
        infoEnabled = true;
    }

    /**
     * Runs "logcat -d", which prints the buffered log and exits, and writes its output to
     * NxpLogdump/<className>_logcat<millis>.txt. readLine drops line terminators and none are
     * added back, so the lines end up joined together. The folder is not created here. If it is
     * missing, opening the file throws an IOException that is caught and printed like any other
     * failure.
     */
    public final void saveLogsToTextFile(String className) {

        try {
            Process process = null;
            FileOutputStream fOut = null;
            BufferedReader bufferedReader = null;

            String filename = className + "_logcat" + System.currentTimeMillis() + ".txt";

            File logDirectory = new File(storageDir.getPath() + File.separator + "NxpLogdump", filename);
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
            }

            fOut = new FileOutputStream(logDirectory);
            try {
                // close runs in finally, so the stream is released even when write throws.
                fOut.write(log.toString().getBytes());
            } finally {
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * <p>
     * Creates the logdump.xml file in the NxpLogdump folder of the external storage directory and writes the
     * collected log entries into it.
     * </p>
     */
    public static void save() {

        File root = new File(storageDir.getPath() + File.separator + "NxpLogdump");
        dumpFile = new File(root, "/logdump.xml");

        if (!root.exists()) {
            // mkdir creates only the last folder level, and its result is not checked. A failure
            // shows up only later, when createNewFile or writeDumpXml fails inside the catches
            // below.
            root.mkdir(); // this will create folder
        }

        try {
            if(!dumpFile.exists())
                dumpFile.createNewFile();
        } catch (IOException eIO) {
        }
        try {
            // Every exception from writing, including runtime ones, is caught, so save() returns
            // normally whether or not the file was written.
            writeDumpXml();
        } catch (Exception e) {
        }
    }

    private static void writeDumpXml() {
        Document logDump = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        DocumentBuilder documentBuilder = null;

        Element nxpNfcLib;
        Element timeStamp;
        Element className;
        Element rawBytes;
        Element root;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            logDump = documentBuilder.newDocument();

            root = logDump.createElement("Root");
            logDump.appendChild(root);
            // Consumes logEntries three at a time as time stamp, tag and message, the order in
            // which the helpers add them. The bound size - 2 stops before an incomplete final
            // group. With 6 entries i takes 0 and 3; with none the document holds only an empty
            // Root.
            for (int i = 0; i < logEntries.size() - 2; i = i + 3) {

                nxpNfcLib = logDump.createElement("NxpNfcLib");
                root.appendChild(nxpNfcLib);

                timeStamp = logDump.createElement("TimeStamp");
                // String.valueOf turns a null tag or message into the text "null" rather than
                // failing.
                timeStamp.appendChild(logDump.createTextNode(String.valueOf(logEntries.get(i))));
                nxpNfcLib.appendChild(timeStamp);

                className = logDump.createElement("ClassName");
                className.appendChild(logDump.createTextNode(String.valueOf(logEntries.get(i + 1))));
                nxpNfcLib.appendChild(className);

                rawBytes = logDump.createElement("RawBytes");
                rawBytes.appendChild(logDump.createTextNode(String.valueOf(logEntries.get(i + 2))));
                nxpNfcLib.appendChild(rawBytes);

            }

            Transformer transformer;
            FileWriter fileWriter;
            DOMSource domSource;
            StreamResult streamResult;
            try {
                transformer = TransformerFactory.newInstance().newTransformer();

                transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                // INDENT yes asks the transformer for line breaks and indentation; the key on the
                // line above sets four spaces per level where the transformer recognizes it.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                domSource = new DOMSource(logDump);
                try {

                    // FileWriter truncates the file, so each save replaces the previous dump with
                    // the whole current list.
                    fileWriter = new FileWriter(dumpFile);
                    try {
                        streamResult = new StreamResult(fileWriter);
                        transformer.transform(domSource, streamResult);
                    } finally {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                }
            } catch (TransformerException e) {
            }

        } catch (ParserConfigurationException pce) {
        }
    }

    /**
     * Returns one string per NxpNfcLib element: time stamp, FIRST, tag, SECOND, message, then the
     * line separator. For example, tag "T" and message "m" give "<stamp>*+*T*-*m" plus the
     * separator. If the file is missing or cannot be parsed, the catches below return an empty
     * list.
     */
    public static ArrayList<String> getLogDump() {
        ArrayList<String> LogContentsFiltered = new ArrayList<String>();
        StringBuffer logString = new StringBuffer();
        
        File root = new File(storageDir.getPath() + File.separator + "NxpLogdump");
        try {

            String tempString = null;
            File file = new File(root, "/logdump.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The dump lives on shared storage; refuse DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);

            Element entryElement = null;
            Element timeStamp = null;
            Element className = null;
            Element rawBytes = null;

            // Merges adjacent text nodes.
            doc.getDocumentElement().normalize();

            // get the list of log entry nodes
            NodeList entryList = doc.getElementsByTagName("NxpNfcLib");

            for (int s = 0; s < entryList.getLength(); s++) {
                entryElement = (Element) entryList.item(s);

                // item(0) is null when an entry lacks this child, and the resulting
                // NullPointerException from getTextContent is not caught here.
                timeStamp = (Element) entryElement.getElementsByTagName("TimeStamp").item(0);
                // An empty element has no child node; getTextContent then yields an empty string.
                // An empty tag or message written by save() produces such an element.
                tempString = timeStamp.getTextContent() + LOG_SEPARATOR_FIRST;
                logString.append(tempString);

                className = (Element) entryElement.getElementsByTagName("ClassName").item(0);
                tempString = className.getTextContent() + LOG_SEPARATOR_SECOND;
                logString.append(tempString);

                rawBytes = (Element) entryElement.getElementsByTagName("RawBytes").item(0);
                tempString = rawBytes.getTextContent();
                logString.append(tempString);
            
                // Concatenation takes a snapshot of the buffer through toString, so the buffer can
                // be emptied for the next entry.
                LogContentsFiltered.add(logString + System.getProperty("line.separator"));
                logString.delete(0, logString.length());

            }
        } catch (SAXException sae) {
        } catch (ParserConfigurationException pce) {
        } catch (IllegalArgumentException pce) {
        }catch (IOException pce) {
        }  
        return LogContentsFiltered;
    }
    
    /**
     * DEBUG helpers discard their arguments: nothing reaches android.util.Log or the dump.
     */
    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable tr) {
    }

    /**
     * Both branches write to android.util.Log; only the infoEnabled branch adds a triple to the
     * dump.
     */
    public static void i(String tag, String msg) {
        if (infoEnabled) {
            Log.i(tag, msg);
            // A new formatter per call, fixed to Locale.US, gives ASCII digits whatever the device
            // locale, and no formatter instance is shared between calls.
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.i(tag, msg);

    }

    public static void i(String tag, String msg, Throwable tr) {
        if (infoEnabled) {
            Log.i(tag, msg, tr);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.i(tag, msg, tr);
    }

    /**
     * Collects every call, unlike i(), v(), w() and wtf(), which depend on infoEnabled.
     */
    public static void e(String tag, String msg) {        
            Log.e(tag, msg);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
    }

    public static void v(String tag, String msg) {
        if (infoEnabled) {
            Log.v(tag, msg);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.v(tag, msg);      
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (infoEnabled) {
            Log.v(tag, msg, tr);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.v(tag, msg, tr);        
    }

    public static void w(String tag, String msg) {
        if (infoEnabled) {
            Log.w(tag, msg);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.w(tag, msg);        
    }

    public static void w(String tag, Throwable tr) {
        // Writes only when android.util.Log reports WARN as loggable for the tag, and never adds
        // to the dump.
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (infoEnabled) {
            Log.w(tag, msg, tr);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.w(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        if (infoEnabled) {
            Log.wtf(tag, msg);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.wtf(tag, msg);
        
    }

    public static void wtf(String tag, Throwable tr) {
        // Adds nothing to the dump; only the forms taking a message collect.
        Log.wtf(tag, tr);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (infoEnabled) {
            Log.wtf(tag, msg, tr);
            logEntries.add(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new Date()));
            logEntries.add(tag);
            logEntries.add(msg);
        } else
            Log.wtf(tag, msg, tr);

    }

    @Override
    public final void disableLogging(LogLevel logLevel) {
        // The DEBUG case calls disableLog, which clears infoEnabled. Afterwards
        // isLoggingEnabled(INFO) returns false, and i(), v(), w() and wtf() stop collecting.
        switch (logLevel) {
        case ERROR:
            errorEnabled = false;
            break;
        case INFO:
            infoEnabled = false;
            break;
        case WARNING:
            warningEnabled = false;
            break;
        case DEBUG:
            disableLog();
            break;
        default:
            break;
        }
    }

    @Override
    public final void enableLogging(LogLevel logLevel) {
        // Likewise, enableLogging(DEBUG) sets infoEnabled and resumes collection.
        switch (logLevel) {
        case ERROR:
            errorEnabled = true;
            break;
        case INFO:
            infoEnabled = true;
            break;
        case WARNING:
            warningEnabled = true;
            break;
        case DEBUG:
            enableLog();
            break;
        default:
            break;
        }
    }

    @Override
    public final boolean isLoggingEnabled(LogLevel logLevel) {
        boolean isEnabled = false;
        switch (logLevel) {
        case ERROR:
            isEnabled = errorEnabled;
            break;
        case INFO:
            isEnabled = infoEnabled;
            break;
        case WARNING:
            isEnabled = warningEnabled;
            break;
        case DEBUG:
            // DEBUG is always reported as off, even after enableLogging(DEBUG), matching log(),
            // which drops DEBUG messages.
            isEnabled = false;
            break;
        default:
            break;
        }
        return isEnabled;
    }

    @Override
    public final void log(LogLevel logLevel, String logTag, String logText) {
        // Writes ERROR, INFO and WARNING without consulting the enable flags, and never adds to
        // the dump.
        switch (logLevel) {
        case ERROR:
            Log.e(logTag, logText);
            break;
        case INFO:
            Log.i(logTag, logText);
            break;
        case WARNING:
            Log.w(logTag, logText);
            break;
        case DEBUG:
            break;
        default:
            break;
        }
    }

    @Override
    public final void log(LogLevel logLevel, String logTag, String logText, Throwable e) {
        // Same routing as the three-argument form; the Throwable is not passed on to
        // android.util.Log.
        switch (logLevel) {
        case ERROR:
            Log.e(logTag, logText);
            break;
        case INFO:
            Log.i(logTag, logText);
            break;
        case WARNING:
            Log.w(logTag, logText);
            break;
        case DEBUG:
            break;
        default:
            break;
        }
    }

    @Override
    public final void logHexValue(LogLevel logLevel, String logTag, byte[] data) {

    }

    @Override
    public final void logBinaryValue(LogLevel logLevel, String logTag, byte[] data) {

    }

    @Override
    public final void logAsciiValue(LogLevel logLevel, String logTag, byte[] data) {

    }

}
