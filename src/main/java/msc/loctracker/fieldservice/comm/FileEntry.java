/*
 * Plain holder for a name and a path, with an unselected-by-default flag.
 */
package msc.loctracker.fieldservice.comm;

public class FileEntry {
   public String name;
   public String path;
   public boolean selected = false;
}
