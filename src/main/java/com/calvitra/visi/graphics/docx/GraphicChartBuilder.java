package com.calvitra.visi.graphics.docx;

import com.calvitra.visi.graphics.model.GraphicChart;

import jakarta.xml.bind.JAXBException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.XmlUtils;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.P;

/**
 * Renders a graphic chart as a native Word chart: a chart part holding the categories and series
 * as cached data (bar, column, line or pie by the chart's kind, column otherwise), and a paragraph
 * with the inline drawing that shows it.
 */
final class GraphicChartBuilder {

    /** Width and height used when the graphic's size is unknown: 6 by 3.5 inches. */
    static final GraphicSize DEFAULT_SIZE = new GraphicSize(5_486_400L, 3_200_400L);

    private static final String C = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private GraphicChartBuilder() {
    }

    static P build(WordprocessingMLPackage pkg, GraphicChart chart, int drawingId) {
        return build(pkg, chart, drawingId, DEFAULT_SIZE);
    }

    static P build(WordprocessingMLPackage pkg, GraphicChart chart, int drawingId, GraphicSize size) {
        try {
            Chart part = new Chart(new PartName("/word/charts/chart" + drawingId + ".xml"));
            part.setJaxbElement((CTChartSpace) XmlUtils.unwrap(XmlUtils.unmarshalString(chartSpace(chart))));
            Relationship relationship = pkg.getMainDocumentPart().addTargetPart(part);
            return (P) XmlUtils.unwrap(XmlUtils.unmarshalString(paragraph(relationship.getId(), drawingId,
                    size == null ? DEFAULT_SIZE : size, chart.title())));
        } catch (InvalidFormatException | JAXBException e) {
            throw new IllegalStateException("Chart could not be built", e);
        }
    }

    private static String chartSpace(GraphicChart chart) {
        String kind = chart.chartKind() == null ? "" : chart.chartKind().toLowerCase(Locale.ROOT);
        List<String> categories = chart.categories() == null ? List.of() : chart.categories();
        List<GraphicChart.Series> series = chart.series() == null ? List.of() : chart.series();
        boolean pie = kind.contains("pie") || kind.contains("donut") || kind.contains("doughnut");
        boolean line = kind.contains("line");
        StringBuilder plot = new StringBuilder();
        if (pie) {
            plot.append("<c:pieChart><c:varyColors val=\"1\"/>");
            appendSeries(plot, categories, series.isEmpty() ? series : series.subList(0, 1));
            plot.append("<c:firstSliceAng val=\"0\"/></c:pieChart>");
        } else if (line) {
            plot.append("<c:lineChart><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/>");
            appendSeries(plot, categories, series);
            plot.append("<c:marker val=\"1\"/><c:axId val=\"1\"/><c:axId val=\"2\"/></c:lineChart>");
        } else {
            String direction = kind.contains("bar") && !kind.contains("column") ? "bar" : "col";
            plot.append("<c:barChart><c:barDir val=\"").append(direction).append("\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>");
            appendSeries(plot, categories, series);
            plot.append("<c:gapWidth val=\"150\"/><c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart>");
        }
        if (!pie) {
            plot.append("<c:catAx><c:axId val=\"1\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/>")
                    .append("<c:axPos val=\"b\"/>").append(axisTitle(chart.categoryAxisTitle()))
                    .append("<c:crossAx val=\"2\"/></c:catAx>")
                    .append("<c:valAx><c:axId val=\"2\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/>")
                    .append("<c:axPos val=\"l\"/><c:majorGridlines/>").append(axisTitle(valueTitle(chart)))
                    .append("<c:crossAx val=\"1\"/></c:valAx>");
        }
        return "<c:chartSpace xmlns:c=\"" + C + "\" xmlns:a=\"" + A + "\" xmlns:r=\"" + R + "\">"
                + "<c:roundedCorners val=\"0\"/><c:chart>" + title(chart.title())
                + "<c:autoTitleDeleted val=\"" + (blank(chart.title()) ? 1 : 0) + "\"/><c:plotArea><c:layout/>" + plot
                + "</c:plotArea><c:legend><c:legendPos val=\"b\"/><c:overlay val=\"0\"/></c:legend>"
                + "<c:plotVisOnly val=\"1\"/></c:chart></c:chartSpace>";
    }

    private static void appendSeries(StringBuilder plot, List<String> categories, List<GraphicChart.Series> series) {
        for (int s = 0; s < series.size(); s++) {
            GraphicChart.Series one = series.get(s);
            List<Double> values = one.values() == null ? List.of() : one.values();
            plot.append("<c:ser><c:idx val=\"").append(s).append("\"/><c:order val=\"").append(s).append("\"/>")
                    .append("<c:tx><c:v>").append(escape(one.name() == null ? "Series " + (s + 1) : one.name())).append("</c:v></c:tx>")
                    .append("<c:cat><c:strLit><c:ptCount val=\"").append(categories.size()).append("\"/>");
            for (int i = 0; i < categories.size(); i++) {
                plot.append("<c:pt idx=\"").append(i).append("\"><c:v>").append(escape(categories.get(i))).append("</c:v></c:pt>");
            }
            plot.append("</c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"")
                    .append(values.size()).append("\"/>");
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    plot.append("<c:pt idx=\"").append(i).append("\"><c:v>").append(values.get(i)).append("</c:v></c:pt>");
                }
            }
            plot.append("</c:numLit></c:val></c:ser>");
        }
    }

    private static String valueTitle(GraphicChart chart) {
        if (!blank(chart.valueAxisTitle())) {
            return chart.valueAxisTitle();
        }
        return chart.unit();
    }

    private static String title(String text) {
        return blank(text) ? "" : "<c:title>" + rich(text, 1400) + "<c:overlay val=\"0\"/></c:title>";
    }

    private static String axisTitle(String text) {
        return blank(text) ? "" : "<c:title>" + rich(text, 1000) + "<c:overlay val=\"0\"/></c:title>";
    }

    private static String rich(String text, int size) {
        return "<c:tx><c:rich><a:bodyPr/><a:p><a:pPr><a:defRPr sz=\"" + size + "\" b=\"1\"/></a:pPr><a:r><a:t>"
                + escape(text) + "</a:t></a:r></a:p></c:rich></c:tx>";
    }

    private static String paragraph(String relationshipId, int drawingId, GraphicSize size, String title) {
        return "<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
                + " xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\""
                + " xmlns:a=\"" + A + "\" xmlns:c=\"" + C + "\" xmlns:r=\"" + R + "\">"
                + "<w:r><w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">"
                + "<wp:extent cx=\"" + size.widthEmu() + "\" cy=\"" + size.heightEmu() + "\"/>"
                + "<wp:docPr id=\"" + drawingId + "\" name=\"Chart " + drawingId + "\" descr=\""
                + escape(title == null ? "" : title) + "\"/>"
                + "<a:graphic><a:graphicData uri=\"" + C + "\"><c:chart r:id=\"" + relationshipId + "\"/>"
                + "</a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>";
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeXml10(text == null ? "" : text);
    }
}
