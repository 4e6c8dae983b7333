/*
 * Describes the public matrix_shred table to jOOQ so queries can use typed columns: each row
 * carries a required workspace, exactly one owner among opportunity, proposal, contract or misc
 * analysis, an optional dictionary, progress counters defaulting to 0, and attempt, heartbeat and
 * timing columns. The static MATRIX_SHRED instance is the unaliased base; as, rename and where
 * build new instances that either point back at it or stand alone. Cached path objects let queries
 * reach parent tables through outgoing foreign keys and child tables through inverse keys. The
 * key, index and check getters expose the database constraints as metadata.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Indexes;
import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.CommentTarget.CommentTargetPath;
import com.calvitra.documentstore.db.tables.Contract.ContractPath;
import com.calvitra.documentstore.db.tables.Dictionary.DictionaryPath;
import com.calvitra.documentstore.db.tables.MatrixShredCategory.MatrixShredCategoryPath;
import com.calvitra.documentstore.db.tables.MatrixShredDocument.MatrixShredDocumentPath;
import com.calvitra.documentstore.db.tables.MatrixShredTerm.MatrixShredTermPath;
import com.calvitra.documentstore.db.tables.MiscAnalysis.MiscAnalysisPath;
import com.calvitra.documentstore.db.tables.Opportunity.OpportunityPath;
import com.calvitra.documentstore.db.tables.Proposal.ProposalPath;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jooq.Check;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.InverseForeignKey;
import org.jooq.Name;
import org.jooq.Path;
import org.jooq.PlainSQL;
import org.jooq.QueryPart;
import org.jooq.Record;
import org.jooq.SQL;
import org.jooq.Schema;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Suppresses warnings for the unchecked casts below, such as the identity narrowing in
 * getIdentity.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MatrixShred extends TableImpl<MatrixShredRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>matrix_shred</code>
	 */
	public static final MatrixShred MATRIX_SHRED = new MatrixShred();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<MatrixShredRecord> getRecordType() {
		// Tells jOOQ which record class to create when rows of this table are fetched, so results
		// come back as MatrixShredRecord.
		return MatrixShredRecord.class;
	}

	/**
	 * The column <code>matrix_shred.id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> ID = createField(DSL.name("id"),
			SQLDataType.INTEGER.nullable(false).identity(true), this, "");

	/**
	 * The column <code>matrix_shred.workspace_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> WORKSPACE_ID = createField(DSL.name("workspace_id"),
			SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.opportunity_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> OPPORTUNITY_ID = createField(DSL.name("opportunity_id"),
			SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>matrix_shred.proposal_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> PROPOSAL_ID = createField(DSL.name("proposal_id"),
			SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>matrix_shred.contract_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> CONTRACT_ID = createField(DSL.name("contract_id"),
			SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>matrix_shred.misc_analysis_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> MISC_ANALYSIS_ID = createField(DSL.name("misc_analysis_id"),
			SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>matrix_shred.name</code>.
	 */
	public final TableField<MatrixShredRecord, String> NAME = createField(DSL.name("name"),
			SQLDataType.VARCHAR(255).nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.orientation</code>.
	 */
	public final TableField<MatrixShredRecord, String> ORIENTATION = createField(DSL.name("orientation"),
			SQLDataType.VARCHAR(32).nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.status</code>.
	 */
	public final TableField<MatrixShredRecord, String> STATUS = createField(DSL.name("status"),
			SQLDataType.VARCHAR(16).nullable(false)
					.defaultValue(DSL.field(DSL.raw("'PENDING'::character varying"), SQLDataType.VARCHAR)),
			this, "");

	/**
	 * The column <code>matrix_shred.error_code</code>.
	 */
	public final TableField<MatrixShredRecord, String> ERROR_CODE = createField(DSL.name("error_code"),
			SQLDataType.VARCHAR(64), this, "");

	/**
	 * The column <code>matrix_shred.attempt_id</code>.
	 */
	public final TableField<MatrixShredRecord, UUID> ATTEMPT_ID = createField(DSL.name("attempt_id"), SQLDataType.UUID,
			this, "");

	/**
	 * The column <code>matrix_shred.heartbeat_at</code>.
	 */
	public final TableField<MatrixShredRecord, OffsetDateTime> HEARTBEAT_AT = createField(DSL.name("heartbeat_at"),
			SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

	/**
	 * The column <code>matrix_shred.dictionary_id</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> DICTIONARY_ID = createField(DSL.name("dictionary_id"),
			SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>matrix_shred.dictionary_name</code>.
	 */
	public final TableField<MatrixShredRecord, String> DICTIONARY_NAME = createField(DSL.name("dictionary_name"),
			SQLDataType.CLOB.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.document_count</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> DOCUMENT_COUNT = createField(DSL.name("document_count"),
			SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.documents_done</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> DOCUMENTS_DONE = createField(DSL.name("documents_done"),
			SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>matrix_shred.total_hits</code>.
	 */
	public final TableField<MatrixShredRecord, Integer> TOTAL_HITS = createField(DSL.name("total_hits"),
			SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>matrix_shred.created_by</code>.
	 */
	public final TableField<MatrixShredRecord, String> CREATED_BY = createField(DSL.name("created_by"),
			SQLDataType.VARCHAR(255).nullable(false), this, "");

	/**
	 * The column <code>matrix_shred.created_at</code>.
	 */
	public final TableField<MatrixShredRecord, OffsetDateTime> CREATED_AT = createField(DSL.name("created_at"),
			SQLDataType.TIMESTAMPWITHTIMEZONE(6).nullable(false)
					.defaultValue(DSL.field(DSL.raw("now()"), SQLDataType.TIMESTAMPWITHTIMEZONE)),
			this, "");

	/**
	 * The column <code>matrix_shred.started_at</code>.
	 */
	public final TableField<MatrixShredRecord, OffsetDateTime> STARTED_AT = createField(DSL.name("started_at"),
			SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

	/**
	 * The column <code>matrix_shred.finished_at</code>.
	 */
	public final TableField<MatrixShredRecord, OffsetDateTime> FINISHED_AT = createField(DSL.name("finished_at"),
			SQLDataType.TIMESTAMPWITHTIMEZONE(6), this, "");

	// Cache for the contract path; being transient it is null after deserialization and is rebuilt
	// on the next contract() call.
	private transient ContractPath _contract;

	/**
	 * Get the implicit join path to the <code>public.contract</code> table.
	 */
	public ContractPath contract() {
		// Built on first use with the contract foreign key as the child side and no inverse key,
		// which makes it a to-one path from a shred to its contract; later calls return the same
		// object.
		if (_contract == null)
			_contract = new ContractPath(this, Keys.MATRIX_SHRED__MATRIX_SHRED_CONTRACT_FKEY, null);

		return _contract;
	}

	private transient DictionaryPath _dictionary;

	/**
	 * Get the implicit join path to the <code>public.dictionary</code> table.
	 */
	public DictionaryPath dictionary() {
		// Same lazy pattern as contract(), following the dictionary foreign key; dictionary_id is
		// nullable and is not one of the owner columns.
		if (_dictionary == null)
			_dictionary = new DictionaryPath(this, Keys.MATRIX_SHRED__MATRIX_SHRED_DICTIONARY_FKEY, null);

		return _dictionary;
	}

	private transient MiscAnalysisPath _miscAnalysis;

	/**
	 * Get the implicit join path to the <code>public.misc_analysis</code> table.
	 */
	public MiscAnalysisPath miscAnalysis() {
		// Follows the misc_analysis foreign key; because the one-owner check lets only one of the
		// four owner ids be set, at most one of the misc analysis, opportunity, proposal and
		// contract paths can match a given row.
		if (_miscAnalysis == null)
			_miscAnalysis = new MiscAnalysisPath(this, Keys.MATRIX_SHRED__MATRIX_SHRED_MISC_ANALYSIS_FKEY, null);

		return _miscAnalysis;
	}

	private transient OpportunityPath _opportunity;

	/**
	 * Get the implicit join path to the <code>public.opportunity</code> table.
	 */
	public OpportunityPath opportunity() {
		// Lazy to-one path through the opportunity foreign key, created once and reused.
		if (_opportunity == null)
			_opportunity = new OpportunityPath(this, Keys.MATRIX_SHRED__MATRIX_SHRED_OPPORTUNITY_FKEY, null);

		return _opportunity;
	}

	private transient ProposalPath _proposal;

	/**
	 * Get the implicit join path to the <code>public.proposal</code> table.
	 */
	public ProposalPath proposal() {
		// Lazy to-one path through the proposal foreign key, created once and reused.
		if (_proposal == null)
			_proposal = new ProposalPath(this, Keys.MATRIX_SHRED__MATRIX_SHRED_PROPOSAL_FKEY, null);

		return _proposal;
	}

	private transient CommentTargetPath _commentTarget;

	/**
	 * Get the implicit to-many join path to the
	 * <code>public.comment_target</code> table
	 */
	public CommentTargetPath commentTarget() {
		// To-many path: the child-side key is null and the inverse of comment_target's foreign key
		// to this table is passed instead, so navigation runs from one shred to its many comment
		// targets.
		if (_commentTarget == null)
			_commentTarget = new CommentTargetPath(this, null, Keys.COMMENT_TARGET__COMMENT_TARGET_MATRIX_SHRED_FK
					.getInverseKey());

		return _commentTarget;
	}

	private transient MatrixShredCategoryPath _matrixShredCategory;

	/**
	 * Get the implicit to-many join path to the
	 * <code>public.matrix_shred_category</code> table
	 */
	public MatrixShredCategoryPath matrixShredCategory() {
		// Inverse of the category table's key to matrix_shred; the category table's own
		// matrixShred() follows the same key in the other direction.
		if (_matrixShredCategory == null)
			_matrixShredCategory = new MatrixShredCategoryPath(this, null,
					Keys.MATRIX_SHRED_CATEGORY__MATRIX_SHRED_CATEGORY_MATRIX_SHRED_FKEY.getInverseKey());

		return _matrixShredCategory;
	}

	private transient MatrixShredDocumentPath _matrixShredDocument;

	/**
	 * Get the implicit to-many join path to the
	 * <code>public.matrix_shred_document</code> table
	 */
	public MatrixShredDocumentPath matrixShredDocument() {
		// To-many path to the per-document rows of a shred, via the inverse of their foreign key
		// to this table.
		if (_matrixShredDocument == null)
			_matrixShredDocument = new MatrixShredDocumentPath(this, null,
					Keys.MATRIX_SHRED_DOCUMENT__MATRIX_SHRED_DOCUMENT_MATRIX_SHRED_FKEY.getInverseKey());

		return _matrixShredDocument;
	}

	private transient MatrixShredTermPath _matrixShredTerm;

	/**
	 * Get the implicit to-many join path to the <code>public.matrix_shred_term</code>
	 * table
	 */
	public MatrixShredTermPath matrixShredTerm() {
		// To-many path to term rows, via the inverse of matrix_shred_term's foreign key to this
		// table.
		if (_matrixShredTerm == null)
			_matrixShredTerm = new MatrixShredTermPath(this, null, Keys.MATRIX_SHRED_TERM__MATRIX_SHRED_TERM_MATRIX_SHRED_FKEY
					.getInverseKey());

		return _matrixShredTerm;
	}

	private MatrixShred(Name alias, Table<MatrixShredRecord> aliased) {
		// Null parameters and a null condition give a plain aliased reference with no table-valued
		// arguments and no filter.
		this(alias, aliased, (Field<?>[]) null, null);
	}

	private MatrixShred(Name alias, Table<MatrixShredRecord> aliased, Field<?>[] parameters, Condition where) {
		// Passes an empty comment and ordinary table options; a non-null where condition turns the
		// reference into an inline derived table.
		super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
	}

	/**
	 * Create an aliased <code>matrix_shred</code> table reference
	 */
	public MatrixShred(String alias) {
		// Uses MATRIX_SHRED as the aliased table, so the SQL reads matrix_shred AS alias and the
		// alias's columns map back to the base columns.
		this(DSL.name(alias), MATRIX_SHRED);
	}

	/**
	 * Create an aliased <code>matrix_shred</code> table reference
	 */
	public MatrixShred(Name alias) {
		this(alias, MATRIX_SHRED);
	}

	/**
	 * Create a <code>matrix_shred</code> table reference
	 */
	public MatrixShred() {
		// A null aliased table makes this the base table itself; the static MATRIX_SHRED is built
		// through this constructor.
		this(DSL.name("matrix_shred"), null);
	}

	public <O extends Record> MatrixShred(Table<O> path, ForeignKey<O, MatrixShredRecord> childPath,
			InverseForeignKey<O, MatrixShredRecord> parentPath) {
		// Join-path constructor: path is the table navigated from, and the callers shown pass
		// either a foreign key or an inverse key, with null for the other.
		super(path, childPath, parentPath, MATRIX_SHRED);
	}

	/**
	 * A subtype implementing {@link Path} for simplified path-based joins.
	 */
	public static class MatrixShredPath extends MatrixShred implements Path<MatrixShredRecord> {

		private static final long serialVersionUID = 1L;
		public <O extends Record> MatrixShredPath(Table<O> path, ForeignKey<O, MatrixShredRecord> childPath, InverseForeignKey<O, MatrixShredRecord> parentPath) {
			super(path, childPath, parentPath);
		}
		private MatrixShredPath(Name alias, Table<MatrixShredRecord> aliased) {
			super(alias, aliased);
		}

		/**
		 * Overridden so aliasing a join path keeps the MatrixShredPath type, and with it the Path
		 * interface, instead of falling back to plain MatrixShred.
		 */
		@Override
		public MatrixShredPath as(String alias) {
			return new MatrixShredPath(DSL.name(alias), this);
		}

		@Override
		public MatrixShredPath as(Name alias) {
			return new MatrixShredPath(alias, this);
		}

		@Override
		public MatrixShredPath as(Table<?> alias) {
			// Only the other table's qualified name is taken; its columns and structure play no
			// part.
			return new MatrixShredPath(alias.getQualifiedName(), this);
		}
	}

	@Override
	public Schema getSchema() {
		// An aliased reference reports no schema so the alias renders unqualified; only the base
		// table belongs to PUBLIC.
		return aliased() ? null : Public.PUBLIC;
	}

	@Override
	public List<Index> getIndexes() {
		// Exposes the table's six indexes as metadata; their definitions are held in Indexes.
		return Arrays.asList(Indexes.MATRIX_SHRED_ACTIVE_IDX, Indexes.MATRIX_SHRED_CONTRACT_BUILDING_UQ, Indexes.MATRIX_SHRED_DICTIONARY_IDX, Indexes.MATRIX_SHRED_MISC_ANALYSIS_BUILDING_UQ, Indexes.MATRIX_SHRED_OPPORTUNITY_BUILDING_UQ, Indexes.MATRIX_SHRED_PROPOSAL_BUILDING_UQ);
	}

	@Override
	public Identity<MatrixShredRecord, Integer> getIdentity() {
		// The superclass returns an identity typed loosely; the cast narrows it to Integer,
		// matching ID, the one column declared with identity(true).
		return (Identity<MatrixShredRecord, Integer>) super.getIdentity();
	}

	@Override
	public UniqueKey<MatrixShredRecord> getPrimaryKey() {
		// Primary key jOOQ uses to find the row when a record is updated, refreshed or deleted.
		return Keys.MATRIX_SHRED_PKEY;
	}

	@Override
	public List<ForeignKey<MatrixShredRecord, ?>> getReferences() {
		// Five outgoing foreign keys, the four owner columns plus dictionary_id; these are the
		// keys the to-one path methods above follow.
		return Arrays.asList(Keys.MATRIX_SHRED__MATRIX_SHRED_CONTRACT_FKEY, Keys.MATRIX_SHRED__MATRIX_SHRED_DICTIONARY_FKEY, Keys.MATRIX_SHRED__MATRIX_SHRED_MISC_ANALYSIS_FKEY, Keys.MATRIX_SHRED__MATRIX_SHRED_OPPORTUNITY_FKEY, Keys.MATRIX_SHRED__MATRIX_SHRED_PROPOSAL_FKEY);
	}

	@Override
	public List<Check<MatrixShredRecord>> getChecks() {
		// Four checks, each flagged true as enforced: name must equal its btrim value and be
		// non-empty, so ' x' or '' is rejected; num_nonnulls over the four owner ids must equal 1,
		// so a row with both opportunity_id and proposal_id set, or with none, fails; orientation
		// must be DICTIONARY_BY_DOCS or DOCS_BY_DICTIONARY; status must be PENDING, RUNNING,
		// COMPLETE or FAILED, with PENDING also the column default.
		return Arrays.asList(
			Internal.createCheck(this, DSL.name("matrix_shred_name_trimmed"), "((((name)::text = btrim((name)::text)) AND ((name)::text <> ''::text)))", true), 
			Internal.createCheck(this, DSL.name("matrix_shred_one_owner"), "((num_nonnulls(opportunity_id, proposal_id, contract_id, misc_analysis_id) = 1))", true), 
			Internal.createCheck(this, DSL.name("matrix_shred_orientation"), "(((orientation)::text = ANY ((ARRAY['DICTIONARY_BY_DOCS'::character varying, 'DOCS_BY_DICTIONARY'::character varying])::text[])))", true), 
			Internal.createCheck(this, DSL.name("matrix_shred_status"), "(((status)::text = ANY ((ARRAY['PENDING'::character varying, 'RUNNING'::character varying, 'COMPLETE'::character varying, 'FAILED'::character varying])::text[])))", true)
		);
	}

	@Override
	public MatrixShred as(String alias) {
		// Wraps this instance, so aliasing a reference that already has an alias still resolves
		// back to the same table.
		return new MatrixShred(DSL.name(alias), this);
	}

	@Override
	public MatrixShred as(Name alias) {
		return new MatrixShred(alias, this);
	}

	@Override
	public MatrixShred as(Table<?> alias) {
		return new MatrixShred(alias.getQualifiedName(), this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShred rename(String name) {
		// Passes a null aliased table, so the result is a standalone table under the new name, not
		// an alias of matrix_shred.
		return new MatrixShred(DSL.name(name), null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShred rename(Name name) {
		return new MatrixShred(name, null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShred rename(Table<?> name) {
		return new MatrixShred(name.getQualifiedName(), null);
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred where(Condition condition) {
		// Keeps the current name and, when this reference is aliased, wraps it so the alias
		// survives; otherwise it builds a base-table instance carrying the condition. Every other
		// where overload funnels into this one.
		return new MatrixShred(getQualifiedName(), aliased() ? this : null, null, condition);
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred where(Collection<? extends Condition> conditions) {
		// Conditions in the collection are joined with AND; for example, two conditions become c1
		// AND c2 on the derived table.
		return where(DSL.and(conditions));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred where(Condition... conditions) {
		// Varargs form of the collection overload, likewise joined with AND.
		return where(DSL.and(conditions));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred where(Field<Boolean> condition) {
		// A boolean field is turned into a condition, so a boolean column filters to the rows
		// where it is true.
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShred where(SQL condition) {
		// Plain SQL is copied into the query text as written, so it must suit the target database.
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShred where(String condition) {
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShred where(String condition, Object... binds) {
		// Bind values fill the placeholders in the SQL string in the order given.
		return where(DSL.condition(condition, binds));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShred where(String condition, QueryPart... parts) {
		// Query parts replace numbered placeholders such as {0} in the string.
		return where(DSL.condition(condition, parts));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred whereExists(Select<?> select) {
		// Keeps only the rows for which the subquery returns at least one row.
		return where(DSL.exists(select));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShred whereNotExists(Select<?> select) {
		// Keeps only the rows for which the subquery returns no rows.
		return where(DSL.notExists(select));
	}
}
