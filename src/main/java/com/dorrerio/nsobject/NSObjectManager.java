/*
 * Runs a TCP server that hands each accepted connection to an NSJavaObjectRequestHandler on its
 * own thread. main parses the port and debug level into fields, then listener binds the server
 * socket and accepts connections forever, passing the debug level to every handler. If binding
 * fails, listener retries every five seconds and exits the process once the retry budget is used
 * up. If accepting fails, it closes the server socket and binds again.
 */
package com.dorrerio.nsobject;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.net.ServerSocket;
import java.net.Socket;

import pac1.Bean.Log;

public class NSObjectManager 
{
  private static final String className = "NSObjectManager";
  /**
   * Used when -p is absent or its value is not a valid integer.
   */
  private static final int DEFAULT_PORT = 7893;
  private static int port = DEFAULT_PORT;
  public int debugLevel = 0;
  private ServerSocket serverSocket = null; 


  /**
   * Prints the expected options and ends the process with status -1, so it never returns.
   */
  private void usage()
  {
    System.out.println("Usage :"+"NSObjectManager [-p port number] [-d debug level] "); 
    System.exit(-1);
  }

  /**
   * Reads -p/--port and -d/--debugLevel, and giving either option twice ends the process through
   * usage. A value that does not parse falls back to its default instead of failing. Other option
   * letters match no case and are ignored.
   */
  private void checkArgs (String[] args)
  {
    boolean portSpecified = false;
    boolean debugLevelSpecified = false;

    try 
    {
      LongOpt[]           longopts;
      Getopt              g;

      longopts = new LongOpt[]
      {
        new LongOpt ("port",	LongOpt.REQUIRED_ARGUMENT, null, 'p'),
        new LongOpt ("debugLevel",	LongOpt.REQUIRED_ARGUMENT, null, 'd')
      };

      g = new Getopt ("CavMonAgent", args, "p:d:", longopts);

      int c;
      try
      {
        while ((c = g.getopt ()) != -1)
        {
          switch (c)
          {
            case 'p':
            {
              if (portSpecified)
                usage();
              try
              {
                port = Integer.parseInt(g.getOptarg());
                Log.debugLogAlways(className, "parseOption", "", "", "Setting port = "+port);
              }
              catch(Exception e)
              {
                port = DEFAULT_PORT;
                Log.stackTraceLog(className, "parseOption", "", "", "Exception found in given port, so using default port "+DEFAULT_PORT+".", e);
              }
              portSpecified = true;
              break;
            }
            case 'd':
            {
              if (debugLevelSpecified)
                usage();
              try
              {
                debugLevel = Integer.parseInt(g.getOptarg());
                Log.debugLogAlways(className, "parseOption", "", "", "Setting debug level = "+debugLevel);
              }
              catch(Exception e)
              {
                debugLevel = 0;
                Log.stackTraceLog(className, "parseOption", "", "", "Exception found in given debug level, so using default level 0.", e);
              }
              debugLevelSpecified = true;
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        Log.debugLogAlways(className, "checkArgs", "", "","Exception-- "+e);
        System.exit(-1);
      }
    }
    catch(Exception e)
    {
      Log.debugLogAlways(className, "checkArgs", "", "","Exception-- "+e);
      System.exit(-1);
    }
  }

  /**
   * Closes the server socket if it is open and exits with status -1, so on the normal path the
   * caller never regains control.
   */
  private void stopNSObjectManager()
  {
    try
    {
      Log.debugLogAlways(className, "stopNSObjectManager", "", "", "Method called"); 
      System.out.println("NSObjectManager stopped.");

      if(serverSocket != null)
        serverSocket.close();

      serverSocket = null;
      System.exit(-1);
    }
    catch(Exception e)
    {
      Log.debugLogAlways(className, "stopNSObjectManager", "", "", "Exception--"+e.getMessage());
    }
  }

  private void listener()
  {
      // Retry budget for binding. The check uses the value before decrementing, so failures with
      // cnt at 5, 4, 3, 2 and 1 sleep and retry, and the sixth failed bind exits. The counter is
      // never reset, so failures after a later rebind draw on whatever is left.
      int cnt = 5;
      Socket socket = null;
      while(true)
      {  
        try
        {
           Log.debugLogAlways(className, "listener", "", "", "Method called. Creating NSObjectManager Socket. Port = "+port);
           this.serverSocket = new ServerSocket(port);
           System.out.println("NSObjectManager started successfully...");
         }
         catch(Exception e)
         {
           Log.debugLogAlways(className, "listener", "", "", "Exception--"+e);
           System.out.println("Exception is coming to start NSObjectManager for details see logs.");
  
           try 
           {
             if(cnt-- == 0) 
             {
               Log.debugLogAlways(className, "listener", "", "", "No more tries left. Exiting ...");
               stopNSObjectManager();
             }
             Log.debugLogAlways(className, "Listener", "", "", "Trying again after 5 seconds");
             Thread.sleep(5000);
           }
           catch (Exception e1)
           {
             Log.debugLogAlways(className, "listener", "", "", "Exception--"+e1);
    
           }
           continue;
         }  

        try
        {
           NSJavaObjectRequestHandler nsObjectRequestHandler = null;
           // Each connection gets a fresh handler and thread. The loop neither waits for nor keeps
           // them, so handlers run concurrently with each other and with accepting.
           while (true) 
           { 
             // ready to accept connection
             Log.debugLogAlways(className, "listener", "", "","NSObjectManager waiting for connection from NetStorm/Client");
             socket = this.serverSocket.accept();
             Log.debugLogAlways(className, "listener", "", "", "New connection received NetStorm/Client address " + socket.getInetAddress()  + ":" + socket.getPort());
       
             // new thread created
             nsObjectRequestHandler = new NSJavaObjectRequestHandler(socket, debugLevel);
             Thread t = new Thread(nsObjectRequestHandler);
             // The thread name is the server side's local address, so it does not identify the
             // client.
             t.setName(socket.getLocalSocketAddress().toString());
             t.start();
             Log.debugLogAlways(className, "listener", "", "", "Thread = " + t.getId() + "for handling client socket = " + socket+ ", Again to going to accept mode for recieving new connection" );
           }
         }
         catch(Exception e)
         {
           Log.debugLogAlways(className, "listener", "", "", "Exception--"+e);
           // close the server socket, so the loop above creates it again and accepting goes on
           try
           {
             this.serverSocket.close();
           }
           catch (Exception e1)
           {
             Log.debugLogAlways(className, "listener", "", "", "Exception--"+e1);
           }
         }
      }
    }
	
    /**
     * Parses arguments first so port and debugLevel are set before the server socket and handlers
     * are created; listener never returns.
     */
    public static void main(String[] args) 
    {
      NSObjectManager obj = new NSObjectManager();
      obj.checkArgs(args);
      obj.listener();
    }
}
