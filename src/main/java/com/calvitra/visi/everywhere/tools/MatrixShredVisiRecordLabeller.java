/*
 * Builds display labels for Matrix Shred records. It collects the distinct numeric matrixShredId
 * values from the given records and fetches their names in one repository call scoped to the
 * workspace. Each non-blank name is stored under a record key rebuilt from the stored owner type,
 * owner id and Matrix Shred id. pageId ties the labeller to MatrixShredVisiPage.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository.MatrixShredName;
import com.calvitra.visi.everywhere.service.VisiRecordLabeller;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Labels Matrix Shred records with the name of the Matrix Shred they point at.
 *
 * <p>Names are only looked up within the given workspace, and records whose Matrix Shred has no
 * name get no label.
 */
@Component
@RequiredArgsConstructor
public class MatrixShredVisiRecordLabeller implements VisiRecordLabeller {

    private final MatrixShredResultReadRepository readRepository;

    @Override
    public String pageId() {
        return MatrixShredVisiPage.PAGE_ID;
    }

    @Override
    public Map<String, String> labelsFor(int workspaceId, Collection<Map<String, String>> records) {
        // A LinkedHashSet drops repeated ids, so a shred referenced by several records is asked
        // for only once, in first-seen order.
        Set<Integer> matrixShredIds = new LinkedHashSet<>();
        for (Map<String, String> visiRecord : records) {
            Integer id = asId(visiRecord.get(MatrixShredVisiPage.MATRIX_SHRED_ID_PARAM));
            if (id != null) {
                matrixShredIds.add(id);
            }
        }

        Map<String, String> labels = new HashMap<>();
        for (MatrixShredName found : readRepository.findNames(workspaceId, matrixShredIds)) {
            // Blank or all-space names become null here and are skipped, so such records get no
            // entry.
            String label = StringUtils.trimToNull(found.name());
            if (label != null) {
                labels.put(recordKeyOf(found), label);
            }
        }
        return labels;
    }

    /**
     * The key comes from the stored owner, not the input record, so it equals an input record's
     * key only when that record's ownerType and ownerId match what is stored.
     */
    private static String recordKeyOf(MatrixShredName found) {
        MatrixShredEntityType ownerType = found.owner().type();
        return VisiRecordLabeller.recordKey(Map.of(
                MatrixShredVisiPage.OWNER_TYPE_PARAM, ownerType.getEntityTypeEnum().name(),
                MatrixShredVisiPage.OWNER_ID_PARAM, String.valueOf(found.owner().id()),
                MatrixShredVisiPage.MATRIX_SHRED_ID_PARAM, String.valueOf(found.matrixShredId())));
    }

    /**
     * Missing, non-numeric or out-of-range ids become null and are skipped; " 42 " parses to 42
     * after trimming.
     */
    private static Integer asId(String raw) {
        try {
            return raw == null ? null : Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
