package com.garbero.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains some operations on files and streams.
 */
public final class Files {
    private Files() {
    }

    /**
     * Reads whole input stream line by line and returns it as an array of {@link String}s.
     *
     * @param is		the input stream
     * @return		the array of strings, or <code>null</code> in case of I/O error
     */
    public static String[] readLines(InputStream is) {
        List<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        try {
            // No charset is given, so bytes are decoded with the platform default. Closing br in
            // the finally also closes is, so once the reader is built the caller's stream is
            // always closed.
            br = new BufferedReader(new InputStreamReader(new DataInputStream(is)), 1024);
            String line;
            while ((line = br.readLine()) != null) lines.add(line);
        } catch (IOException e) {
            // Lines read before the error are discarded.
            return null;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        // An empty stream gives an empty array, not null.
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Reads whole file line by line and returns it as an array of {@link String}s. If file does not exists or cannot be read, it returns <code>null</code>.
     *
     * @param file	the file to be read
     * @return		the array of strings
     */
    public static String[] readLines(File file) {
        if (file == null) throw new IllegalArgumentException("File must not be null.");

        String[] ss = null;
        try {
            // readLines closes the stream opened here. Only a missing or unopenable file gives
            // null at this step.
            ss = readLines(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }
        return ss;
    }

    /**
     * Reads whole file and returns it as a string. If file cannot be read, it returns <code>null</code>.
     *
     * @param file	the file to be read
     * @return		the file content
     */
    public static String readFile(File file) {
        if (file == null) throw new IllegalArgumentException("File must not be null.");

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            final char[] buf = new char[1024];
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(file), buf.length);
            for (; ; ) {
                int count = br.read(buf);
                if (count < 0) break;

                sb.append(String.valueOf(buf, 0, count));
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

    /**
     * Reads all data from given stream into given array.
     *
     * @param is	the input stream
     * @param bytes	the target array
     * @return		whether all bytes has been read correctly
     * @throws IOException signals that stream cannot perform read operation or any other I/O error occured.
     */
    public static boolean read(InputStream is, byte[] bytes) throws IOException {
        if (is == null) throw new IllegalArgumentException("Stream must not be null");
        if (bytes == null) throw new IllegalArgumentException("Target array must not be null");

        // read may return fewer bytes than asked for, so i advances by each count until the array
        // is full. An empty array returns true without reading. At end of stream, the bytes read
        // so far stay in the array.
        for (int i = 0; i < bytes.length; ) {
            int count = is.read(bytes, i, bytes.length - i);
            if (count < 0) return false;
            i += count;
        }

        return true;
    }

    /**
     * Reads all data from given stream and returns a string.
     * @param is		the input stream
     * @return			the string, or <code>null</code> in case of I/O error
     */
    public static String readAll(InputStream is)
    {
        if (is == null) throw new IllegalArgumentException("Stream must not be null");

        // The bytes are decoded at the end, so a character split between two reads stays whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        String s = null;
        try
        {
            for (;;)
            {
                int n = is.read(buf);
                if (n < 0) break;
                bytes.write(buf, 0, n);
            }
            // toString() decodes with the platform default charset. The stream is left open.
            s = bytes.toString();
        }
        catch (IOException e)
        {
        }
        // On an I/O error the result is null, even if some bytes were read.
        return s;
    }

    /**
     * Reads all data from given input stream and returns the byte array.
     * @param is	the input stream
     * @return		resulting byte array; in case of error it holds the data read so far
     */
    public static byte[] readAllBytes(InputStream is)
    {
        if (is == null) throw new IllegalArgumentException("Strram must not be null");
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        // copyStream swallows I/O errors, so a failure shows only as a shorter array.
        copyStream(is, baos);
        return baos.toByteArray();
    }

    /**
     * Copies data from input stream to output stream until end of input or I/O error.
     * @param is	the input stream
     * @param os	the output stream
     */
    public static void copyStream(InputStream is, OutputStream os)
    {
        if (is == null) throw new IllegalArgumentException("Input stream must not be null");
        if (os == null) throw new IllegalArgumentException("Output stream must not be null");

        // Neither stream is closed or flushed here; that is left to the caller.
        byte[] buf = new byte[256];
        try
        {
            for (;;)
            {
                int n = is.read(buf);
                if (n < 0) break;
                os.write(buf, 0, n);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Returns the map constructed from lines of given input stream. Each line must be in format: <code>key:value</code>.
     * @param is	the input stream to be read
     * @return		the map
     */
    public static Map<String, String> readMap(InputStream is)
    {
        final Map<String, String> res = new HashMap<String, String>();
        final String[] ss = readLines(is);
        // An unreadable stream gives an empty map, not null.
        if (ss == null) return res;

        for (String s : ss)
        {
            // Every colon splits, and only the first two parts are kept: " a : b " gives key "a"
            // and value "b". A line such as "key:" splits into one part and is skipped. A repeated
            // key keeps the last value.
            final String[] splitted = s.split(":");
            if (splitted.length >= 2)
            {
                for (int i = 0; i < splitted.length; ++i) splitted[i] = splitted[i].trim();
                res.put(splitted[0], splitted[1]);
            }
        }

        return res;
    }

    /**
     * Returns null when the file cannot be opened, whereas the stream overload returns an empty
     * map when reading fails. readLines closes the stream.
     */
    public static Map<String, String> readMap(File file) {
        Map<String, String> map = null;
        try {
            map = readMap(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }

        return map;
    }

    /**
     * Returns the extension for given file.
     *
     * @param file	the filename
     * @return		the file extension
     */
    public static String getExtension(String file) {
        if (file == null) return null;

        int index = file.lastIndexOf('.');
        // The extension keeps its dot, and only the last dot counts: "a.tar.gz" gives ".gz" and
        // "README" gives "".
        return index == -1 ? "" : file.substring(index);
    }

    /**
     * Returns the base filename for given file. The filename base doesn't include the extension.
     *
     * @param file	the filename
     * @return		the base of the filename
     */
    public static String getBaseName(String file) {
        if (file == null) return null;

        int index = file.lastIndexOf('.');
        // Cuts at the last dot: "a.tar.gz" gives "a.tar".
        return index == -1 ? file : file.substring(0, index);
    }

    /**
     * Copies whole file to a new file
     *
     * @param sourceFile soure file
     * @param destFile desination file
     * @throws IOException in case of I/O error
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // If createNewFile returns false, the copy ends with an IOException that carries no
        // message.
        if (!destFile.exists()) {
            if (!destFile.createNewFile()) {
                throw new IOException();
            }
        }

        FileInputStream source = null;
        FileOutputStream destination = null;

        try {
            source = new FileInputStream(sourceFile);
            FileChannel sourceChannel = source.getChannel();
            // Opening the FileOutputStream truncates any existing content, so the copy replaces
            // it.
            destination = new FileOutputStream(destFile);
            // The whole source is transferred from position 0, with its size measured when this
            // line runs.
            destination.getChannel().transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Generates random name for a file.
     *
     * @param prefix		file prefix (before random part)
     * @param extension	file extension (together with dot)
     * @return				the name of the file
     */
    public static String getRandomName(String prefix, String extension) {
        // A null prefix or extension counts as empty. The extension must carry its own dot.
        prefix = prefix == null ? "" : prefix;
        extension = extension == null ? "" : extension;
        String randomPart = Strings.randomString();
        return new StringBuilder(prefix).append(randomPart).append(extension).toString();
    }
}
