/*
 * Pairs whether reanalysis is needed with whether one is already running.
 */
package com.calvitra.folder.analysisstate;

public record FolderAnalysisState(boolean reanalysisRequired, boolean running) {}
