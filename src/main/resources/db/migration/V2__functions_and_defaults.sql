-- Database functions the code calls, the workspace_info view, and the rows a new installation needs.

-- One row per workspace member, with the roles held there, the system roles and every workspace
-- the user belongs to (read by systemadmin WorkspaceRepository).
CREATE VIEW workspace_info AS
SELECT wu.workspace_id,
       u.user_name,
       u.first_name,
       u.last_name,
       u.web_last_sign_in AS last_active,
       (SELECT string_agg(r.role_name, ',' ORDER BY r.role_name)
          FROM user_roles ur JOIN roles r ON r.role_id = ur.role_id
         WHERE ur.workspace_user_id = wu.id) AS user_roles,
       (SELECT string_agg(r.role_name, ',' ORDER BY r.role_name)
          FROM system_roles sr JOIN roles r ON r.role_id = sr.role_id
         WHERE sr.user_name = u.user_name) AS system_roles,
       (SELECT string_agg(w.workspace_name, ',' ORDER BY w.workspace_name)
          FROM workspace_users wu2 JOIN workspaces w ON w.id = wu2.workspace_id
         WHERE wu2.user_name = u.user_name) AS user_workspace_names
  FROM workspace_users wu
  JOIN users u ON u.user_name = wu.user_name;

-- Workspace names are unique whatever their case (systemadmin WorkspaceNameIndex reads this name).
CREATE UNIQUE INDEX workspaces_name_case_insensitive_index ON workspaces (lower(workspace_name));

-- Deletes the rows of p_table matching p_where, after first deleting, recursively, the rows of
-- every table whose foreign keys point at them.
CREATE FUNCTION delete_workspace_rows(p_table regclass, p_where text) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    r record;
BEGIN
    FOR r IN
        SELECT c.conrelid::regclass AS child,
               (SELECT string_agg(quote_ident(a.attname), ', ' ORDER BY k.ord)
                  FROM unnest(c.conkey) WITH ORDINALITY AS k(attnum, ord)
                  JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.attnum) AS child_cols,
               (SELECT string_agg(quote_ident(a.attname), ', ' ORDER BY k.ord)
                  FROM unnest(c.confkey) WITH ORDINALITY AS k(attnum, ord)
                  JOIN pg_attribute a ON a.attrelid = c.confrelid AND a.attnum = k.attnum) AS parent_cols
          FROM pg_constraint c
         WHERE c.contype = 'f' AND c.confrelid = p_table AND c.conrelid <> p_table
    LOOP
        PERFORM delete_workspace_rows(r.child,
            format('(%s) IN (SELECT %s FROM %s WHERE %s)', r.child_cols, r.parent_cols, p_table, p_where));
    END LOOP;
    EXECUTE format('DELETE FROM %s WHERE %s', p_table, p_where);
END
$$;

-- Deletes a workspace and every row that belongs to it.
CREATE FUNCTION delete_workspace(p_workspace_id integer) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    t record;
BEGIN
    FOR t IN
        SELECT c.table_name
          FROM information_schema.columns c
          JOIN information_schema.tables tb ON tb.table_schema = c.table_schema AND tb.table_name = c.table_name
         WHERE c.table_schema = 'public' AND c.column_name = 'workspace_id' AND tb.table_type = 'BASE TABLE'
    LOOP
        PERFORM delete_workspace_rows(format('public.%I', t.table_name)::regclass,
                                      format('workspace_id = %s', p_workspace_id));
    END LOOP;
    PERFORM delete_workspace_rows('public.workspaces'::regclass, format('id = %s', p_workspace_id));
END
$$;

-- Creates a workspace named p_workspace_name as a copy of the template workspace 'vttemplates':
-- its properties and its per-workspace settings lists (uuid columns get fresh values). Returns the
-- new workspace id.
CREATE FUNCTION clone_workspace_from_current_template(p_workspace_name text) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_template_id integer;
    v_new_id integer;
    v_table text;
    v_cols text;
    v_vals text;
