/*
 * Reads a Word package's style and numbering definitions so that callers can work out whether a
 * paragraph is in a list, at which level, whether that level is ordered, and what number it starts
 * at. The constructor captures the style list and numbering root once; every lookup after that is
 * a linear scan over them. paragraphListLevel first resolves numId and ilvl from the paragraph or
 * its basedOn style chain. level, startOf and isOrdered then resolve the matching Lvl, with
 * lvlOverride taking precedence over the abstract definition. An abstractNum that only carries
 * numStyleLink is redirected to the list named by that style.
 */
package com.calvitra.docx.impl;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Lvl.Start;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase.NumPr;
import org.docx4j.wml.Style;

/** Reader over a document's style part and numbering part, used to infer list structure.
 *
 * <p>A paragraph belongs to a list when its effective numPr resolves to a num
 * (directly on the paragraph, or inherited through its paragraph style chain).
 * The numbering format (numFmt) at that list level decides whether it is ordered,
 * and the level's start value (after any lvlOverride restart) gives its first number.
 */
public final class DocxNumbering
{

	/** the ilvl (and list identity) a paragraph sits at — 0-based level */
	public record ListLevel( BigInteger numId, int ilvl )
	{
	}

	/**
	 * Matches the style's type attribute, which keeps table, character and numbering styles out of
	 * the paragraph lookups.
	 */
	private static final String PARAGRAPH_STYLE_TYPE = "paragraph";

	/**
	 * Used with matches() on the lower-cased name, so the whole name must fit and a trailing
	 * number is one digit from 2 to 9; "list number 10" does not match.
	 */
	private static final Pattern BUILT_IN_LIST_STYLE =
			Pattern.compile( "list (?:bullet|number|continue)(?: ([2-9]))?" );

	private final List<Style> styles;
	private final Numbering numbering;

	public DocxNumbering( WordprocessingMLPackage pkg )
	{
		StyleDefinitionsPart sp = pkg.getMainDocumentPart().getStyleDefinitionsPart();
		// A package with no style part, or an unloaded one, gets an empty list, so every style
		// lookup returns empty instead of failing.
		styles = (sp == null || sp.getJaxbElement() == null)
				? List.of()
				: sp.getJaxbElement().getStyle();
		NumberingDefinitionsPart np = pkg.getMainDocumentPart().getNumberingDefinitionsPart();
		// Null when there is no numbering part; num() checks this, so every list query then
		// reports no list.
		numbering = (np == null) ? null : np.getJaxbElement();
	}

	public boolean hasNumbering()
	{
		return numbering != null;
	}

	public Optional<Style> styleById( String styleId )
	{
		if ( styleId == null ) return Optional.empty();
		// Returns the first style with this id in document order; the type is not checked, so a
		// table or character style can be returned.
		return styles.stream()
				.filter( s -> styleId.equals( s.getStyleId() ) )
				.findFirst();
	}

	/** the style by id, restricted to paragraph styles (table/character styles share the space) */
	public Optional<Style> paragraphStyleById( String styleId )
	{
		return styleById( styleId ).filter( s -> PARAGRAPH_STYLE_TYPE.equals( s.getType() ) );
	}

	/** the paragraph style with this exact (case-insensitive) name, e.g. "Quote" */
	public Optional<Style> paragraphStyleNamed( String name )
	{
		return styles.stream()
				.filter( s -> PARAGRAPH_STYLE_TYPE.equals( s.getType() ) )
				.filter( s -> s.getName() != null && name.equalsIgnoreCase( s.getName().getVal() ) )
				.findFirst();
	}

	public Optional<String> defaultParagraphStyleId()
	{
		return styles.stream()
				.filter( s -> PARAGRAPH_STYLE_TYPE.equals( s.getType() ) )
				.filter( Style::isDefault )
				.map( Style::getStyleId )
				.findFirst();
	}

	public Optional<String> nameOf( String styleId )
	{
		return styleById( styleId ).map( Style::getName ).map( Style.Name::getVal );
	}

	/** the 0-based level implied by a built-in "List Bullet N"/"List Number N"/"List Continue N"
	 * style name (N=2..9), else 0 */
	public int builtInListStyleLevel( String styleId )
	{
		// Example: "List Number 3" lower-cases to "list number 3", group 1 is "3", and the result
		// is 2; "List Bullet" matches with no group and gives 0, as does a style with no name.
		return nameOf( styleId )
				.map( n -> BUILT_IN_LIST_STYLE.matcher( n.toLowerCase( Locale.ROOT ) ) )
				.filter( Matcher::matches )
				.filter( m -> m.group( 1 ) != null )
				.map( m -> Integer.parseInt( m.group( 1 ) ) - 1 )
				.orElse( 0 );
	}

