package com.calvitra.technicalalignment.repository;

public class TechnicalAlignmentTermRepository {
}
