/*
 * Converts between XStream XML and Java serialization bytes in either direction, chosen by an
 * opcode. getObjectBasedType is the entry point. Opcode 1 decodes the bytes as XML text and hands
 * them to xmlToSerializedJavaObject; opcode 2 deserializes one object and hands it to
 * getXMLObject. Caught failures append a message to the caller's errorOut buffer and normally
 * yield a null result. Text and bytes are converted with the platform default charset.
 */
package com.dorrerio.nsobject;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import pac1.Bean.Log;

public class NSJavaObjectUtility 
{
  public String className = "NSJavaObjectUtility";
  /**
   * Above 0 logs sizes and timings; above 1 also logs the full XML and byte contents.
   */
  int debugLevel = 0;

  public NSJavaObjectUtility(int debugLevel)
  {
    this.debugLevel = debugLevel;
  }

  /**
   * Serializes any object graph to XStream's XML form and returns its bytes. On failure it returns
   * null and appends a message to errorOut.
   */
  private byte[] getXMLObject (Object object, StringBuffer errorOut) 
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className, "getXMLObject", "", "", "method called");
    try 
    {   	
      XStream xstream = new XStream();
      String tempXml = xstream.toXML(object);
      if(debugLevel > 0)
        Log.debugLogAlways(className, "getXMLObject", "", "", "After converting object into xml format, xml object size = "+tempXml.length());
      if(debugLevel > 1)
        Log.debugLogAlways(className, "getXMLObject", "", "", "Following are the putput of object:\n"+tempXml);
      return tempXml.getBytes();
    } 
    catch(Exception e) 
    {
        errorOut.append("Error in createing xml format of object, Please see error log...");
        Log.stackTraceLog(className, "getXMLObject", "", "", "Error in createing xml format of object:" , e);
        return null;
    }
  }

  /**
   * Rebuilds an object from XStream XML and writes it with ObjectOutputStream, so the result
   * starts with the serialization stream header and holds exactly one object. Returns null with an
   * errorOut message if the XML cannot be parsed or the rebuilt object is not Serializable.
   */
  public byte[] xmlToSerializedJavaObject (String xml,StringBuffer errorOut) 
  {
    try 
    {  
      if(debugLevel > 0)
        Log.debugLogAlways(className, "xmlToSerializedJavaObject", "" , "", "method called");
      if(debugLevel > 1)
        Log.debugLogAlways(className, "xmlToSerializedJavaObject", "" , "", "Need to convert following xml into serialized object:\n"+xml+"\n");
      XStream xstream = new XStream();
      Object obj = xstream.fromXML(xml);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bout);
      oos.writeObject(obj);
      oos.flush();

      // toByteArray returns a copy of the buffer, so closing the streams afterwards does not
      // affect the result.
      byte[] objBuf = bout.toByteArray();
      oos.close();
      bout.close();

      if(debugLevel > 0)
        Log.debugLogAlways(className, "xmlToSerializedJavaObject" , "" , "", "After conversion xml to serialized obeject, then oject size = "+objBuf.length);
      if(debugLevel > 1)
        Log.debugLogAlways(className, "xmlToSerializedJavaObject" , "" , "", "After conversion xml into serialized object is following:\n"+ new String(objBuf) + "\n");
      	
      return objBuf;			
    } 
    catch (Exception ex) 
    {
      errorOut.append("Caught Exception in converting xml to object, Please see error log...");
      Log.stackTraceLog(className, "xmlToSerializedJavaObject" , "" , "", "Caught Exception in converting xml to object", ex);
    }

    return null;
  }

  /**
   * Returns the converted bytes, or null. errorOut is only appended to and never cleared, so each
   * request needs an empty buffer for its emptiness to mean success.
   */
  public byte[] getObjectBasedType( int opcode, byte [] src, StringBuffer errorOut)
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className, "getObjectBasedType", "", "" , "method called, Opcode = "+opcode+", Byte Length = "+src.length);

    byte[] objBuf = null;
    if(debugLevel > 1)
      Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Recieve byte buffer  from client :\n "+ new String(src) + "\n");
    try
    {	
      if(opcode == 1)
      {
	// Opcode 1: the payload is XML text.
	String xmlStr = new String(src);
         long startTime = System.currentTimeMillis();
        if(debugLevel > 0)
          Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Creating xml to object for opcode =  "+opcode);
        objBuf=  xmlToSerializedJavaObject(xmlStr, errorOut);
        if(debugLevel > 0)
          Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Total time taken (in secs )in converting xml to object = "+ ((double)(System.currentTimeMillis() - startTime)) / 1000 +" secs.");
       }
      else if(opcode == 2)
      {
        if(debugLevel > 0)
          Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Creating object to xml for opcode =  "+opcode);

        long startTime = System.currentTimeMillis();
        Object obj = null;

        ByteArrayInputStream bin = new ByteArrayInputStream(src);
        ObjectInputStream objectIn = new ObjectInputStream(bin);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(); 

       // Only one object is converted. A successful read falls through to the XML step and the
       // final break. EOF, I/O and missing-class errors break out with objBuf still null.
       while (true)
       {
        try
        {
          if(debugLevel > 0)
            Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Frist converting bytes into  object opcode =  "+opcode);
          obj = objectIn.readObject();
          if(debugLevel > 0)
            Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Read object is from file is completed. Opcode =  "+opcode);
        }    
        catch (EOFException e)
        {
          errorOut.append("EOF found, in converting byte to object. Please see error log...");
          Log.stackTraceLog(className, "getObjectBasedType", "" , "", "EOF found, in converting byte ("+src.length+") to object. Please see error log...", e);
          break;
        }
        catch(OptionalDataException e)
        {
          if(debugLevel > 1)
            Log.debugLogAlways(className, "getObjectBasedType", "" , "", "Caught OptionalDataException, Skipping 1 byte and will try to again read object");
          // Primitive data sits where an object was expected, so one byte is consumed and kept in
          // bOut, and the read is retried past it. If this readByte hits the end, its EOFException
          // escapes the loop to the outer catch.
          bOut.write(objectIn.readByte());
          continue;  
        }
        catch(IOException e)
        {
          errorOut.append("Caught exception in converting byte to object. Please see error log...");
          Log.stackTraceLog(className, "getObjectBasedType", "" , "","Caught exception in converting byte ("+src.length+") to object", e);
          break;
        }
        catch(ClassNotFoundException e)
        {
         e.printStackTrace();
         errorOut.append("Class definition is not found of given serialized object. Please see error log...");
         Log.stackTraceLog(className, "getObjectBasedType", "" , "","Class definition is not found of given serialized object byte  ("+src.length+")", e);
         break;
       } 
      // Holds the bytes skipped while looking for an object; they are logged both as text and as
      // hex.
      byte[] bytes = bOut.toByteArray();
      if(bytes != null && bytes.length > 0)
      {
        Log.debugLog(className, "getObjectBasedType", "", "", "Skipped Bytes are = [" + new String(bytes)+"], Length = "+ bytes.length);
        Log.debugLog(className, "getObjectBasedType", "", "", "Skipped Bytes are = [" + toHexString(bytes)+"]");
      }
      bOut.close();
      objBuf = getXMLObject(obj, errorOut);
      if(debugLevel > 0)
        Log.debugLogAlways(className, "getObjectBasedType", "", "" , "Total time taken (in secs )in converting object to xml = "+((double)(System.currentTimeMillis() - startTime)) / 1000 +" secs.");
      break;
    }
  } 
  else
  {
    errorOut.append("Data conversion would not be done because of invalid opcode = "+opcode);
    Log.errorLog(className, "getObjectBasedType" , "", "","Data conversion would not be done because of invalid opcode = "+opcode);
    }
     }
     catch(Exception e)
     {
      errorOut.append("Caught Exceptio in retrive object, Opcode =  "+opcode);
      Log.stackTraceLog(className, "getObjectBasedType", "" , "", "Caught Exceptio in retrive object byte ("+src.length+"), Opcode =  "+opcode, e);
     }
    return objBuf;
  }
	
  /**
   * Formats each byte as unsigned lowercase hex without zero padding, followed by a space; {10,
   * -1} gives "a ff ".
   */
  public static String toHexString(byte[] bytes)
  {
      StringBuilder sb = new StringBuilder();
      for(int i=0;i<bytes.length;i++)
          sb.append(String.format("%x", bytes[i]) + " ");
 
      return sb.toString();
  }
}
