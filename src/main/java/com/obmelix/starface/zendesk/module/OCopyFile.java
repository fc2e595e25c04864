/*
 * Copies a file or directory with rsync run as root through Cutie, which also runs every
 * existence, type and mkdir check as a root shell command. The source resolves to a module
 * resource path or is checked on disk. The destination gets a trailing slash when it is an
 * existing directory, or has its directories created when it is missing. Both are resolved before
 * either is checked for null, so destination directories can be created even when the source is
 * rejected. The rsync exit code sets successful.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.starface.zendesk.system.Cutie;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function(visibility = Visibility.Private)
public class OCopyFile implements IBaseExecutable {

    @InputVar(description = "File or directory to copy", type = VariableType.FILE_RESOURCE)
    public String source;

    @InputVar(description = "Destination file or directory", type = VariableType.FILE_RESOURCE)
    public String destination;

    @InputVar(description = "If 'true', the already existing destination file(s) will be overwritten.")
    public boolean forceOverwrite;

    @OutputVar(description = "Returns true if copy operation was successful")
    public boolean successful = false;

    /**
     * Set first in execute. Every helper reads it, so the helpers work only after execute has
     * stored it.
     */
    private IRuntimeEnvironment context;


    /**
     * -a copies recursively and keeps permissions and times.
     */
    private static final String COPY_FILE = "rsync -a -v -q '%s' '%s'";
    /**
     * --ignore-existing skips files already at the destination; this form is used when
     * forceOverwrite is false.
     */
    private static final String COPY_FILE_IGNORE_EXISTING = "rsync -a -v -q --ignore-existing  '%s' '%s'";


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        this.context = context;


        String src = handleSource();
        String dst = handleDestination();

        if(src == null) {
            context.getLog().error("Invalid source. Exiting...");
            return;
        }

        if(dst == null) {
            context.getLog().error("Invalid destination. Exiting...");
            return;
        }


        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        // Both paths are escaped and wrapped in single quotes, so spaces and quotes in them reach
        // rsync as one argument each.
        cutie.command = (forceOverwrite) ? String.format(COPY_FILE, escape(src), escape(dst)) :
                                            String.format(COPY_FILE_IGNORE_EXISTING, escape(src), escape(dst));

        cutie.execute(context);

        successful = (cutie.resultCode == 0);
    }


    private String handleSource() throws Exception {

        // Module resources skip the existence check and the slash handling and are copied from
        // their absolute resource path.
        if(isModuleResource(source)) {
            context.getLog().debug("Source is a module resource");
            return getModuleResourcePath(source);
        }

        if(!exists(source)) {
            context.getLog().error("Source does not exist");
            return null;
        }

        context.getLog().debug("Source is not a module resource");

        if(isDirectory(source)) {
            context.getLog().debug("Source is a directory");
            // The trailing slash makes rsync copy the directory's contents: /a/b becomes /a/b/, so
            // the files of b land directly in the destination.
            if(!source.endsWith("/")) return source + "/";
        } else {
            context.getLog().debug("Source is a file");
        }

        return source;
    }


    private String handleDestination() throws Exception {

        if(exists(destination)) {
            context.getLog().debug("Destination already exists");

            if(isDirectory(destination)) {
                context.getLog().debug("Destination is a directory");

                if(!destination.endsWith("/")) {
                    return destination + "/";
                }

            } else if(isFile(destination)) {
                context.getLog().debug("Destination is a file");
            }
        }
        else {
            context.getLog().debug("Destination does not exist");

            // A missing path ending in '/' is made with mkdir -p. If that fails, the failure is
            // only logged at debug level and the path is still returned.
            if(destination.endsWith("/")) {
                context.getLog().debug("Destination seems to be a directory, as it ends with '/'");

                if(!createDirectory(destination)) {
                    context.getLog().debug("error creating directory ");
                }

            } else {

                context.getLog().debug("Destination seems to be a file, as it does not end with '/'");

                // For a file target the parent is created: /x/y/z.txt gives /x/y/.
                String path = getPath(destination);
                if(exists(path)) {
                    context.getLog().debug("Destination path already exists");

                } else {
                    context.getLog().debug("Destination path does not exist.");

                    if(!createDirectory(path)) {
                        context.getLog().debug("error creating directory ");
                        // Unlike the directory case, failing to create the parent rejects the
                        // destination.
                        return null;
                    }
                }
            }
        }

        return destination;
    }


    private String getPath(String path) {
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    // makes a value safe to put between single quotes in a shell command
    private static String escape(String value) {
        // Each ' becomes '\'', which closes the quote, adds an escaped quote and reopens it: it's
        // becomes it'\''s.
        return value == null ? null : value.replace("'", "'\\''");
    }


    private boolean createFile(String path) throws Exception {
        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = "touch '"+ escape(path) +"'";
        cutie.execute(context);

        return cutie.resultCode == 0;
    }

    private boolean createDirectory(String path) throws Exception {
        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("mkdir -p '%s'", escape(path));
        cutie.execute(context);

        return cutie.resultCode == 0;
    }

    private boolean isModuleResource(String file) {
        // A non-null result from findResourceFile marks a module resource; getModuleResourcePath
        // repeats the same lookup.
        return (context.findResourceFile(file) != null);
    }

    private String getModuleResourcePath(String file) {
        return context.findResourceFile(file).getAbsolutePath();
    }

    private String getModuleResourceFileName(String file) {
        return context.getResourceDescriptor(file).getName();
    }

    private boolean exists(String fileOrDir) throws Exception {

        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        // True for a regular file or a directory; other file types count as missing.
        cutie.command = String.format("( [ -f '%s' ] || [ -d '%s' ] )", escape(fileOrDir), escape(fileOrDir));
        cutie.execute(context);

        return (cutie.resultCode == 0);
    }

    private boolean isFile(String file) throws Exception {

        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("[ -f '%s' ]", escape(file));
        cutie.execute(context);

        return cutie.resultCode == 0;
    }

    private boolean isDirectory(String file) throws Exception {

        Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("[ -d '%s' ]", escape(file));
        cutie.execute(context);

        return cutie.resultCode == 0;
    }

}