BEGIN
    SELECT id INTO v_template_id FROM workspaces WHERE workspace_name = 'vttemplates';
    IF v_template_id IS NULL THEN
        RAISE EXCEPTION 'template workspace vttemplates does not exist';
    END IF;

    INSERT INTO workspaces (workspace_name, notes, active, date_modified, default_docset_settings)
    SELECT p_workspace_name, NULL, true, CURRENT_DATE, default_docset_settings
      FROM workspaces WHERE id = v_template_id
    RETURNING id INTO v_new_id;

    FOREACH v_table IN ARRAY ARRAY['workspace_props', 'acronym_ignore', 'readability_configuration',
            'hyphenation_exception_list', 'discovery_ignore', 'watch_word_lists', 'watchword_list_categories',
            'collection_categories', 'contract_categories', 'prompt_categories', 'requirement_type',
            'opportunity_archive_statuses', 'proposal_archive_statuses', 'contract_archive_statuses',
            'misc_analysis_archive_statuses', 'style_guide', 'kanban_boards']
    LOOP
        SELECT string_agg(quote_ident(c.column_name), ', ' ORDER BY c.ordinal_position),
               string_agg(CASE WHEN c.column_name = 'workspace_id' THEN v_new_id::text
                               WHEN c.data_type = 'uuid' THEN 'gen_random_uuid()'
                               ELSE quote_ident(c.column_name) END, ', ' ORDER BY c.ordinal_position)
          INTO v_cols, v_vals
          FROM information_schema.columns c
         WHERE c.table_schema = 'public' AND c.table_name = v_table
           AND NOT (c.column_name = 'id' AND c.column_default LIKE 'nextval(%');
        EXECUTE format('INSERT INTO %I (%s) SELECT %s FROM %I WHERE workspace_id = %s',
                       v_table, v_cols, v_vals, v_table, v_template_id);
    END LOOP;

    -- The new default style guide uses the new workspace's default lists.
    INSERT INTO style_guide_acronym_ignore_list (style_guide_id, list_id)
    SELECT g.id, l.id FROM style_guide g JOIN acronym_ignore l ON l.workspace_id = g.workspace_id AND l.is_default
     WHERE g.workspace_id = v_new_id AND g.is_default;
    INSERT INTO style_guide_readability_ignore_list (style_guide_id, list_id)
    SELECT g.id, l.id FROM style_guide g JOIN readability_configuration l ON l.workspace_id = g.workspace_id AND l.is_default
     WHERE g.workspace_id = v_new_id AND g.is_default;
    INSERT INTO style_guide_hyphenation_list (style_guide_id, list_id)
    SELECT g.id, l.id FROM style_guide g JOIN hyphenation_exception_list l ON l.workspace_id = g.workspace_id AND l.is_default
     WHERE g.workspace_id = v_new_id AND g.is_default;
    INSERT INTO style_guide_watchword_list (style_guide_id, watch_word_list_id)
    SELECT g.id, l.watch_word_list_id FROM style_guide g JOIN watch_word_lists l ON l.workspace_id = g.workspace_id AND l.default_list
     WHERE g.workspace_id = v_new_id AND g.is_default;

    -- Every workspace has a built-in default shred template ("Basic": a pinned Review select
    -- column), which shreds made without a chosen template (MCP, Copilot) use.
    WITH t AS (INSERT INTO shredding_templates (workspace_id, name, built_in, is_default, created_by, updated_by)
               VALUES (v_new_id, 'Basic', true, true, 'system', 'system') RETURNING id),
         c AS (INSERT INTO shredding_template_columns (template_id, name, column_type, position, width, pinned)
               SELECT id, 'Review', 'select', 0, 150, true FROM t RETURNING id)
    INSERT INTO shredding_template_column_values (column_id, value, color, position)
    SELECT c.id, v.value, v.color, v.position
      FROM c CROSS JOIN (VALUES ('Unmarked', 'gray', 0), ('Low', 'blue', 1), ('Medium', 'yellow', 2),
                                ('High', 'red', 3), ('Ignore', 'dark-gray', 4)) AS v(value, color, position);

    RETURN v_new_id;
END
$$;

-- The version of the database the code expects (config/DatabaseConfig).
INSERT INTO dbversionnumber (version_number) VALUES ('6.2.2.1');

-- Workspace roles (enums/Roles.UserRoles) and system roles (enums/Roles.SystemRoles).
INSERT INTO roles (role_name) VALUES
    ('user_admin'), ('user'), ('dictionary'), ('readability_settings'), ('acronym_settings'),
    ('discovery_settings'), ('excel_outputs'), ('customer_success'), ('proposal_stages'),
    ('doc_style_templates'), ('edit_currencies'), ('archive_statuses'), ('edit_custom_fields'),
    ('shredding_templates'), ('custom_categories'), ('style_guides'), ('watchword_lists'),
    ('hyphenation_lists'), ('proposal_outlines'), ('system_admin'), ('feature_flag');