	/** whether the style's name starts with "List Continue" (case-insensitive) */
	public boolean isListContinueStyle( String styleId )
	{
		return nameOf( styleId )
				.map( n -> n.toLowerCase( Locale.ROOT ).startsWith( "list continue" ) )
				.orElse( false );
	}

	/** the paragraph's list position, resolved from its own pPr/styleId (see the class doc) */
	public Optional<ListLevel> paragraphListLevel( PPr pPr, String styleId )
	{
		NumPr direct = (pPr == null) ? null : pPr.getNumPr();
		Optional<NumPr> fromStyle = styleNumPr( styleId );
		// numId comes from the paragraph's own numPr when it has one, and otherwise from the
		// nearest style in the basedOn chain that has a numPr.
		BigInteger numId = numIdOf( direct )
				.or( () -> fromStyle.flatMap( DocxNumbering::numIdOf ) )
				.orElse( null );
		// In WordprocessingML a numId of 0 removes numbering, so it is treated the same as having
		// no numId.
		if ( numId == null || numId.signum() == 0 )
		{
			return Optional.empty();
		}
		// ilvl is resolved separately from numId: a paragraph with numId 5 and no ilvl, whose
		// style gives ilvl 2, ends up at (5, 2).
		int ilvl = ilvlOf( direct ).or( () -> fromStyle.flatMap( DocxNumbering::ilvlOf ) )
				// no explicit ilvl anywhere: derive the level from the style the paragraph
				// uses — the list definition may link its levels to paragraph styles.
				.orElseGet( () -> levelLinkedTo( numId, styleId ) );
		return Optional.of( new ListLevel( numId, ilvl ) );
	}

	/** the style-inherited list position for a new empty paragraph of this style */
	public Optional<ListLevel> styleListLevel( String styleId )
	{
		return paragraphListLevel( null, styleId );
	}

	/** the level's starting number, honoring w:lvlOverride startOverride */
	public int startOf( ListLevel list )
	{
		// The order is a startOverride for this ilvl, then the level's own start, then 1. For
		// example, a start of 3 with a startOverride of 1 gives 1.
		return startOverride( list )
				.or( () -> level( list ).map( Lvl::getStart ).map( Start::getVal ) )
				.map( BigInteger::intValue )
				.orElse( 1 );
	}

	/** whether the list restarts its numbering here (a startOverride exists) */
	public boolean restartsNumbering( ListLevel list )
	{
		return startOverride( list ).isPresent();
	}

	private Optional<BigInteger> startOverride( ListLevel list )
	{
		// Only lvlOverride entries whose ilvl equals the list's level and that carry a start value
		// count; the first one wins.
		return num( list.numId() ).stream()
				.flatMap( n -> n.getLvlOverride().stream() )
				.filter( o -> o.getIlvl() != null
						&& o.getIlvl().intValue() == list.ilvl()
						&& o.getStartOverride() != null
						&& o.getStartOverride().getVal() != null )
				.map( o -> o.getStartOverride().getVal() )
				.findFirst();
	}

	/** the effective abstract level (lvlOverride-aware) providing format and text */
	public Optional<Lvl> level( ListLevel list )
	{
		Optional<Num> num = num( list.numId() );
		Optional<Lvl> overridden = num.stream()
				.flatMap( n -> n.getLvlOverride().stream() )
				.filter( o -> o.getLvl() != null
						&& o.getIlvl() != null
						&& o.getIlvl().intValue() == list.ilvl() )
				.map( Num.LvlOverride::getLvl )
				.findFirst();
		// A complete Lvl in a lvlOverride replaces the abstract definition's level, so the format
		// and text come from the override.
		if ( overridden.isPresent() )
		{
			return overridden;
		}
		return num.flatMap( this::abstractNumOf )
				.flatMap( a -> a.getLvl().stream()
						.filter( l -> l.getIlvl() != null
								&& l.getIlvl().intValue() == list.ilvl() )
						.findFirst() );
	}

	public boolean isOrdered( ListLevel list )
	{
		// When no level can be resolved, the format falls back to BULLET and the list is reported
		// as unordered.
		NumberFormat fmt = level( list )
				.map( Lvl::getNumFmt )
				.map( NumFmt::getVal )
				.orElse( NumberFormat.BULLET );
		// Every format other than BULLET and NONE counts as ordered, including letter and roman
		// formats.
		return fmt != NumberFormat.BULLET && fmt != NumberFormat.NONE;
	}

