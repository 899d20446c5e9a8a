/*
 * Reads a whole input file into memory, passes the bytes to NSJavaObjectUtility to encode or
 * decode them, and writes the result to a new output file, optionally echoing it to standard
 * output. main sets the order: parseOpt fills the option fields and checks the files, then
 * generateObjectFileBasedOnType reads, converts and writes. Errors found during conversion are
 * appended to one shared StringBuffer instead of being thrown, and main prints either that text or
 * a success message. A bad option or file problem ends the process through usage.
 */
package com.dorrerio.nsobject;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pac1.Bean.Log;

public class NsObjectTool {

  /**
   * Passed as the first argument of every Log call so log lines name this class.
   */
  public String className = "NsObjectTool";
  private String inputfileName;

  /**
   * Public because main reads it after parsing to print the success message.
   */
  public String outPutFileName;
  public boolean enableConsole = false;

  private int debugLevel = 0;
  /**
   * Stays -1 until parseOpt sets it to 1 or 2, and is passed unchanged to the utility.
   */
  private int convertType = -1;

  /**
   * Each failed check calls usage, which exits, so a later check runs only if the earlier ones
   * passed. Requiring that the output file not exist means an existing file is never overwritten.
   */
  public void validateFiles() {
    if (debugLevel > 0)
      Log.debugLogAlways(className, "validateFiles", "", "", "method called");

    try {
      File file = new File(inputfileName);
      if (!file.exists()) {
        Log.errorLog(className, "validateFiles", "", "", "Given input file(" + inputfileName + ") is not exist.Please check again...");
        usage("Given input file(" + inputfileName + ") is not exist.Please check again...");
      }

      if (file.isDirectory()) {
        Log.errorLog(className, "validateFiles", "", "", "Inpute File(" + inputfileName + ") is a directory. Please give correct file...");
        usage("Inpute File(" + inputfileName + ") is a directory. Please give correct file...");
      }

      file = new File(outPutFileName);
      if (file.exists()) {
        Log.errorLog(className, "validateFiles", "", "", "Output file (" + outPutFileName + ") is already exist.Please check again.");
        usage("Output file (" + outPutFileName + ") is already exist.Please check again.");
      }
      if (file.isDirectory()) {
        Log.errorLog(className, "validateFiles", "", "", "Output File(" + outPutFileName + ") is a directory. Please give correct file...");
        usage("Output File(" + outPutFileName + ") is a directory. Please give correct file...");
      }
    } catch (Exception e) {
      Log.stackTraceLog(className, "validateFiles", "", "", "e.getMessage()", e);
      e.printStackTrace();
      usage(e.getMessage());
    }
  }

  private void parseOpt(String[] argv) {
    try {
      int c;
      int encodeOpt = 0, decodeOpt =0 ;

      boolean levelSet = false;
      boolean inputfileSet = false;
      boolean outputfileSet = false;
      int cc = 0;
      LongOpt[] longOptions = new LongOpt[17];

      longOptions[cc++] = new LongOpt("level", LongOpt.REQUIRED_ARGUMENT, null, 'l');
      longOptions[cc++] = new LongOpt("inputFile", LongOpt.REQUIRED_ARGUMENT, null, 'i');
      longOptions[cc++] = new LongOpt("outputFile", LongOpt.REQUIRED_ARGUMENT, null, 'o');

      // In the short-option string, i, o and l take an argument (the colon), while c, e and d are
      // plain flags; the three long names map to the same characters.
      Getopt g = new Getopt("NsObjectTool", argv, "i:o:l:ced", longOptions);

      // getopt returns -1 once the options are used up. An unrecognised option comes back as '?',
      // which no case matches, so it is skipped.
      while ((c = g.getopt()) != -1) {
        switch (c) {
          case 'i':
            // The flag is passed in before it is set, which lets getAndCheckOptArg reject a second
            // -i.
            inputfileName = getAndCheckOptArg(inputfileSet, c, g);
            inputfileSet = true;
            break;

          case 'e':
            encodeOpt = 1;
            break;

          case 'd':
            decodeOpt = 1;
            break;

          case 'c':
            enableConsole = true;
            break;

          case 'o':
            outPutFileName = getAndCheckOptArg(outputfileSet, c, g);
            outputfileSet = true;
            break;

          case 'l':
            try {
              // A non-numeric level such as "-l abc" falls back to 0, which turns debug logging
              // off; levelSet still becomes true, so a repeated -l is rejected.
              debugLevel = Integer.parseInt(getAndCheckOptArg(levelSet, c, g));
            } catch (Exception e) {
              debugLevel = 0;
            }
            levelSet = true;
            break;
        }
      }

      if (!inputfileSet) //If mandatory option is not spacsified
        usage("input File Name [-i] is Mandatory option");

      if (!outputfileSet) //If mandatory option is not spacsified
        usage("output File Name [-o] is Mandatory option");

      if (encodeOpt != 0 &&decodeOpt != 0)
        usage("Both option [-e] and [-d] can not use at a time");

      if (encodeOpt == 0 &&decodeOpt == 0) //If mandatory option is not spacsified
        usage("Atleast option [-e] or [-d] is Mandatory option");
      // 1 = encode, 2 = decode
      if(encodeOpt != 0)
        convertType=1;
      else
        convertType=2;
      
      // Runs only after every option check has passed, so both file names are known to be set.
      validateFiles();

    } catch (Exception e) {
      e.printStackTrace();
      usage(e.getMessage());
    }
  }

