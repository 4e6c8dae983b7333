/*
 * Turns paragraph info into inline report elements. A lone paragraph outside a table becomes a
 * SimpleInlineElement. A table paragraph, or a list of paragraphs, becomes a TableRowElement whose
 * cells group the paragraphs by cell id. Each new element is linked to the previous inline element
 * of its group, kept in elementsContext, which drives the below-reference flag and paragraph
 * numbering. The element is then stored back as that group's previous element, so elements must be
 * created in document order.
 */
package com.calvitra.report.excel.model.components.report_table.mapper;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.inline.SimpleInlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.SimpleTableCellElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableRowElement;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.ExportSettingInfo;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class InlineElementHandler extends BaseElementHandler {

	public InlineElementHandler(ElementsContext elementsContext) {
		this.elementsContext = elementsContext;
	}

	/**
	 * Assigns no elementsContext, although the paragraph-based createElement methods read it.
	 */
	public InlineElementHandler() {
	}

	@Override
	public BaseElement createElement(ParagraphInfo paragraphInfo) {
		// A single table paragraph is built as a one-paragraph row.
		if (paragraphInfo.getTableContext() != null) {
			return createElement(Collections.singletonList(paragraphInfo));
		}
		SimpleInlineElement simpleInlineElement = new SimpleInlineElement(paragraphInfo);
		simpleInlineElement.setElementGroup(elementsContext.getElementGroupOf(paragraphInfo));
		// The previous element must be linked before setBelowRef and setParaNum, which both read
		// it. This element becomes the group's previous only after it is numbered.
		simpleInlineElement.setPreviousInlineElement(elementsContext.getPreviousInlineElementOf(simpleInlineElement.getElementGroup()));
		simpleInlineElement.setHasHit(!CollectionUtils.isEmpty(paragraphInfo.getTerms()));
		setBelowRef(paragraphInfo, simpleInlineElement);
		setParaNum(simpleInlineElement);
		elementsContext.setPreviousInlineElement(simpleInlineElement.getElementGroup(), simpleInlineElement);
		return simpleInlineElement;
	}

	// Builds one table row and a combined paragraph context from the row's paragraphs
	@Override
	public BaseElement createElement(List<ParagraphInfo> paragraphInfos) {
		TableRowElement tableRow = new TableRowElement(createSimpleTableCellElement(paragraphInfos));
		// A synthetic paragraph that will carry the merged data for the whole row.
		ParagraphInfo paragraphInfo = new ParagraphInfo();
		// Rows always join the DEFAULT group, whatever groups their paragraphs belong to.
		tableRow.setElementGroup(ElementGroup.DEFAULT);
		tableRow.setPreviousInlineElement(elementsContext.getPreviousInlineElementOf(tableRow.getElementGroup()));
		// The first paragraph's table context decides the flag, and an empty list or a missing
		// context gives false.
		tableRow.setFirstRow(paragraphInfos.stream().findFirst().map(ParagraphInfo::getTableContext).map(TableContext::isFirstRow).orElse(false));
		tableRow.setHasHit(paragraphInfos.stream().anyMatch(paragraphInfo1 -> CollectionUtils.isNotEmpty(paragraphInfo1.getTerms())));
		// A paragraphIndex of 0 is skipped here and below. If every index is 0, the synthetic
		// index and paraNumEnd stay untouched.
		paragraphInfos.stream()
			.filter(paragraphInfo1 -> paragraphInfo1.paragraphIndex != 0)
			.findFirst()
			.ifPresent(firstParagraphInTable -> paragraphInfo.paragraphIndex = firstParagraphInTable.paragraphIndex);
		// For indices 0, 12, 13, 15, the synthetic index becomes 12 and paraNumEnd becomes 15.
		paragraphInfos.stream()
			.filter(paragraphInfo1 -> paragraphInfo1.paragraphIndex != 0)
			.reduce((paragraphInfo1, paragraphInfo2) -> paragraphInfo2)
			.ifPresent(paragraphInfo1 -> tableRow.setParaNumEnd(paragraphInfo1.paragraphIndex));
		paragraphInfo.categories = paragraphInfos.stream()
			.flatMap(paragraphInfo1 -> paragraphInfo1.getCategories().stream()).collect(Collectors.toSet());
		paragraphInfo.legend = paragraphInfos.stream()
			.flatMap(paragraphInfo1 -> paragraphInfo1.getLegend().stream()).collect(Collectors.toSet());
		// Sums the term counts of all paragraphs; an empty list leaves the default.
		paragraphInfos.stream()
			.map(paragraphInfo1 -> paragraphInfo1.numberOfTerms)
			.reduce(Integer::sum)
			.ifPresent(integer -> paragraphInfo.numberOfTerms = integer);
		paragraphInfos.stream()
			.filter(paragraphInfo1 -> CollectionUtils.isNotEmpty(paragraphInfo1.headingPath))
			.findFirst()
			.ifPresent(firstParagraphInTable -> paragraphInfo.headingPath = firstParagraphInTable.headingPath);
		// Guarantees a non-null heading path even when no paragraph has one.
		if (paragraphInfo.headingPath == null) {
			paragraphInfo.headingPath = new ArrayList<>();
		}
		paragraphInfos.stream()
			.filter(paragraphInfo1 -> StringUtils.isNotEmpty(paragraphInfo1.getPageNo()))
			.findFirst()
			.ifPresent(firstParagraphInTable -> paragraphInfo.pageNo = firstParagraphInTable.pageNo);
		// Taken from the first paragraph even when it is empty, unlike page and section, which
		// take the first non-empty value.
		paragraphInfos.stream()
			.findFirst()
			.ifPresent(firstParagraphInTable -> paragraphInfo.paragraphName = firstParagraphInTable.paragraphName);
		paragraphInfos.stream()
			.filter(paragraphInfo1 -> StringUtils.isNotEmpty(paragraphInfo1.sectionNumber))
			.findFirst()
			.ifPresent(paragraphInfo1 -> paragraphInfo.sectionNumber = paragraphInfo1.sectionNumber);
		copyReview(paragraphInfos, paragraphInfo);
		setBelowRef(paragraphInfo, tableRow);
		// The context must be set before setParaNum, which reads its page number.
		tableRow.setContext(paragraphInfo);
		// Counts every paragraph passed, including blank ones dropped from cells and ones without
		// a table context. For example, a row of 3 paragraphs numbered 5 ends at 7, so the next
		// element gets 8.
		tableRow.setParagraphCount(paragraphInfos.size());
		setParaNum(tableRow);
		elementsContext.setPreviousInlineElement(tableRow.getElementGroup(), tableRow);
		return tableRow;
	}

	/**
	 * Compare input is not handled here; both variants return null.
	 */
	@Override
	public BaseElement createElementForCompare(ComparedParagraphInfo comparedParagraphInfo) {
		return null;
	}

	@Override
	public BaseElement createElementForCompare(List<ComparedParagraphInfo> comparedParagraphInfos) {
		return null;
	}

	@Override
	public BaseElement createElement(ExportSettingInfo exportSettings) {
		// An export-settings element gets no group, previous link or paragraph number.
		return new SimpleInlineElement(exportSettings);
	}

	/**
	 * The flag is true only when this element has no section number and the previous one either
	 * has a section number or is itself below a reference. The first element is always false. For
	 * example, after "2.1", the unnumbered paragraphs that follow stay true until one has a
	 * section number.
	 */
	private void setBelowRef(ParagraphInfo paragraphInfo, InlineElement inlineElement) {
		if (inlineElement.getPreviousInlineElement() == null) {
			inlineElement.setBelowRef(false);
		} else {
			inlineElement.setBelowRef(
				StringUtils.isEmpty(paragraphInfo.sectionNumber) &&
					(inlineElement.getPreviousInlineElement().isBelowRef() ||
						!StringUtils.isEmpty(inlineElement.getPreviousInlineElement().getContext().sectionNumber))
			);
		}
	}

	// Numbering restarts at 1 on a new page, otherwise continues from the previous element
	private void setParaNum(InlineElement inlineElement) {
		// With previous page "3" and lastParaNum 7, page "4" gives 1, while page "3" or an empty
		// page gives 8. A lower page also continues at 8, and so does a non-numeric page.
		InlineElement previous = inlineElement.getPreviousInlineElement();
		if (previous == null) {
			inlineElement.setParaNum(1);
		} else {
			String previousPageNo = previous.getContext().getPageNo();
			String pageNo = inlineElement.getContext().getPageNo();
			if (!StringUtils.isNumeric(previousPageNo) || !StringUtils.isNumeric(pageNo)) {
				inlineElement.setParaNum(previous.lastParaNum() + 1);
			} else if (Integer.parseInt(pageNo) > Integer.parseInt(previousPageNo)) {
				inlineElement.setParaNum(1);
			} else {
				inlineElement.setParaNum(previous.lastParaNum() + 1);
			}
		}
	}

	private static final String UNMARKED = "UNMARKED";

	private static void copyReview(List<ParagraphInfo> rowParagraphs, ParagraphInfo row) {
		if (rowParagraphs.isEmpty()) {
			return;
		}
		// The first reviewed paragraph supplies criticality, values and formula values, or the
		// first paragraph when none is reviewed.
		ParagraphInfo reviewed = rowParagraphs.stream()
				.filter(InlineElementHandler::isReviewed)
				.findFirst()
				.orElse(rowParagraphs.get(0));
		row.setCriticality(reviewed.getCriticality());
		row.setValues(reviewed.getValues());
		row.setFormulaValues(reviewed.getFormulaValues());
		// Review notes from all paragraphs are joined by newlines, with blanks and duplicates
		// dropped. No notes gives null rather than an empty string.
		String notes = rowParagraphs.stream()
				.map(ParagraphInfo::getReviewNotes)
				.filter(StringUtils::isNotBlank)
				.distinct()
				.collect(Collectors.joining("\n"));
		row.setReviewNotes(notes.isEmpty() ? null : notes);
	}

	private static boolean isReviewed(ParagraphInfo paragraphInfo) {
		boolean marked = paragraphInfo.getCriticality() != null
				&& !UNMARKED.equals(paragraphInfo.getCriticality());
		// A paragraph counts as reviewed when its criticality is anything other than null or
		// UNMARKED, or its values are non-empty.
		return marked || (paragraphInfo.getValues() != null && !paragraphInfo.getValues().isEmpty());
	}

	private List<SimpleTableCellElement> createSimpleTableCellElement(List<ParagraphInfo> paragraphInfos) {
		List<SimpleTableCellElement> tableCellElements = new ArrayList<>();
		// Cells come out in the order their cell ids first appear, because the map is a
		// LinkedHashMap.
		Map<Integer, List<ParagraphInfo>> cellIdToParagraphs = mapCellIdsToParagraphs(paragraphInfos);
		cellIdToParagraphs.forEach((integer, paragraphInfos1) -> {
			// Drop a blank leading paragraph when the cell has other content
			if (paragraphInfos1.size() > 1 && StringUtils.isEmpty(paragraphInfos1.get(0).plainTextParagraph.trim())) {
				// Only the first entry can be blank, since mapCellIdsToParagraphs filters later
				// ones. A cell whose only paragraph is blank keeps it.
				paragraphInfos1.remove(0);
			}
			SimpleTableCellElement tableCellElement = new SimpleTableCellElement(paragraphInfos1);
			// Merge flags come from the first remaining paragraph of the cell.
			tableCellElement.setVMerge(paragraphInfos1.get(0).getTableContext().getVMerge());
			tableCellElement.setHMerge(paragraphInfos1.get(0).getTableContext().getHMerge());
			tableCellElements.add(tableCellElement);
		});
		return tableCellElements;
	}

	@NotNull
	private static Map<Integer, List<ParagraphInfo>> mapCellIdsToParagraphs(List<ParagraphInfo> paragraphInfos) {
		Map<Integer, List<ParagraphInfo>> cellIdToParagraphs = new LinkedHashMap<>();
		for (ParagraphInfo paragraphInfo: paragraphInfos) {
			TableContext context = paragraphInfo.getTableContext();
			// Paragraphs without a table context produce no cell.
			if (context == null){
				continue;
			}
			// computeIfPresent must run first. On a cell's first paragraph it does nothing, and
			// computeIfAbsent then stores that paragraph even when it is blank. On later
			// paragraphs only non-blank text is appended. In the reverse order the first paragraph
			// would be added twice. plainTextParagraph must not be null here.
			cellIdToParagraphs.computeIfPresent(context.getCellId(), (i, paragraphInfos1) -> {
				if (!StringUtils.isEmpty(paragraphInfo.plainTextParagraph.trim())) {
					paragraphInfos1.add(paragraphInfo);
				}
				return paragraphInfos1;
			});
			cellIdToParagraphs.computeIfAbsent(context.getCellId(), i -> {
				List<ParagraphInfo> newArray = new ArrayList<>();
				newArray.add(paragraphInfo);
				return newArray;
			});
		}
		return cellIdToParagraphs;
	}

}
