// The program's own logging class, in its plainest working form: each call writes one line to
// standard error, so that the tool's -c output on standard output stays the converted bytes alone.
package pac1.Bean;

public class Log
{
  private static void log(String kind, String className, String method, String a, String b, String msg)
  {
    System.err.println(kind + "|" + className + "|" + method + "|" + a + "|" + b + "|" + msg);
  }

  public static void debugLogAlways(String className, String method, String a, String b, String msg)
  {
    log("DEBUG", className, method, a, b, msg);
  }

  public static void debugLog(String className, String method, String a, String b, String msg)
  {
    log("DEBUG", className, method, a, b, msg);
  }

  public static void errorLog(String className, String method, String a, String b, String msg)
  {
    log("ERROR", className, method, a, b, msg);
  }

  public static void stackTraceLog(String className, String method, String a, String b, String msg, Throwable e)
  {
    log("ERROR", className, method, a, b, msg);
    e.printStackTrace();
  }
}
