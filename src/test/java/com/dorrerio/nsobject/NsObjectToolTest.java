/*
 * Checks the conversion between XML text and Java serialized objects through NsObjectTool's
 * command line and through NSJavaObjectUtility.getObjectBasedType. On the command line, -e encodes
 * a file and -d decodes one. In getObjectBasedType, opcode 1 encodes, opcode 2 decodes, and a
 * failure returns null with a message added to the caller's StringBuffer. Further cases cover an
 * input too large for one byte array and an option whose value is another option.
 */
package com.dorrerio.nsobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NsObjectToolTest
{
  /**
   * Shared with NSObjectManagerTest: a map holding a list that mixes a string and an int, so the
   * round trip covers nested collections and a number.
   */
  static final String XML = "<map>\n  <entry>\n    <string>names</string>\n    <list>\n      <string>a</string>\n      <int>3</int>\n    </list>\n  </entry>\n</map>";

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void encodesXmlFileThenDecodesItBack() throws Exception
  {
    File in = dir.newFile("in.xml");
    Files.write(in.toPath(), XML.getBytes(StandardCharsets.UTF_8));
    String obj = new File(dir.getRoot(), "out.obj").getPath();
    String back = new File(dir.getRoot(), "back.xml").getPath();

    NsObjectTool.main(new String[] {"-i", in.getPath(), "-o", obj, "-e"});
    NsObjectTool.main(new String[] {"-i", obj, "-o", back, "-d"});

    byte[] serialized = Files.readAllBytes(new File(obj).toPath());
    assertEquals((byte) 0xac, serialized[0]);
    assertEquals(XML, new String(Files.readAllBytes(new File(back).toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void inputTooLongForOneBufferIsReportedAndNotCalledCreated() throws Exception
  {
    File in = dir.newFile("big.xml");
    RandomAccessFile file = new RandomAccessFile(in, "rw");
    // 1L << 31 is 2147483648 bytes, one more than Integer.MAX_VALUE, so the content cannot fit in
    // one Java array. setLength sizes the file without writing the bytes.
    file.setLength(1L << 31);
    file.close();
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      NsObjectTool.main(new String[] {"-i", in.getPath(), "-o", new File(dir.getRoot(), "big.obj").getPath(), "-e"});
    }
    finally
    {
      System.setOut(stdout);
    }
    // The tool reports this failure on standard output, which is why System.out was captured.
    assertTrue(printed.toString().startsWith("Error in generating file"));
  }

  @Test
  public void refusesAnOptionValueThatIsAnotherOption() throws Exception
  {
    // Runs the tool in a separate JVM on this test's class path and reads its first printed line;
    // "-o" directly after "-i" must be refused as the value.
    Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), NsObjectTool.class.getName(), "-i", "-o", "out", "-e")
        .directory(dir.getRoot()).start();
    String line = new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
    child.waitFor();
    assertEquals("Invalid option argument - -o, for option i", line);
  }

  @Test
  public void unreadableBytesOrBadOpcodeGiveNoResultAndAnErrorText()
  {
    NSJavaObjectUtility util = new NSJavaObjectUtility(0);
    // The second input is a bare serialization stream header (magic 0xACED, version 5) with no
    // object after it.
    byte[][] inputs = {"not an object".getBytes(), new byte[] {(byte) 0xac, (byte) 0xed, 0, 5}};
    for (byte[] input : inputs)
    {
      StringBuffer error = new StringBuffer();
      assertNull(util.getObjectBasedType(2, input, error));
      assertFalse(error.toString().isEmpty());
    }
    StringBuffer error = new StringBuffer();
    assertNull(util.getObjectBasedType(3, XML.getBytes(), error));
    assertTrue(error.toString().contains("invalid opcode = 3"));
    error = new StringBuffer();
    assertNull(util.getObjectBasedType(1, "<no-such-class/>".getBytes(), error));
    assertFalse(error.toString().isEmpty());
  }

  @Test
  public void primitiveDataBeforeTheObjectIsSkipped() throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bout);
    // writeByte puts a block of primitive data ahead of the string object, which decoding must
    // step over.
    oos.writeByte(7);
    oos.writeObject("x");
    oos.close();
    StringBuffer error = new StringBuffer();
    byte[] xml = new NSJavaObjectUtility(0).getObjectBasedType(2, bout.toByteArray(), error);
    assertEquals("", error.toString());
    assertArrayEquals("<string>x</string>".getBytes(), xml);
  }
}
