/*
 * Starts NSObjectManager on a free local port in a background thread and drives its framed socket
 * protocol. It first makes an opcode 1 then opcode 2 round trip on one connection. It then expects
 * the server to close the connection after an unknown opcode, and again after an object length too
 * large to buffer. Standard error is captured so the test can check that "-d 0" suppresses debug
 * lines.
 */
package com.dorrerio.nsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NSObjectManagerTest
{
  /**
   * Sends one frame: total size (8 for the two header ints plus the body), opcode, body length,
   * body. A 3-byte body goes out as 11, 9, 3. The reply must echo the opcode and follow the same
   * size rule.
   */
  private static byte[] request(DataOutputStream out, DataInputStream in, int opcode, byte[] object) throws Exception
  {
    out.writeInt(8 + object.length);
    out.writeInt(opcode);
    out.writeInt(object.length);
    out.write(object);
    out.flush();
    int totalSize = in.readInt();
    assertEquals(opcode, in.readInt());
    byte[] reply = new byte[in.readInt()];
    assertEquals(8 + reply.length, totalSize);
    in.readFully(reply);
    return reply;
  }

  @Test
  public void answersOpcodeOneThenTwoOnOneConnectionAndBadOpcodeOrSizeEndsIt() throws Exception
  {
    // Binding port 0 lets the system pick a free port, which is released so the service can bind
    // it.
    ServerSocket free = new ServerSocket(0);
    final int port = free.getLocalPort();
    free.close();
    Thread service = new Thread(() -> NSObjectManager.main(new String[] {"-p", String.valueOf(port), "-d", "0"}));
    service.setDaemon(true);
    service.start();

    PrintStream stderr = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    Socket socket = null;
    try
    {
      // The service binds asynchronously, so connecting is retried every 100 ms and gives up after
      // the 101st refusal.
      for (int i = 0; socket == null; i++)
      {
        try
        {
          socket = new Socket("127.0.0.1", port);
        }
        catch (java.net.ConnectException e)
        {
          if (i == 100)
            throw e;
          Thread.sleep(100);
        }
      }
      // A read timeout turns a silent server into a failure instead of a hung test.
      socket.setSoTimeout(10000);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      DataInputStream in = new DataInputStream(socket.getInputStream());
      byte[] object = request(out, in, 1, NsObjectToolTest.XML.getBytes(StandardCharsets.UTF_8));
      // 0xac is the first byte of the Java serialization stream header.
      assertEquals((byte) 0xac, object[0]);
      assertEquals(NsObjectToolTest.XML, new String(request(out, in, 2, object), StandardCharsets.UTF_8));

      out.writeInt(11);
      out.writeInt(9);
      out.writeInt(3);
      out.write("abc".getBytes());
      out.flush();
      // -1 is end of stream: the server closed the connection instead of replying.
      assertEquals(-1, in.read());

      // an object size too large for any buffer also ends the connection
      socket.close();
      socket = new Socket("127.0.0.1", port);
      socket.setSoTimeout(10000);
      out = new DataOutputStream(socket.getOutputStream());
      // The header promises no body yet declares Integer.MAX_VALUE object bytes.
      out.writeInt(8);
      out.writeInt(1);
      out.writeInt(Integer.MAX_VALUE);
      out.flush();
      assertEquals(-1, socket.getInputStream().read());
    }
    finally
    {
      System.setErr(stderr);
      if (socket != null)
        socket.close();
    }
    // -d 0 is handed on to the request handler, which then logs none of its debug lines
    assertFalse(log.toString().contains("Reading Message from Client"));
  }
}
