/*
 * Links miscellaneous analyses to shredding reports and works out the next numeric suffix that
 * keeps a new shredding report name distinct within an analysis. Names are read through the link
 * table and the analysis row, and parsing each suffix is left to
 * CommonUtils.determineAndExtractGeneratedSuffix.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.MiscAnalysisShreddingDao;
import com.calvitra.documentstore.db.tables.pojos.MiscAnalysisShredding;
import com.calvitra.utils.CommonUtils;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MiscAnalysisShreddingRepository {

    private final DSLContext dslContext;
    private final MiscAnalysisShreddingDao dao;

    @Autowired
    public MiscAnalysisShreddingRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.dao = new MiscAnalysisShreddingDao(this.dslContext.configuration());
    }

    /**
     * Inserts a single link row through the DAO that the constructor built from dslContext's
     * configuration.
     */
    public void createLink(int miscAnalysisId, int shreddingReportId){
        MiscAnalysisShredding miscAnalysisShredding = new MiscAnalysisShredding();
        miscAnalysisShredding.setMiscAnalysisId(miscAnalysisId);
        miscAnalysisShredding.setShreddingReportId(shreddingReportId);
        dao.insert(miscAnalysisShredding);
    }

    /**
     * Returns 0 when no report under the analysis is named baseName or "baseName (...)"; otherwise
     * returns one more than the largest suffix the helper extracts, so if the helper's largest
     * value is 2, the result is 3.
     */
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName){

        // DSL.escape backslash-escapes % and _ in baseName so they match literally, while the
        // appended " (%)" matches any text inside trailing parentheses. Reports under deleted
        // analyses are not excluded from this count.
        List<String> names = dslContext.select(Tables.SHREDDING_REPORT.NAME)
                .from(Tables.SHREDDING_REPORT)
                .join(Tables.MISC_ANALYSIS_SHREDDING).on(
                        Tables.MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID)
                )
                .join(Tables.MISC_ANALYSIS).on(
                        Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID)
                )
                .where(Tables.MISC_ANALYSIS.ID.eq(entityId))
                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.SHREDDING_REPORT.NAME.eq(baseName)
                        .or(Tables.SHREDDING_REPORT.NAME.like(DSL.escape(baseName, '\\') + " (%)", '\\')))
                .fetch(Tables.SHREDDING_REPORT.NAME);

        if (names.isEmpty()) {
            return 0;
        }

        int maxSuffix = names.stream()
                .mapToInt(name -> CommonUtils.determineAndExtractGeneratedSuffix(baseName, name))
                .max()
                .orElse(0);

        return maxSuffix + 1;
    }
}
