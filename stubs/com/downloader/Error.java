// Working replacement for PRDownloader: a failed download, from the connection or from the server.
package com.downloader;

public class Error {
    private final Exception connectionException;
    private final String serverErrorMessage;

    Error(Exception connectionException, String serverErrorMessage) {
        this.connectionException = connectionException;
        this.serverErrorMessage = serverErrorMessage;
    }

    public boolean isConnectionError() {
        return connectionException != null;
    }

    public Exception getConnectionException() {
        return connectionException;
    }

    public boolean isServerError() {
        return serverErrorMessage != null;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
