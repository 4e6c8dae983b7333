package com.calvitra.documentstore;

import com.calvitra.documentstore.db.tables.pojos.Documents;

import java.io.Serial;

/**
 * A document of the legacy document library: one row of DOCUMENTS (its content is read separately,
 * see DocumentRepository).
 */
public class VTDocument extends Documents {

    @Serial
    private static final long serialVersionUID = 1L;

    public VTDocument() {
        super();
    }
}
