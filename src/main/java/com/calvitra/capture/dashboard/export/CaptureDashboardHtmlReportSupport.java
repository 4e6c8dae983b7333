/*
 * Builds capture dashboard HTML pages. htmlDocument wraps caller-built table markup in a page that
 * carries the shared stylesheet and an escaped title and subtitle. bar renders a fixed-width track
 * whose fill width is a percentage. tableHtml is inserted as given, so any text inside it has to
 * go through escape first.
 */
package com.calvitra.capture.dashboard.export;

import com.calvitra.utils.CompactCurrency;

import java.math.BigDecimal;

import lombok.experimental.UtilityClass;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Small HTML layout helpers shared by the capture dashboard report builders:
 * a shared stylesheet plus per-table body fragments. Text values are escaped
 * at interpolation.
 */
@UtilityClass
final class CaptureDashboardHtmlReportSupport {

  /**
   * Inlined into every page's style element; the .bar rule supplies the default fill that
   * bar(widthPercent) and a null fillColor keep.
   */
  public static final String BODY =
      """
      body{font-family:Arial,Helvetica,sans-serif;color:#212529}
      h1{font-size:20px;margin:0 0 12px;padding-bottom:12px;border-bottom:1px solid #dfe0e3}
      .sub{color:#666;margin-top:0;margin-bottom:16px}
      table{width:100%;border-collapse:collapse}
      th,td{text-align:left;padding:6px 10px;border-bottom:1px solid #e4e1f5;font-size:12px}
      .barwrap{background:#f0eefb;border-radius:4px;overflow:hidden;height:10px;width:120px}
      .bar{background:#7565ea;height:10px;border-radius:4px}
      """;

  /** Wraps a table body in the shared page shell with a title and context line. */
  String htmlDocument(String title, String subtitle, String tableHtml) {
    return "<html><head><style>" + BODY + "</style></head><body>"
        + "<h1>" + escape(title) + "</h1>"
        + "<p class=\"sub\">" + escape(subtitle) + "</p>"
        + tableHtml + "</body></html>";
  }

  String escape(String value) {
    // Null becomes empty text, so pages never show the word null; escapeXml10 turns characters
    // such as < and & into entities.
    return StringEscapeUtils.escapeXml10(value == null ? "" : value);
  }

  String bar(BigDecimal widthPercent) {
    return bar(widthPercent, null);
  }

  /** @param fillColor raw CSS color for the bar fill; null keeps the stylesheet default. */
  String bar(BigDecimal widthPercent, String fillColor) {
    String colorStyle = fillColor == null ? "" : ";background:" + escape(fillColor);
    // The percentage prints through BigDecimal.toString, so 42.5 gives width:42.5% inside the
    // 120px track.
    return "<div class=\"barwrap\"><div class=\"bar\" style=\"width:"
        + widthPercent + "%" + colorStyle + "\"></div></div>";
  }

  /** Compact, currency-aware pipeline amount; delegates to the shared formatter. */
  String formatCompactCurrency(BigDecimal value, String currencyCode) {
    return CompactCurrency.format(value, currencyCode);
  }
}
