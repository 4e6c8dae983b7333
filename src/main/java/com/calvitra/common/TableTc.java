package com.calvitra.common;

import lombok.Getter;
import lombok.Setter;

/** A cell of a Word table, numbered across the document. */
@Getter
@Setter
public class TableTc {
    private int id;
    private int rowIndex;
    private int columnSpan = 1;
}
