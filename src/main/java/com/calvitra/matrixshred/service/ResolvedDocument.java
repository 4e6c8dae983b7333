package com.calvitra.matrixshred.service;

/** A selected Document resolved to its NextGen document. */
public record ResolvedDocument(int position, int nextgenDocumentId, String name, String fileType) {}
