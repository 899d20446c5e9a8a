/*
 * Serves one client connection. It reads framed requests from the socket, has NSJavaObjectUtility
 * convert each payload according to the opcode, and writes the result back in the same frame
 * layout. run opens data streams over the socket and then loops on readAndWriteMessage. Each
 * exchange chains readHeader, the payload read, the conversion, createResponseData and
 * writeMessageToSocket. The streams and the socket are instance fields shared by these methods;
 * closeConnection nulls them and interrupts the running thread so the loop in run stops. Frames in
 * both directions start with three big-endian 4-byte ints: total size, opcode and payload size.
 */
package com.dorrerio.nsobject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

import pac1.Bean.Log;

/**
 * Takes one socket per instance and runs as a Runnable, so each accepted connection can be served
 * on its own thread.
 */
public class NSJavaObjectRequestHandler implements Runnable
{
  private static final String className = "NSJavaObjectRequestHandler";
  /**
   * Any value above zero turns on debug logging, and those logs include the raw payload and
   * response text.
   */
  private int debugLevel = 0;
  private Socket clientSocket = null;
  private OutputStream os = null;
  private InputStream is = null;

  private Thread nsObjectThread = null;

  private DataInputStream dis = null;
  private DataOutputStream dos = null;

  public NSJavaObjectRequestHandler(Socket clientSocket, int debugLevel) 
  {
    Log.debugLogAlways(className, "NSJavaObjectRequestHandler", "", "", "Constructor Started with Parameters: debugLevel =" + debugLevel + ", clientScoket = " + clientSocket);
    this.debugLevel = debugLevel;
    this.clientSocket = clientSocket;
  }

