/*
 * Reads and writes plain text files through static helpers that each take a File. read joins every
 * line into one string, while readlineTolist keeps each line as a list entry. write_overwrite and
 * write_append only pass to the private write, with a false or true append flag, when the file
 * already exists and is writable; files are never created here, so a missing file gives false.
 * delete_file follows the same exists-and-writable check.
 */
package com.teltario.atd.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TXT_HANDLER {

    public static final long serialVersionUID = 1L;

    // read the whole file into one string (line breaks are dropped)
    public static String read(File pFile) throws Exception {
        BufferedReader tmpBufferedReader = null;
        StringBuilder tmpReadStr = null;

        try {
            tmpReadStr = new StringBuilder();
            // Any exception from opening or reading propagates to the caller; the finally block
            // still closes the reader if it was opened.
            tmpBufferedReader = new BufferedReader(new FileReader(pFile.getAbsoluteFile()));
            String tmpStrLine = "";
            // An empty file gives an empty string here, because the loop body never runs.
            while ((tmpStrLine = tmpBufferedReader.readLine()) != null) {
                tmpReadStr.append(tmpStrLine);
            }
        } finally {
            if (tmpBufferedReader != null) tmpBufferedReader.close();
        }
        return tmpReadStr.toString();
    }

    // read Line to List string
    public static List<String> readlineTolist(File pFile) throws Exception {
        BufferedReader tmpBufferedReader = null;
        List<String> tmpReadStr = null;

        try {
            tmpReadStr = new ArrayList<String>();
            tmpBufferedReader = new BufferedReader(new FileReader(pFile.getAbsoluteFile()));
            String tmpStrLine = "";
            while ((tmpStrLine = tmpBufferedReader.readLine()) != null) {
                tmpReadStr.add(tmpStrLine);
            }
        } finally {
            if (tmpBufferedReader != null) tmpBufferedReader.close();
        }
        return tmpReadStr;
    }

    // Write complete pattern by a single overwrite
    public static boolean write_overwrite(File pFile, String text) throws Exception {
        // Returns false without writing when the file is missing or not writable.
        if (pFile.exists() && pFile.canWrite()) return write(pFile, text, false);

        return false;
    }

    // Write complete pattern by a single append
    public static boolean write_append(File pFile, String text) throws Exception {
        if (pFile.exists() && pFile.canWrite()) return write(pFile, text, true);

        return false;
    }

    // delete file
    public static boolean delete_file(File pFile) throws Exception {
        boolean bRet = false;
        // False covers three cases: the file is missing, it is not writable, or File.delete itself
        // fails.
        if (pFile.exists() && pFile.canWrite()) if (pFile.delete()) bRet = true;
        return bRet;
    }

    private static boolean write(File pFile, String text, boolean writeFlag) throws Exception {
        FileWriter fWriter = null;
        PrintWriter pWriter = null;

        // This check repeats the callers' test, so write also returns false for a missing file
        // when called directly.
        if (pFile.exists()) {
            try {
                // A true writeFlag appends after the existing content; false truncates the file
                // first.
                fWriter = new FileWriter(pFile, writeFlag);
                pWriter = new PrintWriter(fWriter);

                pWriter.write(text);
            } catch (Exception e) {
                // Any failure is rethrown wrapped in a plain Exception, so callers only see the
                // cause through getCause.
                throw new Exception(e);
            } finally {
                // close the PrintWriter before the FileWriter it wraps
                try {
                    if (pWriter != null) pWriter.close();

                    if (fWriter != null) fWriter.close();
                } catch (Exception e) {
                    throw new Exception(e);
                }
            }

            // True is reached only after the text was written and both writers closed without an
            // exception.
            return true;
        }

        return false;
    }

}