  /**
   * An argument that starts with '-' is treated as another option. For example, "-i -o out" is
   * rejected instead of using "-o" as the input name.
   */
  private String getAndCheckOptArg(boolean optionSet, int option, Getopt g) {
    if (optionSet)
      usage("Duplicate " + (char) option + " option.");

    String opt = g.getOptarg();
    if (opt == null || opt.startsWith("-"))
      usage("Invalid option argument - " + opt + ", for option " + (char) option);

    return opt;
  }

  /**
   * Terminates the JVM, so no caller continues past a failed check.
   */
  private void usage(String msg) {
    System.out.println(msg);
    System.exit(0);
  }

  /**
   * On a read failure it returns null and appends a message to error; the caller treats null as
   * the signal to stop.
   */
  private byte[] readFileContentIntoByteArray(StringBuffer error) {
    
    if (debugLevel > 0) {
      Log.debugLogAlways(className, "readFileContentIntoByteArray", "", "", "method called");
    }
    
    if (debugLevel > 0)
      Log.debugLogAlways(className, "readFileContentIntoByteArray", "", "", "Reading object file - " + inputfileName);

    File f = new File(inputfileName);
    FileInputStream fileStream = null;
    // The buffer is sized from the file length and filled completely, however many reads it takes.
    byte[] buff = new byte[(int) f.length()];
    try {
      fileStream = new FileInputStream(f);
      new DataInputStream(fileStream).readFully(buff);
      fileStream.close();
      // Setting the stream to null after closing it keeps the finally block from closing it a
      // second time.
      fileStream = null;
    } catch (IOException ioe) {
      Log.stackTraceLog(className, "readFileContentIntoByteArray", "", "", "Error in reading file - " + inputfileName, ioe);
      error.append("Error in reading file - " + inputfileName);
      return null;
    } finally {
      try {
        if (fileStream != null)
          fileStream.close();
      } catch (IOException e) {
      }
    }
    return buff;
  }
  
  
  /**
   * The error buffer is passed down so the read step and the utility can add messages to it. main
   * ignores the boolean result and decides success from the error text alone.
   */
  public boolean generateObjectFileBasedOnType(StringBuffer error){
    try{
      
      if(debugLevel > 0)
        Log.debugLogAlways(className, "generateObjectFileBasedOnType", "", "", "method called.");

      
      NSJavaObjectUtility util = new NSJavaObjectUtility(debugLevel);
      byte [] rawContent = readFileContentIntoByteArray(error);
      if(rawContent == null){
        return false;
      }
      byte [] convertedContent = util.getObjectBasedType(convertType, rawContent, error);
      if(convertedContent == null){
        return false;
      }
      writeOutputFile(convertedContent,error);
      // Console output happens only after the file has been written.
      if(enableConsole){
        writeConsole(convertedContent);
      }
    return true;
    }catch(Exception e){
      Log.stackTraceLog(className, "generateObjectFileBasedOnType", "", "", "Error in generating file - " + outPutFileName, e);
      error.append("Error in generating file - " + outPutFileName);
      return false;
    }    
  }
  
  /**
   * Exceptions here are only logged and never added to the error buffer, so a console failure
   * still counts as success.
   */
  private void writeConsole(byte[] fileContent) { 
    try {
      DataOutputStream dataOut =new DataOutputStream(System.out);
      dataOut.write(fileContent);
    } catch (Exception e) {
      Log.stackTraceLog(className, "writeConsole", "", "", "Caught Exception in writing output on cosole", e);
    }
  }
  private void writeOutputFile(byte[] fileContent ,StringBuffer error ) {
    
    if (debugLevel > 0) {
      Log.debugLogAlways(className, "writeOutputFile", "", "", "method called");
    }
    if (debugLevel > 0)
      Log.debugLogAlways(className, "writeOutputFile", "", "", "Writing in file - " + outPutFileName);
    File f = null;
    FileOutputStream fileStream = null;
    BufferedOutputStream fileBufStream = null;
    try {
      f = new File(outPutFileName);
      fileStream = new FileOutputStream(f);
      fileBufStream = new BufferedOutputStream(fileStream);
      fileBufStream.write(fileContent);
      // Closing the buffered stream first flushes its pending bytes into the file before the
      // underlying stream is closed.
      fileBufStream.close();
      fileStream.close();
      fileStream = null;
      fileBufStream = null;
    } catch (Exception e) {
      Log.stackTraceLog(className, "writeOutputFile", "", "", "Error in writing file - " + outPutFileName, e);
      error.append("Error in writing file - " +outPutFileName);
    } finally {
      try {
        if (fileStream != null)
          fileStream.close();
      } catch (IOException e) {
      }
    }
  }
  public static void main(String[] args) {
    NsObjectTool nsObj = new NsObjectTool();
    nsObj.parseOpt(args);
    StringBuffer error = new StringBuffer();
    nsObj.generateObjectFileBasedOnType(error);
    // An empty or whitespace-only buffer counts as success.
    if(!error.toString().trim().equals("")){
      System.out.println(error);
    }else{
      // The blank line separates the raw console dump, which may not end in a newline, from the
      // success message.
      if(nsObj.enableConsole){System.out.println("");}
      System.out.println("Output file("+nsObj.outPutFileName+") is created sucessfully.");
    }
  }
}
