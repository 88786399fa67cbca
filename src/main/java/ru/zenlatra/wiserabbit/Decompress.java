/*
 * Extracts ZIP archives into a folder in two ways: unzip reads the entries itself with
 * java.util.zip, while unzipFile hands the whole job to zip4j's ZipFile.extractAll. Both print the
 * stack trace of a failure and then rethrow it to the caller.
 */
package ru.zenlatra.wiserabbit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Decompress {
	 
	/**
	 * Size in bytes of the copy buffer and of both buffered streams.
	 */
	private static final int BUFFER_SIZE = 4096;
 
	// Распаковывание
	public static void unzip(String zipFile, String location) throws IOException
	{
	    int size;
	    byte[] buffer = new byte[BUFFER_SIZE];
	    
	    try {    
	         File f = new File(location);
	         if(!f.isDirectory()) {
	             f.mkdirs();
	         } 
	         ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));        
	         try {
	         	ZipEntry ze = null;
	         	while ((ze = zin.getNextEntry()) != null) {
	                 // записи с переходом в родительскую папку пропускаем
	                 boolean outside = false;
	                 // Splits on both slash and backslash, so a name such as "x\..\y" is caught as
	                 // well, and the whole entry is then skipped.
	                 for (String part : ze.getName().split("[/\\\\]")) {
	                     if (part.equals("..")) {
	                         outside = true;
	                     }
	                 }
	                 if (outside) {
	                     continue;
	                 }

	                 // The entry name is appended directly, so location must end with a path
	                 // separator; with "out/" and entry "a/b.txt" the target is "out/a/b.txt".
	                 String path = location + ze.getName();
	 
	                 if (ze.isDirectory()) {
	                     File unzipFile = new File(path);
	                     if(!unzipFile.isDirectory()) {
	                         unzipFile.mkdirs();
	                     }
	                 }
	                 else {
	                     // an archive may hold no entry for the folder of a file
	                     new File(path).getParentFile().mkdirs();
	                     FileOutputStream out = new FileOutputStream(path, false);
	                     BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
	                     try {
	                         // read returns -1 at the end of the current entry, not of the
	                         // archive, so this loop copies exactly one file.
	                         while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
	                             fout.write(buffer, 0, size);
	                         }
	                         
	                         zin.closeEntry();
	                     }
	                     finally {
	                         fout.flush();
	                         fout.close();
	                     }
	                 }
	             }
	         }
	         finally {
	         	zin.close();
	         }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	// Rethrowing the caught Exception still fits the IOException clause, because the
	    	// compiler sees that the try block throws only IOException besides unchecked
	    	// exceptions.
	    	throw e;
	    }
	}
	
	public static void unzipFile(String zipFileName, String location) throws ZipException
	{
		try {
		    ZipFile zipFile = new ZipFile(zipFileName); 
		    zipFile.extractAll(location);
		} catch (ZipException e) {
		    e.printStackTrace();
		    throw e;
		} 
	}
}
