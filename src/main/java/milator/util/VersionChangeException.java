/*
 * Checked exception whose message comes from a string or from a throwable's toString.
 */
package milator.util;

public class VersionChangeException extends Exception
{
   public VersionChangeException(Throwable t)
   {
      super(t.toString());
   }

   public VersionChangeException(String message)
   {
      super(message);
   }
}
