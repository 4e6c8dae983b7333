package com.calvitra.folder.download.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The outcome of streaming a prepared folder download: ok, or why it could not be sent. */
@Getter
@AllArgsConstructor
public class StreamFileResponse {

    public enum Error {
        /** The name is not one this service hands out. */
        FOLDER_NAME_INVALID,
        /** The download was never prepared, already sent, or has expired. */
        FILE_NOT_FOUND,
        /** Writing to the client failed. */
        STREAM_FAILED
    }

    private final Error error;

    public static StreamFileResponse ok() {
        return new StreamFileResponse(null);
    }

    public static StreamFileResponse failed(Error error) {
        return new StreamFileResponse(error);
    }

    public boolean isOk() {
        return error == null;
    }
}
