/*
 * Callback that receives the path of each file a watch service reports.
 */
package com.obmelix.starface.zendesk.io;

public interface DirectoryWatchHandler {

    void onFileCreated(String fileName);

}
