/*
 * Reads serialized spooler repository files and prints their contents to standard output in
 * indented sections. main takes an optional -v flag and a path, installs a ServerUtils through
 * Utils.loadUtils, then dumps the file itself or each file the repository directory scanner
 * returns for it. dump deserializes each file into a SpoolerImpl through an ObjectInputStream
 * whose readClassDescriptor hook records the serialVersionUID of non-JDK classes as they stream
 * past. In verbose mode those recorded values are compared with the classes found on the
 * classpath. An IOException or ClassNotFoundException is printed to standard error for that file,
 * and the next file is still processed.
 */
package com.raldanor.tools;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.spoolers.SpoolerRepositoryUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple utility that dumps the contents of a SPOOLER repository file to the console.
 * 
 */

public class SpoolerDumper {
    private static final String STR_FORMAT = "%s is '%s'";
    private static final String BOOL_FORMAT = "%s %b";
    private static final String DATE_FORMAT = "%s '%tc'";
    private static final String GUEST_FORMAT = "%s for groups %s";
    private static final String MAP_FORMAT = "%s = '%s'";
    
    public static void main(String[] args) {
        // Index of the path argument: 0 normally, 1 when -v comes first.
        int fileIndex = 0;
        boolean verbose = false;

        if (args.length == 0) {
            printHelp();
            System.exit(1);
        } else {
            if ("-v".equals(args[0])) {
                // A lone -v with no path prints the usage and exits with status 1.
                if (args.length == 1) {
                    printHelp();
                    System.exit(1);
                } else {
                    fileIndex++;
                    verbose = true;
                }
            }


            Utils.loadUtils(new ServerUtils(""));

            File file = new File(args[fileIndex]);

            // Only a regular file is dumped directly; a directory, or any path that is not a
            // regular file, goes through the scanner instead.
            if (file.isFile()) {
                dump(file, verbose);
            } else {
                DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();

                for (File f : scanner.scan(file)) {
                    dump(f, verbose);
                }
            }
        }

        // The exit status is 0 even when some files failed, because dump reports its errors
        // instead of throwing them.
        System.exit(0);
    }