-- The template workspace that new workspaces are cloned from.
INSERT INTO workspaces (workspace_name, notes, active, date_modified) VALUES ('vttemplates', 'Template for new workspaces', false, CURRENT_DATE);

-- The template's default settings lists (one default each), copied into every new workspace.
INSERT INTO style_guide (style_guide_uuid, workspace_id, name, is_default, created_by, created_on)
SELECT gen_random_uuid(), id, 'Default', true, 'system', now() FROM workspaces WHERE workspace_name = 'vttemplates';
INSERT INTO readability_configuration (workspace_id, name, is_default, whitelist, created_by, created_on)
SELECT id, 'Default', true, '{}', 'system', now() FROM workspaces WHERE workspace_name = 'vttemplates';
INSERT INTO acronym_ignore (workspace_id, name, is_default, ignore_list, created_by, created_on)
SELECT id, 'Default', true, '{}', 'system', now() FROM workspaces WHERE workspace_name = 'vttemplates';
INSERT INTO hyphenation_exception_list (workspace_id, name, is_default, terms, created_by, created_on)
SELECT id, 'Default', true, '{}', 'system', now() FROM workspaces WHERE workspace_name = 'vttemplates';
-- The template default guide's readability thresholds (read by every guide that stores none).
INSERT INTO style_guide_threshold (style_guide_id, prop_name, prop_value)
SELECT g.id, t.prop_name, t.prop_value
  FROM style_guide g JOIN workspaces w ON w.id = g.workspace_id AND w.workspace_name = 'vttemplates'
 CROSS JOIN (VALUES ('treshold_long_sentence_lower', '10'), ('treshold_long_sentence_upper', '20'),
                    ('treshold_avg_sentence_lower', '15'), ('treshold_avg_sentence_upper', '20'),
                    ('treshold_passive_voice_lower', '10'), ('treshold_passive_voice_upper', '20'),
                    ('treshold_readability_lower', '40'), ('treshold_readability_upper', '60'),
                    ('treshold_lix_readability_lower', '40'), ('treshold_lix_readability_upper', '50'),
                    ('treshold_grade_level_lower', '8'), ('treshold_grade_level_upper', '12'),
                    ('long_sentence_cutoff', '25'), ('very_long_sentence_cutoff', '40'),
                    ('is_lix_always_enabled', 'false')) AS t(prop_name, prop_value)
 WHERE g.is_default;

-- The installation-wide (on-prem) integration settings rows, all disabled.
INSERT INTO ebuy_settings (workspace_id, settings) VALUES (NULL, '{"ebuyEnabled": false, "inProgress": false}');
INSERT INTO find_a_tender_settings (workspace_id, settings) VALUES (NULL, '{"enabled": false}');
INSERT INTO sam_gov_settings (workspace_id, settings) VALUES (NULL, '{"enabled": false}');

-- The document type catalogue: a queued upload starts as UNKNOWN; nextgen documents are research or proposal writing.
INSERT INTO document_type (name) VALUES ('UNKNOWN'), ('RESEARCH'), ('PROPOSAL_WRITING');

-- The template's opportunity and proposal kanban boards (soft gates, no stages yet): every write
-- to a workspace's stages needs its board.
INSERT INTO kanban_boards (workspace_id, board_type, gate_mode)
SELECT w.id, b.board_type, 'SOFT_GATE' FROM workspaces w CROSS JOIN (VALUES ('OPPORTUNITY'), ('PROPOSAL')) AS b(board_type)
 WHERE w.workspace_name = 'vttemplates';

-- The SAM.gov search reads one row per solicitation: its latest version (Eastern day, PIEE first,
-- posted, notice id), refreshed after each ingest (REFRESH MATERIALIZED VIEW).
CREATE MATERIALIZED VIEW opportunity_search_all_sam_gov AS
SELECT DISTINCT ON (sol_number) *
  FROM opportunity_search_sam_gov
 ORDER BY sol_number,
          ((coalesce(posted_date, created_date) AT TIME ZONE 'America/New_York')::date) DESC NULLS LAST,
          (origin = 'PIEE') DESC,
          coalesce(posted_date, created_date) DESC NULLS LAST,
          notice_id DESC;
CREATE INDEX "opportunity_search_all_sam_gov_notice_id" ON "opportunity_search_all_sam_gov" ("notice_id");
CREATE UNIQUE INDEX "opportunity_search_all_sam_gov_sol_number" ON "opportunity_search_all_sam_gov" ("sol_number");
