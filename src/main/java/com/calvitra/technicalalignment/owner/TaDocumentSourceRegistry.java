/*
 * Picks the document source of an analysis owner type among the TaDocumentSource beans.
 */
package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TaDocumentSourceRegistry {

    private final Map<TaOwnerType, TaDocumentSource> sources = new EnumMap<>(TaOwnerType.class);

    public TaDocumentSourceRegistry(List<TaDocumentSource> sources) {
        sources.forEach(source -> this.sources.put(source.supportedType(), source));
    }

    /**
     * The source for an owner type.
     *
     * @throws IllegalArgumentException when no source serves it
     */
    public TaDocumentSource get(TaOwnerType ownerType) {
        TaDocumentSource source = ownerType == null ? null : sources.get(ownerType);
        if (source == null) {
            throw new IllegalArgumentException("No document source for owner type " + ownerType);
        }
        return source;
    }
}
