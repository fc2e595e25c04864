/*
 * Contract for a watcher to which handlers are added and directories registered, with listening
 * started and stopped separately.
 */
package com.obmelix.starface.zendesk.io;

import java.io.IOException;

public interface DirectoryWatchService {

    void addDirectoryWatchHandler(DirectoryWatchHandler directoryWatchHandler);

    void registerDirectory(String directoryPath) throws IOException;

    void startListening();

    void stopListening();

    void removeDirectoryWatchHandler(DirectoryWatchHandler directoryWatchHandler);
}
