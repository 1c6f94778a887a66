/*
 * Writes tagged diagnostic lines. Debug text goes to standard output, while warnings and errors go
 * to standard error with the exception's class and message appended and its stack trace printed.
 * The last warning or error line is also kept in lastMessage.
 */
package dare.mobile;

public final class ErrorLog {

   private static CharBuffer lastMessage = null;


   /**
    * Prints "DEBUG: " plus the message, and stores nothing.
    */
   public static void log(String message) {
      StringBuffer text = new StringBuffer();
      text.append("DEBUG: ");
      text.append(message);
      System.out.println(text.toString());
   }

   /**
    * A null error adds no details and prints no stack trace. The line printed is the CharBuffer
    * built from the text.
    */
   public static void warn(String message, Throwable error) {
      StringBuffer text = new StringBuffer();
      text.append("WARNING: ");
      text.append(message);
      String details;
      if(error != null) {
         StringBuffer detailText = new StringBuffer();
         detailText.append(" EXCEPTION ");
         detailText.append(error.getClass());
         detailText.append(" with message ");
         detailText.append(error.getMessage());
         details = detailText.toString();
      } else {
         details = "";
      }

      text.append(details);
      lastMessage = new CharBuffer(text.toString());
      System.err.println(lastMessage);
      if(error != null) {
         error.printStackTrace();
      }

   }

   /**
    * Works like warn but uses the "ERROR: " tag. For example, "save failed" with an IOException
    * whose message is "disk" prints "ERROR: save failed EXCEPTION class java.io.IOException with
    * message disk".
    */
   public static void log(String message, Throwable error) {
      StringBuffer text = new StringBuffer();
      text.append("ERROR: ");
      text.append(message);
      String details;
      if(error != null) {
         StringBuffer detailText = new StringBuffer();
         detailText.append(" EXCEPTION ");
         detailText.append(error.getClass());
         detailText.append(" with message ");
         detailText.append(error.getMessage());
         details = detailText.toString();
      } else {
         details = "";
      }

      text.append(details);
      lastMessage = new CharBuffer(text.toString());
      System.err.println(lastMessage);
      if(error != null) {
         error.printStackTrace();
      }

   }

}
