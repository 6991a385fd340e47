/*
 * Plain holder for a reply to a file request: response code, stream slot, file length and
 * exception details.
 */
package msc.loctracker.fieldservice.comm;

public class FileRequestResponse {
   public byte responseCode;
   public byte streamSlot;
   public long fileLength;
   public String exceptionDetails;

   /**
    * Fields are printed unquoted, so a null exceptionDetails shows as the text null.
    */
   @Override
   public String toString () {
      StringBuilder sb = new StringBuilder();
      sb.append("FileRequestResponse [")
      .append("responseCode=").append(responseCode)
      .append(", streamSlot=").append(streamSlot)
      .append(", fileLength=").append(fileLength)
      .append(", exceptionDetails=").append(exceptionDetails)
      .append("]");
      return sb.toString();
   }

}