  @Override
  public void run() 
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className, "run", "", "", "Method Started");
 
    try
    {  
      // If the streams cannot be opened, closeConnection sets this thread's interrupt flag. The
      // check at the top of the loop then returns before any read touches the null streams.
      if(!openInputOutputStream())
        closeConnection();
      
      // One iteration handles one request and its response. The loop ends only on an interrupt, a
      // failed exchange or a thrown exception.
      while(true)
      {  
        if(Thread.currentThread().isInterrupted())
          return;

        if(debugLevel > 0)
          Log.debugLogAlways(className, "run", "", "", "Reading Message from Client");

        if(!readAndWriteMessage())
        {
          Log.errorLog(className, "run", "", "", "Error in reading and writing message from socket");
          // Closing also sets the interrupt flag, but the break leaves the loop directly anyway.
          closeConnection();                 
          break;
        }
      }
    }  
    catch (Exception e)
    {
      Log.stackTraceLog(className ,"run", "", "", "Exception in running thread", e);
    }
  }

  /**
   * Wraps the socket streams in Data streams so the header ints are read and written in big-endian
   * order. Returns false instead of throwing when the socket is null or its streams cannot be
   * obtained.
   */
  private boolean openInputOutputStream()
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className, "openInputOutputStream", "", "", "Method Started");
    try
    {
      os = clientSocket.getOutputStream();
      is =  clientSocket.getInputStream();

      dos = new DataOutputStream(os);
      dis = new DataInputStream(is);

      if(debugLevel > 0)
        Log.debugLogAlways(className, "openInputOutputStream", "", "", "Input/output stream are opened for clientSocket  "+ clientSocket + ", Client Socket Address = "+clientSocket.getRemoteSocketAddress());
      return true;      
    }
    catch (IOException e)
    {
      Log.stackTraceLog(className , "openInputOutputStream", "", "", "Exception in getting input/outpustream", e);
    }
    catch (NullPointerException e)
    {
      Log.stackTraceLog(className, "openInputOutputStream", "", "", "Exception in creating input/outpustream, client socketmay be null", e);
    }
    return false;
  }

  /**
   * Closes the data streams, the raw streams and then the socket, nulling each one, so a second
   * call does nothing except interrupt again. Interrupting the current thread is how run learns to
   * stop. Both calls in run happen on the handler's own thread, which is what this depends on.
   */
  private void closeConnection()
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className, "closeConnection", "", "", "Method Started:");
    try 
    {
     if (dos != null)
      {
       dos.close();
       os.close();
       dos = null;
       os = null;
      }
     if (dis != null)
      {
       is.close();
       dis.close();
       dis = null;
       is = null;
      }
     if (clientSocket != null)
      {
        clientSocket.close();
        clientSocket = null;
      }
     Thread.currentThread().interrupt();
    }
    catch (Exception e)
    {
      Log.stackTraceLog(className ,"closeConnection", "", "", "Exception in closing scoket connection", e);
     }
   }
	
  public void setNsObjectThread(Thread nsObjectThread) 
  {
    this.nsObjectThread = nsObjectThread;
  }

  public Thread getNsObjectThread() 
  {
    return nsObjectThread;
  }
 
  /**
   * Handles one exchange and returns false when no response could be built or written, which makes
   * run close the connection. If the buffer reports a conversion error while a response still
   * exists, the error is only logged and true is returned: nothing is sent for that request and
   * the connection stays open.
   */
  private boolean readAndWriteMessage()
  {
    if(debugLevel > 0)
      Log.debugLogAlways(className ,"readAndWriteMessage", "", "", "readAndWriteMessage method started");
    try
    {
      // Collects error text from the converter; an empty buffer means the conversion succeeded.
      StringBuffer buffer = new StringBuffer();
      byte[] response=readObjectAndPassToConverter(buffer);
      if(response == null)
      {
        Log.errorLog(className , "readAndWriteMessage", "", "", "Response buffer is getting null");
        return false;
      }

      if(buffer.toString().equals("")) 
      {
        if(writeMessageToSocket(response))
        {
          if(debugLevel > 0)
            Log.debugLogAlways(className , "readAndWriteMessage", "", "", "response buffer successfully written into socket:");
        }
        else
        {
          Log.errorLog(className , "", "", "", "Error in writing into socket");
          return false;
        }
      }
      else
        Log.errorLog(className , "readAndWriteMessage", "", "", "Error in converting data due to :"+buffer); 
      return true; 
     }
     catch(Exception e)
     {
       Log.stackTraceLog(className , "readAndWriteMessage", "", "", "Exception in writing socket", e);
     }
     return false;
   }

  /**
   * Reads the 12-byte header as three big-endian ints and returns them as [totalSize, opcode,
   * objectSize]; callers index the list by these positions. Only objectSize drives the payload
   * read, while totalSize is just logged. Returns null if the peer closes the socket. It also
   * returns null if the stream ends before 12 bytes arrive, because EOFException lands in the
   * general catch.
   */
  private ArrayList<Integer> readHeader()
  {
      if(debugLevel > 0)
        Log.debugLogAlways(className , "readHeader", "", "", "Method Started");
      try
      {
        int totalSize = dis.readInt();
        int opcode = dis.readInt();
        int objectSize = dis.readInt();
        if(debugLevel > 0)
          Log.debugLogAlways(className , "readHeader", "", "", "Read Header: TotalSize = "+totalSize+", Opcode = "+opcode+", Object Size = "+objectSize);

	ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(totalSize);
        list.add(opcode);
        list.add(objectSize);

        if(debugLevel > 0)
          Log.debugLogAlways(className , "readHeader", "", "", "Returned List = " + list);

        return list;
      }
      catch(SocketException e)
      {
        Log.errorLog(className , "readHeader", "", "", "Connection Closed from other side");
        Log.stackTraceLog(className , "readHeader", "", "", "Exception in reading", e);
        return null;
      }
      catch(Exception e)
      {
        Log.stackTraceLog(className , "readHeader", "", "", "Exception in  reading header", e);
        return null;
      }
    }

    /**
     * Splits an int into four bytes, most significant first, to match DataInputStream.readInt on
     * the reading side; 300 (0x12C) becomes {0, 0, 1, 44}.
     */
    public static final byte[] intToByteArray(int value) 
    {
      return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
    }

    // header = 12 bytes , 4 bytes = total size,  4 byte = opcode, 4 byte = object buffer size , then object

    public byte[] createResponseData (int opcode, byte[] objectBuffer) 
    {
      // Builds an outgoing frame for the given opcode and payload. Returns null on any failure,
      // including a null objectBuffer.
      if(debugLevel > 0)
        Log.debugLogAlways(className , "createResponseData", "", "", "Method Started with parameter with opcode:"+opcode+ "object buffer ="+Arrays.toString(objectBuffer));
      try
      {
        byte[] objectLengthByteArray = intToByteArray(objectBuffer.length);
        byte[] opCodeByteArray = intToByteArray(opcode);
        // Counts 4 + 4 + payload bytes and leaves out the 4 bytes of the total-size field itself,
        // so a 20-byte payload gives totalSize 28 inside a 32-byte frame.
        int totalSize = opCodeByteArray.length + objectLengthByteArray.length + objectBuffer.length;
        if(debugLevel > 0)
        {
          Log.debugLogAlways(className , "createResponseData", "", "", "Total Size=" + totalSize + ", Object Buffer length = "+ objectBuffer.length +", objecLengthByteArray Length = "+ objectLengthByteArray.length + ", OpCode length = "+ opCodeByteArray.length);
        } 	
          
        byte[] totalSizeByteArray = intToByteArray(totalSize);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // This is a local stream over the in-memory buffer, separate from the socket's dos field
        // despite the shared name.
        DataOutputStream dos = new DataOutputStream(bout);

        dos.write(totalSizeByteArray);
        dos.write(opCodeByteArray);
        dos.write(objectLengthByteArray);
        dos.write(objectBuffer);
        dos.flush();

        byte[] content = bout.toByteArray();
        dos.close();
        bout.close();

        return content;
      }
      catch (Exception ex) 
      {
        Log.stackTraceLog(className , "createResponseData", "", "", "Error in creating response data", ex);
        return null;
      }
    }

    /**
     * Reads one full request payload, converts it and wraps the result with the request's own
     * opcode. Returns null when the header is missing, the stream ends early or the converter
     * returns null. It also returns null when the declared size cannot be allocated: a negative
     * size throws NegativeArraySizeException and a huge one can throw OutOfMemoryError, and both
     * are caught below.
     */
    private byte[] readObjectAndPassToConverter(StringBuffer errorOut)
    {
      if(debugLevel > 0)
        Log.debugLogAlways(className , "readObjectAndPassToConverter", "", "", "Method Started.");

      try
      {
        ArrayList<Integer> list = readHeader();
         if(list == null) 
          return null;
         // A declared size of 0 skips the read loop and passes an empty array to the converter.
         byte[]  data = new byte[list.get(2)];
         int count = 0;
         int totalBytesRead = 0;
         int sizeLeft = list.get(2); 
 
        if(debugLevel > 0)
            Log.debugLogAlways(className , "readObjectAndPassToConverter", "", "", "Going to read Object/XML.");

          // read may return fewer bytes than asked for, so the loop continues until objectSize
          // bytes are in. For a size of 10, a first read of 6 leaves sizeLeft at 4, and the next
          // read fills offsets 6 to 9.
          while(totalBytesRead < list.get(2))
          {
            count = dis.read(data, totalBytesRead, sizeLeft);  
            // stream ended before the whole object arrived
            if(count == -1)
            {
              Log.errorLog(className , "readObjectAndPassToConverter", "", "", "End of stream reached before whole object was read");
              return null;
            }
            if(debugLevel > 0)
             Log.debugLogAlways(className , "readObjectAndPassToConverter", "", "", "Number of Bytes Read = "+ count+", Data Read : "+ new String(data, totalBytesRead, count));

            if(count != -1)
            {
              totalBytesRead = totalBytesRead + count;
              sizeLeft = sizeLeft - count;
            }
            if(debugLevel > 0)
              Log.debugLogAlways(className , "readObjectAndPassToConverter", "", "", "Total Number of Bytes Read = "+totalBytesRead+", Remaining Size =  "+sizeLeft);
          }
           
           if(debugLevel > 0)
            Log.debugLogAlways(className, "readObjectAndPassToConverter", "", "", "No of Bytes Read= "+ totalBytesRead + ", Data = "+ new String(data, 0, data.length));
          
          NSJavaObjectUtility util = new NSJavaObjectUtility(debugLevel);
          // list.get(1) is the opcode; it picks the conversion direction and is echoed in the
          // response header.
          byte[] returnBytes = util.getObjectBasedType(list.get(1), data, errorOut);
          if(returnBytes == null)
            return null;
          else
            return createResponseData(list.get(1), returnBytes);
        }
       catch(IOException e)
       {
         Log.stackTraceLog(className, "readObjectAndPassToConverter", "", "",  "Excetpion in reading from stream", e);
       }
       catch(Exception | OutOfMemoryError e)
       {
         Log.stackTraceLog(className ,"readObjectAndPassToConverter", "", "", "Exception in readObjectAndPassToConverter", e);
       }
       return null;
     }
   
     /**
      * Writes the whole frame and flushes so the client gets it without waiting for more output. A
      * false result makes the caller close the connection.
      */
     private boolean writeMessageToSocket(byte[] response)
     {
       if(debugLevel > 0)
        Log.debugLogAlways(className, "writeMessageToSocket", "", "", "Sending Response buffer " +new String(response, 0, response.length)+" Response Length = "+response.length);

	  try
	  {
	      dos.write(response);
              dos.flush(); 
	      return true;
	  }
	  catch(Exception e)
	  {
	      Log.stackTraceLog(className,"writeMessageToSocket", "", "", "Exception in writing into socket", e);
	   }
	  return false;
   }
}