    private static void dump(final File file, final boolean verbose) {
        try {
            // Filled by the stream hook below while the spooler is read, keyed by class name, so a
            // class seen twice keeps one entry; it is read only in the verbose OTHER section.
            final Map<String, Long> serialVersionUIDs = new HashMap<String, Long>();

            try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                   final ObjectStreamClass descriptor = super.readClassDescriptor();

                   // we are interested ONLY to  component classes
                   if (verbose && !descriptor.getName().startsWith("java.") && !descriptor.getName().startsWith("[Ljava.")) {
                       serialVersionUIDs.put(descriptor.getName(), descriptor.getSerialVersionUID());
                   }

                   return descriptor;
                } 
            }) {
                try {
                    // Descriptors are recorded while this constructor reads the stream, so the map
                    // is complete before the OTHER section reads it.
                    Spooler spooler = new SpoolerImpl(stream);

                    write("Dumping '" + file + "' contents", 0);
                    
                    write("GENERAL INFORMATION", 4);
                    write(String.format(STR_FORMAT, "Name", spooler.getName()), 8);
                    write(String.format(STR_FORMAT, "Owner", spooler.getOwnerName()), 8);
                    write(String.format(STR_FORMAT, "Type", spooler.getType()), 8);
                    write(String.format(STR_FORMAT, "Working directory", spooler.getWorkingDirectory().getPath()), 8);

                    write("DATES", 4);
                    // %tc prints the full date and time in the default locale.
                    write(String.format(DATE_FORMAT, "Created on", spooler.creationTime()), 8);
                    write(String.format(DATE_FORMAT, "Expires on", spooler.lifeTime()), 8);
                    write(String.format(BOOL_FORMAT, "Can live?", spooler.canLive()), 8);
                    
                    writeAgentInfo(spooler);

                    write("METADATA", 4);
                    Collection<Spooler.Metadata> allMetadata = spooler.getAllMetadata();
                    for (Spooler.Metadata metadata : allMetadata) {
                        write(String.format(STR_FORMAT, metadata.getKey(), metadata.getValue()), 8);
                    }

                    if (verbose) {
                        write("USER", 4);
                        write(String.format(STR_FORMAT, "User", spooler.getOwnerName()), 8);

                        write("GUESTS", 4);
                        Set<SpoolerGuest> guests = spooler.getGuests();
                        for (SpoolerGuest spoolerGuest : guests) {
                            Set<String> groups = spoolerGuest.getGroups();

                            StringBuilder groupString = new StringBuilder();

                            if (groups.isEmpty()) {
                                groupString = new StringBuilder("<none>");
                            } else {
                                for (String group : groups) {
                                    groupString.append("'").append(group).append("' ");
                                }
                            }

                            write(String.format(GUEST_FORMAT, spoolerGuest.getId(), groupString), 8);

                            Map<String, String> attributes = spoolerGuest.getAttributes();
                            if (!attributes.isEmpty()) {
                                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                                    // Attributes are indented 12 spaces so they nest under their
                                    // guest line.
                                    write(String.format(MAP_FORMAT, attribute.getKey(), attribute.getValue()), 12);
                                }
                            }
                        }

                        write("OTHER", 4);
                        final Set<Map.Entry<String, Long>> serialVersionUIDentrySet = serialVersionUIDs.entrySet();
                        for (Map.Entry<String, Long> entry : serialVersionUIDentrySet) {
                            final Long serializedObjectSerialVersionUID = entry.getValue();

                            String value = "" + serializedObjectSerialVersionUID;

                            // Loads the recorded class from the classpath; if it is absent, the
                            // ClassNotFoundException ends this file's dump, leaving earlier lines
                            // printed.
                            ObjectStreamClass clazz = ObjectStreamClass.lookup(Class.forName(entry.getKey()));
                            final long jarSerialVersionUID = clazz.getSerialVersionUID();
                            // For example, stream value 1 against classpath value 2 prints "1
                            // differs from 2 loaded from classpath".
                            if (serializedObjectSerialVersionUID.longValue() != jarSerialVersionUID) {
                                value += " differs from " + jarSerialVersionUID + " loaded from classpath";
                            }

                            write(String.format(MAP_FORMAT, entry.getKey(), value), 8);
                        }
                    }

                    System.out.println();
                } catch (ClassNotFoundException cnfe) {
                    log(file, cnfe);
                }
            }
        } catch (IOException ioe) {
            // Covers failures opening the file, reading the stream header and reading the spooler.
            log(file, ioe);
        }
    }

    private static void log(File file, Throwable t) {
        System.err.println("Error loading file '" + file + "'");
        t.printStackTrace(System.err);
        System.err.println();
    }
    
    private static void writeAgentInfo(Spooler spooler) {
        AgentInfo agentInfo = spooler.getAgent();
        // The agent section is left out entirely when the spooler has no agent.
        if (agentInfo != null) {
            write("AGENT INFORMATION", 4);
            write(String.format(STR_FORMAT, "Agent name", agentInfo.getName()), 8);
            write(String.format(STR_FORMAT, "Agent SDF", agentInfo.getFile()), 8);
            write(String.format(STR_FORMAT, "Agent authority", agentInfo.getAuthority()), 8);
            write(String.format(STR_FORMAT, "Agent location", agentInfo.getUrl()), 8);
        }
    }

    private static void write(String string, int spaces) {
        // Math.max keeps the count non-negative, since String.repeat throws
        // IllegalArgumentException for a negative count.
        System.out.println(" ".repeat(Math.max(0, spaces)) + string);
    }

    private static void printHelp() {
        System.out.println("Usage: SpoolerDumper [-v] [directory containing repository files|repository file]");
    }
}
