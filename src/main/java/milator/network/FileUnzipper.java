/*
 * Extracts queued zip archives into target directories, and can merge image entries into existing
 * files instead of overwriting them. Callers queue source and target pairs with addFileToUnzip,
 * then call run or runForCurrentThread, which report the outcome to the watcher, or execute, which
 * leaves the outcome in getErrorFlag and getErrorMessage. runBody walks the pairs in queue order
 * and hands each one to unzipFile, which streams its entries through copyFile or mergeFile. The
 * cancel flag and the error flag are shared across these steps: cancellation is checked before
 * each archive and each entry, and the first error stops the remaining archives.
 */
package milator.network;

public class FileUnzipper implements Runnable, milator.util.Cancellable
{
    private FileUnzipperWatcher _watcher;
    private boolean _errorOcurred;
    private String _errorStr;
    private java.util.Vector _sourceTargetPairsV;
    private boolean _cancelled;
    private static final String DIRECTORY_DELIMITER = "/";
    /**
     * Static, so setMergePngs on any instance changes the behaviour of every FileUnzipper; while
     * false, every file entry is written with copyFile.
     */
    private static boolean _mergePngs = false;
    /**
     * Only targets whose path ends with this suffix can be merged.
     */
    private static final String PNG_EXTSNSION = ".ext";

    public FileUnzipper(FileUnzipperWatcher watcher) {
        _watcher = watcher;
        _errorOcurred = false;
        // Starts empty so getErrorMessage returns an empty string when nothing has failed.
        _errorStr = "";
        _sourceTargetPairsV = new java.util.Vector();
        _cancelled = false;
    }

    public void setMergePngs(boolean val) {
        _mergePngs = val;
    }

    /**
     * The trailing slash is needed because unzipFile builds paths by plain concatenation, e.g.
     * "/sd/maps" becomes "/sd/maps/", so entry "a.png" lands at "/sd/maps/a.png".
     */
    public void addFileToUnzip(String sourceFileUrl, String targetDirUrl) {
        String s = targetDirUrl;
        if (!targetDirUrl.endsWith("/")) {
            s = targetDirUrl + "/";
        }
        _sourceTargetPairsV.addElement(new milator.util.Pair(sourceFileUrl, s));
    }

    /**
     * Decodes the entry's bytes as a bitmap and lets BitmapUtil combine it with the file already
     * at targetFileUrl; any non-IO failure is rethrown as an IOException so the caller records it
     * like any other error.
     */
    private void mergeFile(String targetFileUrl, java.io.InputStream is) throws java.io.IOException {
        try {
            android.graphics.Bitmap incomingBitmap = android.graphics.BitmapFactory.decodeStream(is);
            milator.util.BitmapUtil.mergeBitmapToFile(targetFileUrl, incomingBitmap);
        } catch (java.io.IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new java.io.IOException(ex.toString());
        }
    }

