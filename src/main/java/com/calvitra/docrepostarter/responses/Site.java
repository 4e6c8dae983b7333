package com.calvitra.docrepostarter.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SharePoint site: its server-relative path (for example {@code /sites/Bids}), its Graph id when
 * known, and its host name (for example {@code contoso.sharepoint.com}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Site {
    private String sitePath;
    private String siteId;
    private String hostName;
}
