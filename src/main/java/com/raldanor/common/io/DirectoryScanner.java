/*
 * Collects regular files under a directory. Without a filter, only the directory's direct files
 * are returned. With a filter, listFiles calls a FileFilterAdapter that scans each subdirectory it
 * meets with a fresh adapter, keeps those results in its own list and rejects the directory
 * itself. scanImpl then returns the accepted direct files followed by the nested ones.
 */
package com.raldanor.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryScanner {

   private static final File[] EMPTY_FILES = new File[0];

   private FileFilterAdapter fileFilterAdapter; // null means no filter enabled

   public DirectoryScanner(final FileFilter fileFilter) {
      if (fileFilter != null) {
         fileFilterAdapter = new FileFilterAdapter (fileFilter);
      }
   }

   public File [] scan(final File directory) {

      if (directory == null) {
         // A null directory yields the shared empty array rather than null.
         return EMPTY_FILES;
      }

      return scanImpl(directory, fileFilterAdapter);
   }

   private File [] scanImpl(final File directory, final FileFilterAdapter fileFilter) {

      final List<File> list = new ArrayList<File>();

      final File [] files = directory.listFiles(fileFilter);
      addFiles(list, files);

      if (fileFilter != null) {
         // Read only after listFiles, because the adapter fills its list while listFiles is
         // calling accept.
         addFiles(list, fileFilter.getFiles());
      }

      return list.toArray(new File [list.size()]);
   }

   // list is changed by this method adding files
   private void addFiles(final List<File> list, final File [] files) {
      if (files != null) {
         for (File file : files) {
            if (file.isFile()) {
               list.add(file);
            }
         }
      }
   }

   private class FileFilterAdapter implements FileFilter {

      private final List<File> list = new ArrayList<File>();
      private final FileFilter filter;

      FileFilterAdapter(final FileFilter filter) {
         if (filter == null) {
            throw new IllegalArgumentException("Filter can not be null");
         }
         this.filter = filter;
      }

      @Override
      public boolean accept(final File file) {
         if (file.isDirectory()) {
            // A new adapter per subdirectory keeps each level's collected list separate, and
            // addFiles drops anything that is not a regular file.
            addFiles(list, scanImpl(file, new FileFilterAdapter (filter)));
            // Returning false keeps directories out of the listFiles result.
            return false;
         }
         return filter.accept(file);
      }

      public File [] getFiles() {
         return list.toArray(new File [list.size()]);
      }
   }
}