    /**
     * Copies only the current entry, because a ZipInputStream returns -1 at the end of each entry;
     * the loop stops there and the zip stream stays open for the next getNextEntry. The output
     * stream is closed even on failure.
     */
    private void copyFile(String targetFileUrl, java.io.InputStream is) throws java.io.IOException {
        java.io.FileOutputStream out = null;
        try {
            java.io.File file = new java.io.File(targetFileUrl);
            out = new java.io.FileOutputStream(file);
            out.getChannel().truncate(0);
            byte[] data = new byte[256];
            while (true) {
                int len = is.read(data);
                if (-1 == len) {
                     break;
                }
                out.write(data, 0, len);
            }
        } catch (Exception ex) {
            // Any failure, including a read error, becomes an IOException that carries the
            // original exception's text.
            throw new java.io.IOException(ex.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /**
     * Compares canonical paths so "." and ".." are resolved first; e.g. with dirUrl "/sd/maps/",
     * entry "../x" resolves to "/sd/x", which lacks the "/sd/maps/" prefix, so the result is
     * false.
     */
    private static boolean isWithinDir(String dirUrl, String entryName) throws java.io.IOException {
        String base = new java.io.File(dirUrl).getCanonicalPath();
        String dest = new java.io.File(dirUrl, entryName).getCanonicalPath();
        // The separator keeps a sibling such as "/sd/maps2" from passing as inside "/sd/maps".
        String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
        return dest.equals(base) || dest.startsWith(prefix);
    }

    /**
     * Any exception, including an entry that escapes the target, is caught below and only recorded
     * in _errorStr and _errorOcurred, so the rest of this archive is skipped.
     */
    private void unzipFile(String sourceFileUrl, String targetDirUrl) {
        java.io.InputStream fileIn = null;
        java.util.zip.ZipInputStream zipIn = null;
        // Directory of the previous entry, so consecutive entries in the same folder skip the
        // existence check.
        String lastEntryDir = null;
        try {
            java.io.File fconn = new java.io.File(sourceFileUrl);
            fileIn = new java.io.FileInputStream(fconn);
            zipIn = new java.util.zip.ZipInputStream(fileIn);
            java.util.zip.ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (getCancelled()) {
                    break;
                }
                String entryName = entry.getName();
                // An escaping entry aborts the whole archive; entries already written stay on
                // disk.
                if (!isWithinDir(targetDirUrl, entryName)) {
                    throw new java.io.IOException("Entry outside target dir: " + entryName);
                }
                // First check if we need to create a directory within target.
                int i = entryName.length()-1;
                int lastSlash = entryName.lastIndexOf('/');
                if (lastSlash == -1) {
                    // No need to create a directory
                    lastEntryDir = null;
                } else {
                    String entryDirName = entryName.substring(0, lastSlash);
                    boolean createNewDir = false;
                    // The disk is checked only when the directory differs from the previous
                    // entry's; e.g. "a/b/1.png" followed by "a/b/2.png" checks "a/b/" once.
                    if (lastEntryDir == null || !lastEntryDir.equals(entryDirName)) {
                        // Does an entry in that directory exist or not.
                        String dirUrlForEntry = targetDirUrl + entryDirName;
                        if (!dirUrlForEntry.endsWith("/")) {
                            dirUrlForEntry = dirUrlForEntry + "/";
                        }
                        if (!milator.util.FileUtil.exists(dirUrlForEntry)) {
                            createNewDir = true;
                        }
                    }
                    if (createNewDir) {
                        // For entry "a/b/c.png", entryDirName "a/b" splits into "a" and "b", which
                        // go with targetDirUrl to createDirsRecursively; a false return aborts the
                        // archive.
                        String[] intermediateDirs = milator.util.StringUtil.split(entryDirName, "/");
                        if (!milator.util.FileUtil.createDirsRecursively(targetDirUrl, intermediateDirs)) {
                            throw new java.io.IOException("Error creating dirs for " + entryName);
                        }
                    }

                    // Remember this entry dir name.
                    lastEntryDir = entryDirName;
                }


                // A directory entry such as "a/b/" is fully handled above, because its name up to
                // the last slash is the folder itself; only file entries produce output.
                if (!entry.isDirectory()) {
                    String targetFileUrl = targetDirUrl + entryName;
                    // When merging is enabled and a file with the
                    // extension and the same name already exists,
                    // merge into it instead of overwriting it.
                    boolean canCopyFile = true;
                    if (_mergePngs) {
                        if (targetFileUrl.endsWith(PNG_EXTSNSION)) {
                            if (milator.util.FileUtil.exists(targetFileUrl)) {
                                canCopyFile = false;
                            }
                        }
                    }
                    // Checked again so a cancel that arrives after the entry header is read stops
                    // the run before anything is written.
                    if (getCancelled()) {
                        break;
                    } else {
                        if (canCopyFile) {
                            _watcher.unzippingEntry(entryName);
                            copyFile(targetFileUrl, zipIn);
                        } else {
                            _watcher.unzippingEntry("Mosaicing " + entryName);
                            mergeFile(targetFileUrl, zipIn);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors stay inside this method; callers learn of them only through the flags.
            _errorStr = ex.toString();
            _errorOcurred = true;
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (Exception e) {
                }
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Archives run in the order they were queued; the loop stops before the next archive once
     * cancelled or once an archive has failed.
     */
    private void runBody() {
        java.util.Enumeration iter = _sourceTargetPairsV.elements();
        while (iter.hasMoreElements()) {
            milator.util.Pair pair = (milator.util.Pair)iter.nextElement();
            String sourceFileUrl = (String)pair.first;
            String targetDirUrl = (String)pair.second;
            if (getCancelled()) {
                break;
            } else {
                unzipFile(sourceFileUrl, targetDirUrl);
                if (_errorOcurred) {
                    break;
                }
            }
        }
    }

    /**
     * Runs on the calling thread and then calls unzippingFinished exactly once; a cancelled run is
     * reported as having no error, with an empty message.
     */
    public void runForCurrentThread() {
        runBody();
        if (_errorOcurred) {
            _watcher.unzippingFinished(true, _errorStr);
        } else {
            _watcher.unzippingFinished(false, "");
        }
    }

    public void run()
    {
        runForCurrentThread();
    }

    /**
     * Does the same work as runForCurrentThread but does not notify the watcher, so the caller
     * must read getErrorFlag and getErrorMessage.
     */
    public void execute()
    {
        runBody();
    }

    public boolean getErrorFlag() {
        return _errorOcurred;
    }

    public String getErrorMessage() {
        return _errorStr;
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Only sets the flag; an entry that is already being copied finishes before the next check.
     */
    public void cancel() {
        _cancelled = true;
    }
}
