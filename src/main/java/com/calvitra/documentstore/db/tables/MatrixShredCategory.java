/*
 * Describes the public matrix_shred_category table to jOOQ: each row belongs to one matrix shred
 * through a required matrix_shred_id, holds a required integer position and name plus an optional
 * colour, and links to terms through the matrix_shred_category_term table. The static
 * MATRIX_SHRED_CATEGORY is the base reference, and as, rename and where build aliased, standalone
 * or filtered copies of it. Cached path objects lead up to the owning shred and down to the link
 * rows. The many-to-many term path is built from the link path instead of being stored on its own.
 */
package com.calvitra.documentstore.db.tables;

import com.calvitra.documentstore.db.Keys;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.tables.MatrixShred.MatrixShredPath;
import com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm.MatrixShredCategoryTermPath;
import com.calvitra.documentstore.db.tables.records.MatrixShredCategoryRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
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
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MatrixShredCategory extends TableImpl<MatrixShredCategoryRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * The reference instance of <code>matrix_shred_category</code>
	 */
	public static final MatrixShredCategory MATRIX_SHRED_CATEGORY = new MatrixShredCategory();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<MatrixShredCategoryRecord> getRecordType() {
		// Tells jOOQ to materialise fetched rows as MatrixShredCategoryRecord.
		return MatrixShredCategoryRecord.class;
	}

	/**
	 * The column <code>matrix_shred_category.id</code>.
	 */
	public final TableField<MatrixShredCategoryRecord, Integer> ID = createField(DSL.name("id"),
			SQLDataType.INTEGER.nullable(false).identity(true), this, "");

	/**
	 * The column <code>matrix_shred_category.matrix_shred_id</code>.
	 */
	public final TableField<MatrixShredCategoryRecord, Integer> MATRIX_SHRED_ID = createField(DSL.name("matrix_shred_id"),
			SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred_category.position</code>.
	 */
	public final TableField<MatrixShredCategoryRecord, Integer> POSITION = createField(DSL.name("position"),
			SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred_category.name</code>.
	 */
	public final TableField<MatrixShredCategoryRecord, String> NAME = createField(DSL.name("name"),
			SQLDataType.CLOB.nullable(false), this, "");

	/**
	 * The column <code>matrix_shred_category.colour</code>.
	 */
	public final TableField<MatrixShredCategoryRecord, String> COLOUR = createField(DSL.name("colour"),
			SQLDataType.CLOB, this, "");

	// Transient cache for the to-one path to the parent shred; rebuilt on the next matrixShred()
	// call after deserialization.
	private transient MatrixShredPath _matrixShred;

	/**
	 * Get the implicit join path to the <code>public.matrix_shred</code> table.
	 */
	public MatrixShredPath matrixShred() {
		// Built from this table's foreign key to matrix_shred as the child side;
		// MatrixShred.matrixShredCategory() uses this key's inverse, so the two paths are the two
		// directions of one relationship.
		if (_matrixShred == null)
			_matrixShred = new MatrixShredPath(this, Keys.MATRIX_SHRED_CATEGORY__MATRIX_SHRED_CATEGORY_MATRIX_SHRED_FKEY, null);

		return _matrixShred;
	}

	private transient MatrixShredCategoryTermPath _matrixShredCategoryTerm;

	/**
	 * Get the implicit to-many join path to the
	 * <code>public.matrix_shred_category_term</code> table
	 */
	public MatrixShredCategoryTermPath matrixShredCategoryTerm() {
		// To-many path to link rows, from the inverse of the link table's category foreign key;
		// created once and reused.
		if (_matrixShredCategoryTerm == null)
			_matrixShredCategoryTerm = new MatrixShredCategoryTermPath(this, null, Keys.MATRIX_SHRED_CATEGORY_TERM__MATRIX_SHRED_CATEGORY_TERM_CATEGORY_FKEY.getInverseKey());

		return _matrixShredCategoryTerm;
	}

	/**
	 * Get the implicit many-to-many join path to the <code>public.matrix_shred_term</code>
	 * table
	 */
	public MatrixShredTerm.MatrixShredTermPath matrixShredTerm() {
		// Two hops, category to link rows and then link rows to terms, so a category with three
		// linked terms joins to three term rows; this class caches only the first hop.
		return matrixShredCategoryTerm().matrixShredTerm();
	}

	private MatrixShredCategory(Name alias, Table<MatrixShredCategoryRecord> aliased) {
		// Delegates with no parameters and no filter, giving a plain alias of the aliased table.
		this(alias, aliased, (Field<?>[]) null, null);
	}

	private MatrixShredCategory(Name alias, Table<MatrixShredCategoryRecord> aliased, Field<?>[] parameters, Condition where) {
		super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
	}

	/**
	 * Create an aliased <code>matrix_shred_category</code> table reference
	 */
	public MatrixShredCategory(String alias) {
		// Aliases the base MATRIX_SHRED_CATEGORY so the alias's columns resolve to the real table.
		this(DSL.name(alias), MATRIX_SHRED_CATEGORY);
	}

	/**
	 * Create an aliased <code>matrix_shred_category</code> table reference
	 */
	public MatrixShredCategory(Name alias) {
		this(alias, MATRIX_SHRED_CATEGORY);
	}

	/**
	 * Create a <code>matrix_shred_category</code> table reference
	 */
	public MatrixShredCategory() {
		// A null aliased table makes this the base table; the static instance is created this way.
		this(DSL.name("matrix_shred_category"), null);
	}

	public <O extends Record> MatrixShredCategory(Table<O> path, ForeignKey<O, MatrixShredCategoryRecord> childPath,
			InverseForeignKey<O, MatrixShredCategoryRecord> parentPath) {
		// Join-path constructor; MatrixShred.matrixShredCategory() reaches it passing only the
		// inverse key.
		super(path, childPath, parentPath, MATRIX_SHRED_CATEGORY);
	}

	/**
	 * A subtype implementing {@link Path} for simplified path-based joins.
	 */
	public static class MatrixShredCategoryPath extends MatrixShredCategory implements Path<MatrixShredCategoryRecord> {

		private static final long serialVersionUID = 1L;
		public <O extends Record> MatrixShredCategoryPath(Table<O> path, ForeignKey<O, MatrixShredCategoryRecord> childPath, InverseForeignKey<O, MatrixShredCategoryRecord> parentPath) {
			super(path, childPath, parentPath);
		}
		private MatrixShredCategoryPath(Name alias, Table<MatrixShredCategoryRecord> aliased) {
			super(alias, aliased);
		}

		@Override
		public MatrixShredCategoryPath as(String alias) {
			// Keeps the Path subtype when a join path is aliased.
			return new MatrixShredCategoryPath(DSL.name(alias), this);
		}

		@Override
		public MatrixShredCategoryPath as(Name alias) {
			return new MatrixShredCategoryPath(alias, this);
		}

		@Override
		public MatrixShredCategoryPath as(Table<?> alias) {
			return new MatrixShredCategoryPath(alias.getQualifiedName(), this);
		}
	}

	@Override
	public Schema getSchema() {
		// Aliased references report no schema so the alias renders unqualified.
		return aliased() ? null : Public.PUBLIC;
	}

	@Override
	public Identity<MatrixShredCategoryRecord, Integer> getIdentity() {
		// Narrows the identity to Integer to match ID, declared with identity(true).
		return (Identity<MatrixShredCategoryRecord, Integer>) super.getIdentity();
	}

	@Override
	public UniqueKey<MatrixShredCategoryRecord> getPrimaryKey() {
		// Primary key jOOQ uses to find the row for record updates and deletes.
		return Keys.MATRIX_SHRED_CATEGORY_PKEY;
	}

	@Override
	public List<UniqueKey<MatrixShredCategoryRecord>> getUniqueKeys() {
		// One unique key beyond the primary key, defined in Keys; the database rejects a row that
		// repeats an existing value combination of its columns.
		return Arrays.asList(Keys.MATRIX_SHRED_CATEGORY_POSITION_UQ);
	}

	@Override
	public List<ForeignKey<MatrixShredCategoryRecord, ?>> getReferences() {
		// The only outgoing key, to matrix_shred, which matrixShred() follows.
		return Arrays.asList(Keys.MATRIX_SHRED_CATEGORY__MATRIX_SHRED_CATEGORY_MATRIX_SHRED_FKEY);
	}

	@Override
	public MatrixShredCategory as(String alias) {
		// Wraps this instance, so an alias of an alias still resolves to the same table.
		return new MatrixShredCategory(DSL.name(alias), this);
	}

	@Override
	public MatrixShredCategory as(Name alias) {
		return new MatrixShredCategory(alias, this);
	}

	@Override
	public MatrixShredCategory as(Table<?> alias) {
		return new MatrixShredCategory(alias.getQualifiedName(), this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShredCategory rename(String name) {
		// A null aliased table yields a standalone table under the new name, not an alias.
		return new MatrixShredCategory(DSL.name(name), null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShredCategory rename(Name name) {
		return new MatrixShredCategory(name, null);
	}

	/**
	 * Rename this table
	 */
	@Override
	public MatrixShredCategory rename(Table<?> name) {
		return new MatrixShredCategory(name.getQualifiedName(), null);
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory where(Condition condition) {
		// Keeps the name, wraps this when aliased so the alias survives, and attaches the
		// condition; every other where overload ends here.
		return new MatrixShredCategory(getQualifiedName(), aliased() ? this : null, null, condition);
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory where(Collection<? extends Condition> conditions) {
		// Conditions are joined with AND, for example c1 AND c2.
		return where(DSL.and(conditions));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory where(Condition... conditions) {
		return where(DSL.and(conditions));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory where(Field<Boolean> condition) {
		// A boolean field filters to the rows where it is true.
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShredCategory where(SQL condition) {
		// Plain SQL is copied into the query as written.
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShredCategory where(String condition) {
		return where(DSL.condition(condition));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShredCategory where(String condition, Object... binds) {
		// Bind values fill the string's placeholders in order.
		return where(DSL.condition(condition, binds));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	@PlainSQL
	public MatrixShredCategory where(String condition, QueryPart... parts) {
		return where(DSL.condition(condition, parts));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory whereExists(Select<?> select) {
		// Keeps only rows for which the subquery returns at least one row.
		return where(DSL.exists(select));
	}

	/**
	 * Create an inline derived table from this table
	 */
	@Override
	public MatrixShredCategory whereNotExists(Select<?> select) {
		// Keeps only rows for which the subquery returns none.
		return where(DSL.notExists(select));
	}
}
