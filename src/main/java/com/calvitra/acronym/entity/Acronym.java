/*
 * Holds one acronym occurrence found in a document: its spelling, its definition (null when none),
 * its sentence and its offsets within document, paragraph and sentence. The constructor fixes the
 * position, sentence and definition. The spelling, the status flags, the paragraph end, the
 * definition span and the group link are set afterwards through setters. AcronymServiceImpl reads
 * these flags to choose each row's status text and style class.
 */
package com.calvitra.acronym.entity;

import com.calvitra.acronym.InconsistentAcronymGroup;
import com.calvitra.acronym.ScanParagraph;
import com.calvitra.terms.ParagraphInfo;

import lombok.Getter;
import lombok.Setter;

/**
 * POJO for acronym.
 */
public class Acronym {

  /**
   * Mutable spelling. The service compares it with equals to count rows that share a spelling, and
   * looks it up in the extractor's inconsistent spellings.
   */
  @Getter
  @Setter
  private String acronym;
  @Getter
  private final Definition definition;
  @Getter
  private final String sentence;
  @Getter
  private final ParagraphInfo paragraphInfo;
  @Getter
  private final int documentStart;
  @Getter
  private final int paragraphStart;
  /**
   * Index in sentence where the acronym text starts. formatParagraph takes this plus the
   * spelling's length as the end of the acronym, so both must match the sentence string.
   */
  @Getter
  private final int sentenceStart;
  @Getter
  private final String location;
  @Getter
  @Setter
  private Acronym definedAfterUse = null;
  @Getter
  @Setter
  private boolean usedBeforeDefinition;
  @Getter
  @Setter
  private boolean multipleDefinitions;
  @Getter
  @Setter
  private boolean repeatedDefinitions;
  @Getter
  @Setter
  private int paragraphEnd;
  @Getter
  @Setter
  private int definitionSpanStart = -1;
  @Getter
  @Setter
  private int definitionSpanEnd = -1;
  @Getter
  @Setter
  private ScanParagraph scanParagraph;
  /**
   * The {@link InconsistentAcronymGroup} this occurrence belongs to, or null when it belongs to none.
   */
  @Getter
  @Setter
  private InconsistentAcronymGroup inconsistentGroup;

  /**
   * True when this occurrence is the lead acronym of an inconsistent-form group.
   *
   * @return true if this acronym is the lead of its inconsistent group.
   */
  public boolean isInconsistentLead() {

    // Compares by identity, so an equal-looking but distinct occurrence is never treated as the
    // lead; only the exact object the group holds is.
    return inconsistentGroup != null && inconsistentGroup.lead() == this;
  }

  /**
   * Indicates whether a definition has been created for this acronym.
   *
   * @return true if has a definition.
   */
  public boolean isDefined() {

    // The definition is final, so the answer is fixed at construction.
    return definition != null;
  }

  /**
   * Indicates whether multiple definitions found for this acronym.
   *
   * @return true if has multiple definitions.
   */
  public boolean hasMultipleDefinitions() {

    return multipleDefinitions;
  }

  /**
   * Indicates whether repeated definition found for this acronym.
   *
   * @return true if has repeated definitions.
   */
  public boolean hasRepeatedDefinitions() {

    return repeatedDefinitions;
  }

  /**
   * Creates an acronym occurrence.
   *
   * @param paragraphInfo acronym paragraph info.
   * @param documentStart acronym document start.
   * @param paragraphStart acronym paragraph start.
   * @param sentenceStart acronym sentence start.
   * @param acronym acronym text.
   * @param definition acronym definition.
   * @param sentence acronym sentence.
   * @param location acronym location.
   */
  public Acronym(ParagraphInfo paragraphInfo, int documentStart, int paragraphStart, int sentenceStart,
      String acronym, Definition definition, String sentence, String location) {

    this.paragraphInfo = paragraphInfo;
    this.documentStart = documentStart;
    this.paragraphStart = paragraphStart;
    this.sentenceStart = sentenceStart;
    this.acronym = acronym;
    this.definition = definition;
    this.sentence = sentence;
    this.location = location;
  }
}