	/** the abstract list definition id behind a num */
	public Optional<BigInteger> abstractNumIdOf( BigInteger numId )
	{
		return num( numId ).flatMap( this::abstractNumOf )
				.map( AbstractNum::getAbstractNumId );
	}

	public Optional<Numbering> numbering()
	{
		return Optional.ofNullable( numbering );
	}

	private Optional<NumPr> styleNumPr( String styleId )
	{
		Optional<Style> s = styleById( styleId );
		// Records each visited styleId so that a basedOn cycle ends the walk instead of looping
		// forever.
		Set<String> guard = new HashSet<>();
		while ( s.isPresent() && guard.add( s.get().getStyleId() ) )
		{
			PPr pPr = s.get().getPPr();
			if ( pPr != null && pPr.getNumPr() != null )
			{
				// The nearest style that has a numPr wins, even if that numPr has only a numId or
				// only an ilvl.
				return Optional.of( pPr.getNumPr() );
			}
			s = Optional.ofNullable( s.get().getBasedOn() )
					.map( Style.BasedOn::getVal )
					.flatMap( this::styleById );
		}
		return Optional.empty();
	}

	/** the first level whose pStyle link matches the given style id, else level 0 */
	private int levelLinkedTo( BigInteger numId, String styleId )
	{
		// Scans the levels of the resolved abstract definition for one whose pStyle equals the
		// paragraph's style; a null styleId or no link gives level 0.
		return num( numId ).flatMap( this::abstractNumOf ).stream()
				.flatMap( a -> a.getLvl().stream() )
				.filter( l -> styleId != null
						&& l.getIlvl() != null
						&& l.getPStyle() != null
						&& styleId.equals( l.getPStyle().getVal() ) )
				.map( l -> l.getIlvl().intValue() )
				.findFirst()
				.orElse( 0 );
	}

	private Optional<Num> num( BigInteger numId )
	{
		if ( numbering == null ) return Optional.empty();
		// numId must be non-null here; paragraphListLevel rejects null before any lookup reaches
		// this.
		return numbering.getNum().stream()
				.filter( n -> numId.equals( n.getNumId() ) )
				.findFirst();
	}

	private Optional<AbstractNum> abstractNumOf( Num num )
	{
		if ( num.getAbstractNumId() == null ) return Optional.empty();
		BigInteger id = num.getAbstractNumId().getVal();
		// numbering is non-null here, because this is only reached with a Num that num() found in
		// it.
		Optional<AbstractNum> direct = numbering.getAbstractNum().stream()
				.filter( a -> id.equals( a.getAbstractNumId() ) )
				.findFirst();
		return direct.flatMap( this::followNumStyleLink );
	}

	/** an abstract list that references another via numStyleLink (and defines no levels
	 * itself) defers to that other list */
	private Optional<AbstractNum> followNumStyleLink( AbstractNum abstractNum )
	{
		// Only an abstractNum that names a numStyleLink and defines no levels of its own is
		// redirected; otherwise it is returned unchanged.
		if ( abstractNum.getNumStyleLink() == null || !abstractNum.getLvl().isEmpty() )
		{
			return Optional.of( abstractNum );
		}
		// Follows the link one step: the linked style's numPr gives a numId, then its Num, then
		// that Num's abstractNumId and definition. If any step fails, the original definition is
		// returned.
		return styleNumPr( abstractNum.getNumStyleLink().getVal() )
				.flatMap( DocxNumbering::numIdOf )
				.flatMap( this::num )
				.map( Num::getAbstractNumId )
				.map( Num.AbstractNumId::getVal )
				.flatMap( id -> numbering.getAbstractNum().stream()
						.filter( a -> id.equals( a.getAbstractNumId() ) )
						.findFirst() )
				.or( () -> Optional.of( abstractNum ) );
	}

	private static Optional<BigInteger> numIdOf( NumPr numPr )
	{
		if ( numPr == null || numPr.getNumId() == null )
		{
			return Optional.empty();
		}
		// A numId element with no value is treated the same as a missing numId.
		return Optional.ofNullable( numPr.getNumId().getVal() );
	}

	private static Optional<Integer> ilvlOf( NumPr numPr )
	{
		if ( numPr == null || numPr.getIlvl() == null || numPr.getIlvl().getVal() == null )
		{
			return Optional.empty();
		}
		return Optional.of( numPr.getIlvl().getVal().intValue() );
	}
}
