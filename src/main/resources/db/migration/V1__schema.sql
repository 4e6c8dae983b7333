-- Schema of the calvitra database (public schema), written from the jOOQ model and the code that reads and writes it.
CREATE EXTENSION IF NOT EXISTS pgcrypto WITH SCHEMA public;
CREATE SCHEMA IF NOT EXISTS extensions;
CREATE EXTENSION IF NOT EXISTS pg_trgm WITH SCHEMA extensions;

CREATE TYPE document_entity_type AS ENUM ('OPPORTUNITY', 'PROPOSAL', 'CONTRACT', 'MISC_ANALYSIS', 'UNLINKED');
CREATE TYPE document_editor_status_type AS ENUM ('DRAFT', 'ARCHIVED');
CREATE TYPE entity_source AS ENUM ('SAM_GOV', 'EBUY', 'FIND_A_TENDER', 'MANUAL');
CREATE TYPE entity_type AS ENUM ('US_GOV_CON', 'SIMPLE', 'OCDS');
CREATE TYPE ta_owner_type AS ENUM ('OPPORTUNITY', 'MISC_ANALYSIS');
CREATE TYPE customer_source AS ENUM ('SAM_GOV', 'EBUY', 'FIND_A_TENDER', 'MANUAL');

CREATE SEQUENCE auth_type_id_seq;
CREATE SEQUENCE contract_details_us_gov_con_id_seq;
CREATE SEQUENCE nextgen_entity_id_seq;
CREATE SEQUENCE opportunity_details_simple_id_seq;
CREATE SEQUENCE opportunity_details_us_gov_con_id_seq;
CREATE SEQUENCE proposal_details_simple_id_seq;
CREATE SEQUENCE ta_opportunity_id_seq;
CREATE SEQUENCE vt_dashboard_document_stats_id_seq;
CREATE SEQUENCE workspaceid_seq;

CREATE TABLE "acronym_ignore" (
    "workspace_id" integer,
    "ignore_list" jsonb[],
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "hash" text,
    "id" serial,
    "name" text,
    "description" text,
    "created_by" text,
    "created_on" timestamp without time zone DEFAULT now(),
    "locked_by" text,
    "is_default" boolean DEFAULT false,
    CONSTRAINT "acronym_ignore_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "acronym_report" (
    "id" serial,
    "name" text,
    "created_date" timestamp without time zone DEFAULT now(),
    "created_by" text,
    "status" text,
    "nextgen_document_id" integer,
    "acronym_results" jsonb,
    "locked" boolean DEFAULT false,
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "acronym_ignore_hash" text,
    CONSTRAINT "acronym_report_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "activity_log" (
    "id" bigserial,
    "event_timestamp" timestamp with time zone NOT NULL DEFAULT now(),
    "actor_user_name" text,
    "workspace_id" integer,
    "area" text,
    "sub_area" text,
    "action" text,
    "entity_type" text,
    "description" text,
    "metadata" jsonb,
    "source" varchar(32) NOT NULL DEFAULT 'WEB_APP',
    "owner_type" text,
    "owner_id" text,
    "entity_id" text,
    "backfilled" boolean DEFAULT false,
    CONSTRAINT "activity_log_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "addin_refresh_token" (
    "id" bigserial,
    "user_name" text,
    "client_origin" text,
    "token_hash" text,
    "issued_at" timestamp with time zone,
    "expires_at" timestamp with time zone,
    "revoked_at" timestamp with time zone,
    "user_agent" text,
    "ip_address" text,
    CONSTRAINT "addin_refresh_token_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "addin_sharepoint_token" (
    "id" bigserial,
    "user_name" text,
    "workspace_id" integer,
    "addin_refresh_token_id" bigint,
    "access_token" text,
    "refresh_token" text,
    "expires_in" text,
    "encrypted" boolean DEFAULT false,
    "binding" text,
    "updated_at" timestamp with time zone DEFAULT now(),
    CONSTRAINT "addin_sharepoint_token_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "amendment_report" (
    "id" serial,
    "name" text,
    "created_date" timestamp without time zone DEFAULT now(),
    "status" text,
    "compare_results" jsonb,
    "file_type" text,
    "created_by" text,
    "locked" boolean DEFAULT false,
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    CONSTRAINT "amendment_report_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "authentication_type" (
    "id" integer NOT NULL DEFAULT nextval('auth_type_id_seq'),
    "workspace_id" integer,
    "is_sso" boolean DEFAULT false,
    "saml_config" bytea,
    "allow_idp_initiated_login" boolean DEFAULT false,
    CONSTRAINT "authentication_type_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "cells" (
    "id" bigserial,
    "doc_id" bigint,
    "stats" text,
    "sheet_index" integer,
    "row_index" integer,
    "cell_index" integer,
    "word_count" integer,
    CONSTRAINT "cells_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "cloud_licenses" (
    "id" serial,
    "workspace_id" integer,
    "number_users" smallint,
    "expiry_date" date,
    "license_type" text,
    CONSTRAINT "cloud_licenses_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "collection" (
    "id" serial NOT NULL,
    "title" varchar(255) NOT NULL,
    "description" varchar(255) NOT NULL,
    "status" varchar(50) NOT NULL,
    "created" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "last_updated" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "workspace_user_id" integer NOT NULL,
    "visibility" varchar(16) NOT NULL DEFAULT 'PRIVATE'::character varying,
    "last_updated_by" integer,
    "created_by_workspace_user_id" integer,
    "created_by_name" varchar(160) NOT NULL,
    "locked" boolean NOT NULL DEFAULT false,
    "locked_by" varchar(160),
    CONSTRAINT "collection_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "collection_visibility_check" CHECK ((visibility IN ('WORKSPACE', 'PRIVATE')))
);
CREATE TABLE "collection_categories" (
    "id" serial NOT NULL,
    "workspace_id" integer NOT NULL,
    "type_name" varchar NOT NULL,
    "updated_by" varchar(160) NOT NULL,
    "last_updated" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "locked" boolean NOT NULL DEFAULT false,
    "created_by" varchar(160) NOT NULL,
    CONSTRAINT "collection_categories_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "collection_categories_collection" (
    "collection_categories_id" integer NOT NULL,
    "collection_id" integer NOT NULL,
    CONSTRAINT "collection_categories_collection_pkey" PRIMARY KEY ("collection_id", "collection_categories_id")
);
CREATE TABLE "collection_documents" (
    "collection_id" integer,
    "rag_document_id" integer,
    CONSTRAINT "collection_documents_pkey" PRIMARY KEY ("collection_id", "rag_document_id")
);
CREATE TABLE "collection_editor" (
    "id" serial NOT NULL,
    "collection_id" integer NOT NULL,
    "workspace_user_id" integer NOT NULL,
    "added_by" integer,
    "added_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "collection_editor_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "collection_editor_unique" UNIQUE ("collection_id", "workspace_user_id")
);
CREATE TABLE "collections_settings" (
    "id" smallint NOT NULL DEFAULT 1,
    "enabled" boolean NOT NULL DEFAULT false,
    "endpoint" varchar(1024),
    "retrieval_snippet_count" integer,
    "sharing_enabled" boolean NOT NULL DEFAULT false,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "updated_at" timestamptz NOT NULL DEFAULT now(),
    "updated_by" varchar(255),
    CONSTRAINT "collections_settings_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "collections_settings_singleton" CHECK ((id = 1)),
    CONSTRAINT "collections_settings_snippet_count_positive" CHECK (((retrieval_snippet_count IS NULL) OR (retrieval_snippet_count > 0)))
);
CREATE TABLE "comment" (
    "id" bigserial,
    "target_id" bigint,
    "parent_id" bigint,
    "created_at" timestamp with time zone NOT NULL DEFAULT now(),
    "author_user_name" text,
    "body" text,
    "edited_at" timestamp with time zone,
    "deleted_at" timestamp with time zone,
    "migrated_from_notes" boolean DEFAULT false,
    CONSTRAINT "comment_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "comment_mention" (
    "mentioned_user_name" text NOT NULL,
    "comment_id" bigint,
    CONSTRAINT "comment_mention_pkey" PRIMARY KEY ("comment_id", "mentioned_user_name")
);
CREATE TABLE "comment_target" (
    "id" bigserial,
    "workspace_id" integer,
    "surface" text,
    "anchor" text,
    "shredding_report_id" integer,
    "amendment_report_id" integer,
    "acronym_report_id" integer,
    "proposal_outline_item_id" integer,
    "owner_type" text,
    "owner_id" integer,
    "created_at" timestamp with time zone DEFAULT now(),
    "created_by" text,
    "matrix_shred_id" integer,
    CONSTRAINT "comment_target_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "contract" (
    "id" integer NOT NULL DEFAULT nextval('nextgen_entity_id_seq'),
    "workspace_id" integer,
    "parent_id" integer,
    "contract_id" text,
    "name" text,
    "archived_at" timestamp with time zone,
    "archived_by" text,
    "created_by" text,
    "archive_status_id" integer,
    "archive_note" text,
    "style_guide_id" integer,
    CONSTRAINT "contract_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "contract_amendment" (
    "contract_id" integer,
    "amendment_report_id" integer,
    CONSTRAINT "contract_amendment_pkey" PRIMARY KEY ("contract_id", "amendment_report_id")
);
CREATE TABLE "contract_archive_statuses" (
    "id" serial,
    "name" text,
    "workspace_id" integer,
    "is_system" boolean DEFAULT false,
    "created_by" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    CONSTRAINT "contract_archive_statuses_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "contract_archive_statuses_workspace_id_name_key" UNIQUE ("workspace_id", "name")
);
CREATE TABLE "contract_categories" (
    "id" serial,
    "type_name" text,
    "workspace_id" integer,
    "locked" boolean DEFAULT false,
    "updated_by" text,
    "last_updated" timestamp with time zone,
    "created_by" text,
    "locked_by" text,
    CONSTRAINT "contract_categories_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "contract_categories_contract" (
    "contract_categories_id" integer NOT NULL,
    "contract_id" integer NOT NULL,
    CONSTRAINT "contract_categories_contract_pkey" PRIMARY KEY ("contract_id", "contract_categories_id")
);
CREATE TABLE "contract_details_sam_gov" (
    "id" integer NOT NULL DEFAULT nextval('contract_details_us_gov_con_id_seq'),
    "contract_id" integer,
    "workspace_id" integer,
    "awarded_date" timestamp with time zone,
    "start_date" timestamp with time zone,
    "end_date" timestamp with time zone,
    "set_aside" text,
    "customer" text,
    "creation_date" timestamp with time zone DEFAULT now(),
    "created_by" text,
    "type" text,
    "entity_source" entity_source,
    CONSTRAINT "contract_details_sam_gov_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "contract_docs" (
    "contract_id" integer,
    "nextgen_document_id" integer,
    CONSTRAINT "contract_docs_pkey" PRIMARY KEY ("contract_id", "nextgen_document_id")
);
CREATE TABLE "contract_opportunity" (
    "opportunity_id" integer,
    "contract_id" integer,
    CONSTRAINT "contract_opportunity_pkey" PRIMARY KEY ("opportunity_id", "contract_id")
);
CREATE TABLE "contract_owners" (
    "contract_id" integer,
    "workspace_user_id" integer,
    "assigned_by" integer,
    "assigned_at" timestamp with time zone,
    CONSTRAINT "contract_owners_pkey" PRIMARY KEY ("contract_id", "workspace_user_id")
);
CREATE TABLE "contract_proposal" (
    "proposal_id" integer,
    "contract_id" integer,
    CONSTRAINT "contract_proposal_pkey" PRIMARY KEY ("proposal_id", "contract_id")
);
CREATE TABLE "contract_shredding" (
    "contract_id" integer,
    "shredding_report_id" integer,
    CONSTRAINT "contract_shredding_pkey" PRIMARY KEY ("contract_id", "shredding_report_id")
);
CREATE TABLE "contract_vehicle_pattern" (
    "id" bigserial NOT NULL,
    "prefix" varchar(20) NOT NULL,
    "generated_regex" varchar(100),
    "vehicle_name" varchar(100),
    "example_contract" varchar(50),
    "created_by" varchar(160) NOT NULL,
    "created_on" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "updated_by" varchar(160) NOT NULL,
    "updated_on" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT "contract_vehicle_pattern_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "contract_vehicle_pattern_prefix_key" UNIQUE ("prefix")
);
CREATE TABLE "custom_field_definitions" (
    "id" bigserial NOT NULL,
    "workspace_id" integer NOT NULL,
    "entity_type" varchar(30) NOT NULL,
    "name" varchar(255) NOT NULL,
    "field_type" varchar(30) NOT NULL,
    "field_order" integer NOT NULL DEFAULT 0,
    "number_format" varchar(30),
    "number_format_label" varchar(100),
    "number_format_label_after" boolean,
    "created_by" varchar(255) NOT NULL,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "updated_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "custom_field_definitions_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "custom_field_select_options" (
    "id" bigserial NOT NULL,
    "field_definition_id" bigint NOT NULL,
    "name" varchar(255) NOT NULL,
    "color" varchar(30) NOT NULL,
    "option_order" integer NOT NULL DEFAULT 0,
    CONSTRAINT "custom_field_select_options_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "custom_field_value_persons" (
    "value_id" bigint NOT NULL,
    "user_id" integer NOT NULL,
    CONSTRAINT "custom_field_value_persons_pkey" PRIMARY KEY ("value_id", "user_id")
);
CREATE TABLE "custom_field_value_selections" (
    "value_id" bigint NOT NULL,
    "option_id" bigint NOT NULL,
    CONSTRAINT "custom_field_value_selections_pkey" PRIMARY KEY ("value_id", "option_id")
);
CREATE TABLE "custom_field_values" (
    "id" bigserial NOT NULL,
    "field_definition_id" bigint NOT NULL,
    "entity_type" varchar(30) NOT NULL,
    "entity_id" bigint NOT NULL,
    "text_value" text,
    "number_value" bigint,
    "date_value" date,
    "yes_no_value" boolean,
    CONSTRAINT "custom_field_values_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "custom_field_values_field_definition_id_entity_id_key" UNIQUE ("field_definition_id", "entity_id")
);
CREATE TABLE "customer" (
    "id" serial,
    "name" text,
    "workspace_id" integer,
    "source" customer_source,
    "external_reference" text,
    CONSTRAINT "customer_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "dbversionnumber" (
    "version_number" varchar(32) NOT NULL,
    CONSTRAINT "dbversionnumber_pkey" PRIMARY KEY ("version_number")
);
CREATE TABLE "dictionary" (
    "id" serial,
    "name" text,
    "created" timestamp without time zone DEFAULT now(),
    "updated" timestamp without time zone,
    "updated_by" text,
    "locked" boolean DEFAULT false,
    "comment" text,
    "workspace_id" integer,
    "created_by" text,
    "description" text,
    "last_used" timestamp without time zone,
    "hash" text,
    "content" jsonb,
    CONSTRAINT "dictionary_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "dictionary_types" (
    "id" serial,
    "workspace_id" integer,
    "type_name" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "created_by" text,
    CONSTRAINT "dictionary_types_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "dictionary_types_dictionary" (
    "dictionary_id" integer,
    "dictionary_types_id" integer,
    CONSTRAINT "dictionary_types_dictionary_pkey" PRIMARY KEY ("dictionary_id", "dictionary_types_id")
);
CREATE TABLE "discovery_ignore" (
    "id" serial,
    "locked" boolean DEFAULT false,
    "locked_by" text,
    "workspace_id" integer,
    CONSTRAINT "discovery_ignore_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "document_queue" (
    "id" bigserial,
    "deleted_at" timestamp with time zone,
    "duplicate_of_nextgen_document_id" integer,
    "entity_id" integer,
    "entity_type" document_entity_type,
    "workspace_id" integer,
    "folder_id" integer,
    "processing_status" text,
    "run_id" uuid,
    "hash" text,
    "name" text,
    "nextgen_document_id" integer,
    "creation_date" timestamp without time zone DEFAULT now(),
    "flow_id" text,
    "user_id" text,
    "file_source" text,
    "document_id" integer,
    "key_track_id" text,
    "doc_track_id" text,
    "sharepoint_file_path_from_site" text,
    "sharepoint_site_path" text,
    "sharepoint_host" text,
    "last_used" timestamp without time zone,
    CONSTRAINT "document_queue_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "document_queue_status" (
    "id" bigserial,
    "document_queue_id" bigint,
    "status_timestamp" timestamp without time zone,
    "status" text,
    "error_description" text,
    CONSTRAINT "document_queue_status_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "document_readability_whitelist" (
    "document_id" integer,
    "term" text,
    "occurrences" integer
);
CREATE TABLE "document_template" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "content" bytea,
    "size" integer,
    "description" text,
    "source_type" text,
    "created_by" text,
    "created_at" timestamp with time zone DEFAULT now(),
    "last_used_at" timestamp with time zone,
    CONSTRAINT "document_template_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "document_type" (
    "id" serial,
    "name" text,
    CONSTRAINT "document_type_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "documents" (
    "id" serial,
    "folder_id" integer NOT NULL,
    "file_content" bytea,
    "status" varchar(32),
    "name" text NOT NULL,
    "workspace_id" integer NOT NULL,
    "position" integer NOT NULL DEFAULT 0,
    "dictionary_id" integer,
    "uploaded_by" text,
    "upload_date" timestamp DEFAULT now(),
    "last_modified" timestamp DEFAULT now(),
    "language_detected" text,
    "analysis" text,
    "analysis_version" text,
    "word_count" integer DEFAULT 0,
    "paragraph_count" integer DEFAULT 0,
    "readability_hash" text,
    "bad_lang_dict_hash" text,
    "good_lang_dict_hash" text,
    "max_word_table_column" smallint DEFAULT 0,
    "content_size" integer DEFAULT 0,
    CONSTRAINT "documents_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "documents_folder_id_name_key" UNIQUE ("folder_id", "name")
);
CREATE TABLE "ebuy_settings" (
    "id" serial,
    "workspace_id" integer,
    "updated_at" timestamp without time zone,
    "settings" jsonb,
    CONSTRAINT "ebuy_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "entity_assignment" (
    "entity_type" text NOT NULL,
    "entity_id" integer NOT NULL,
    "user_id" integer NOT NULL,
    CONSTRAINT "entity_assignment_pkey" PRIMARY KEY ("entity_type", "entity_id", "user_id")
);
CREATE TABLE "feature_flag_overrides" (
    "public_name" text NOT NULL,
    "enabled" boolean,
    "updated_at" timestamp with time zone,
    "updated_by" text,
    CONSTRAINT "feature_flag_overrides_pkey" PRIMARY KEY ("public_name")
);
CREATE TABLE "file_upload" (
    "id" bigserial,
    "document_queue_id" bigint,
    "uploaded_by_instance" text,
    "user_id" text,
    "status" text,
    "rag_id" integer,
    "creation_date" timestamp without time zone DEFAULT now(),
    "file_host" text,
    "file_name" text,
    "file_size" bigint,
    "total_chunk" integer,
    CONSTRAINT "file_upload_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "file_upload_chunk" (
    "id" bigserial,
    "file_upload_id" bigint,
    "chunk_index" integer,
    "chunk_data_path" text,
    "status" varchar(32),
    CONSTRAINT "file_upload_chunk_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "filter" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "source" entity_source,
    "user_name" text,
    "category" text,
    "simple" boolean DEFAULT false,
    "value" jsonb,
    CONSTRAINT "filter_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "find_a_tender_settings" (
    "id" serial,
    "workspace_id" integer,
    "settings" jsonb,
    "updated_at" timestamp without time zone,
    "updated_by" text,
    CONSTRAINT "find_a_tender_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "folders" (
    "id" serial,
    "workspace_id" integer NOT NULL,
    "status" varchar(32),
    "parent_id" integer,
    "name" text NOT NULL,
    "dictionary_id" integer,
    "stats" text,
    "created_by" text,
    "created_date" timestamp DEFAULT now(),
    "reanalyse_discovery" boolean DEFAULT false,
    CONSTRAINT "folders_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "folders_workspace_id_name_key" UNIQUE ("workspace_id", "name")
);
CREATE TABLE "hyphenation_exception_list" (
    "id" serial,
    "workspace_id" integer,
    "terms" text[],
    "name" text,
    "description" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "is_default" boolean DEFAULT false,
    "created_by" text,
    "created_on" timestamp without time zone DEFAULT now(),
    "updated_by" text,
    "locked" boolean DEFAULT false,
    "locked_by" text,
    CONSTRAINT "hyphenation_exception_list_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "inbound_email_settings" (
    "id" serial,
    "enabled" boolean DEFAULT false,
    "protocol" text,
    "server_name" text,
    "mailbox_username" text,
    "password" text,
    "port" integer,
    "accept_unregistered" boolean DEFAULT false,
    "sharepoint_url" text,
    "graph_url" text,
    "graph_tenant" text,
    "graph_client_id" text,
    "graph_certificate_auth" boolean DEFAULT false,
    "graph_pfx_password" text,
    "graph_pfx_cert" bytea,
    CONSTRAINT "inbound_email_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "kanban_boards" (
    "id" serial,
    "workspace_id" integer,
    "board_type" text,
    "gate_mode" text,
    CONSTRAINT "kanban_boards_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "kanban_columns" (
    "id" serial,
    "board_id" integer,
    "position" integer,
    "name" text,
    "color" text,
    "updated_by" text,
    "last_updated" timestamp with time zone,
    "locked" boolean NOT NULL DEFAULT false,
    "questions_updated_by" text,
    "questions_updated_at" timestamp without time zone,
    CONSTRAINT "kanban_columns_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "kanban_gate_response" (
    "id" bigserial,
    "move_id" integer NOT NULL,
    "position" integer,
    "question_id" integer,
    "question_text" text,
    "question_type" text,
    "answer" text,
    CONSTRAINT "kanban_gate_response_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "kanban_stage_move" (
    "id" serial,
    "workspace_id" integer,
    "board_type" text,
    "entity_id" bigint,
    "moved_by" text,
    "moved_at" timestamp without time zone,
    "from_stage_name" text,
    "to_stage_name" text,
    "direction" text,
    "gate_outcome" text,
    "skip_note" text,
    "move_group_id" uuid,
    CONSTRAINT "kanban_stage_move_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "kanban_stage_question" (
    "id" serial,
    "column_id" integer,
    "position" integer,
    "question_type" text,
    "text" text,
    "options" jsonb,
    CONSTRAINT "kanban_stage_question_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "llm_connection" (
    "id" bigserial NOT NULL,
    "name" varchar(255) NOT NULL,
    "framework" varchar(50) NOT NULL,
    "endpoint" varchar(1024),
    "model" varchar(255),
    "region" varchar(50),
    "auth_method" varchar(50),
    "api_key" text,
    "api_key_encrypted" boolean NOT NULL DEFAULT false,
    "last_test_status" varchar(20),
    "last_test_message" text,
    "last_tested_at" timestamptz,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "updated_at" timestamptz NOT NULL DEFAULT now(),
    "created_by" varchar(255),
    "updated_by" varchar(255),
    "modality" varchar(10) NOT NULL DEFAULT 'TEXT'::character varying,
    CONSTRAINT "llm_connection_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "ck_llm_connection_modality" CHECK ((modality IN ('TEXT', 'IMAGE')))
);
CREATE TABLE "llm_feature_assignment" (
    "id" bigserial NOT NULL,
    "feature" varchar(50) NOT NULL,
    "workspace_id" integer,
    "connection_id" bigint,
    "enabled" boolean NOT NULL DEFAULT true,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "updated_at" timestamptz NOT NULL DEFAULT now(),
    "created_by" varchar(255),
    "updated_by" varchar(255),
    CONSTRAINT "llm_feature_assignment_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "llm_flow_setting" (
    "provider" text,
    "model" text,
    "flow_name" text,
    "max_output_tokens" integer,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    CONSTRAINT "llm_flow_setting_pkey" PRIMARY KEY ("provider", "model", "flow_name")
);
CREATE TABLE "llm_legacy_config_migration" (
    "id" smallserial,
    "completed_at" timestamp with time zone,
    "outcome" text,
    CONSTRAINT "llm_legacy_config_migration_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "llm_model_capability" (
    "provider" text,
    "model" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    CONSTRAINT "llm_model_capability_pkey" PRIMARY KEY ("provider", "model")
);
CREATE TABLE "llm_usage_event" (
    "id" bigserial NOT NULL,
    "event_id" uuid NOT NULL,
    "round_id" uuid NOT NULL,
    "attempt_ordinal" integer NOT NULL,
    "occurred_at" timestamptz NOT NULL,
    "workspace_id" integer,
    "username" varchar(160),
    "source" varchar(20) NOT NULL,
    "feature" varchar(40) NOT NULL,
    "sub_feature" varchar(40),
    "provider" varchar(40) NOT NULL,
    "model" varchar(255),
    "connection_id" bigint,
    "prompt_tokens" bigint,
    "completion_tokens" bigint,
    "cache_read_input_tokens" bigint,
    "cache_write_input_tokens" bigint,
    "streamed" boolean NOT NULL,
    "outcome" varchar(20) NOT NULL,
    "dispatch" varchar(20) NOT NULL,
    "coverage" varchar(20) NOT NULL,
    CONSTRAINT "llm_usage_event_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "llm_usage_event_event_id_key" UNIQUE ("event_id"),
    CONSTRAINT "llm_usage_event_attempt_ordinal_positive" CHECK ((attempt_ordinal >= 1)),
    CONSTRAINT "llm_usage_event_coverage_check" CHECK ((coverage IN ('COMPLETE', 'INCOMPLETE', 'UNAVAILABLE'))),
    CONSTRAINT "llm_usage_event_dispatch_check" CHECK ((dispatch IN ('POSSIBLY_SENT', 'SENT', 'RESPONSE_RECEIVED'))),
    CONSTRAINT "llm_usage_event_initiator_shape" CHECK (((((source)::text = 'SYSTEM'::text) AND (workspace_id IS NULL) AND (username IS NULL)) OR ((source IN ('WEB_APP', 'ADD_IN', 'MCP')) AND (username IS NOT NULL)))),
    CONSTRAINT "llm_usage_event_outcome_check" CHECK ((outcome IN ('OK', 'ERROR', 'CANCELLED'))),
    CONSTRAINT "llm_usage_event_tokens_not_negative" CHECK ((((prompt_tokens IS NULL) OR (prompt_tokens >= 0)) AND ((completion_tokens IS NULL) OR (completion_tokens >= 0)) AND ((cache_read_input_tokens IS NULL) OR (cache_read_input_tokens >= 0)) AND ((cache_write_input_tokens IS NULL) OR (cache_write_input_tokens >= 0))))
);
CREATE TABLE "macros" (
    "id" serial NOT NULL,
    "workspace_id" integer NOT NULL,
    "content" bytea,
    "filename" text DEFAULT 'MyMacros'::text,
    CONSTRAINT "macros_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "matrix_shred" (
    "id" serial NOT NULL,
    "workspace_id" integer NOT NULL,
    "opportunity_id" integer,
    "proposal_id" integer,
    "contract_id" integer,
    "misc_analysis_id" integer,
    "name" varchar(255) NOT NULL,
    "orientation" varchar(32) NOT NULL,
    "status" varchar(16) NOT NULL DEFAULT 'PENDING'::character varying,
    "error_code" varchar(64),
    "attempt_id" uuid,
    "heartbeat_at" timestamptz,
    "dictionary_id" integer,
    "dictionary_name" text NOT NULL,
    "document_count" integer NOT NULL,
    "documents_done" integer NOT NULL DEFAULT 0,
    "total_hits" integer NOT NULL DEFAULT 0,
    "created_by" varchar(255) NOT NULL,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "started_at" timestamptz,
    "finished_at" timestamptz,
    CONSTRAINT "matrix_shred_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "matrix_shred_name_trimmed" CHECK ((((name)::text = btrim((name)::text)) AND ((name)::text <> ''::text))),
    CONSTRAINT "matrix_shred_one_owner" CHECK ((num_nonnulls(opportunity_id, proposal_id, contract_id, misc_analysis_id) = 1)),
    CONSTRAINT "matrix_shred_orientation" CHECK ((orientation IN ('DICTIONARY_BY_DOCS', 'DOCS_BY_DICTIONARY'))),
    CONSTRAINT "matrix_shred_status" CHECK ((status IN ('PENDING', 'RUNNING', 'COMPLETE', 'FAILED')))
);
CREATE TABLE "matrix_shred_category" (
    "id" serial NOT NULL,
    "matrix_shred_id" integer NOT NULL,
    "position" integer NOT NULL,
    "name" text NOT NULL,
    "colour" text,
    CONSTRAINT "matrix_shred_category_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "matrix_shred_category_position_uq" UNIQUE ("matrix_shred_id", "position")
);
CREATE TABLE "matrix_shred_category_term" (
    "category_id" integer,
    "term_id" integer,
    "position" integer,
    "colour" text,
    CONSTRAINT "matrix_shred_category_term_pkey" PRIMARY KEY ("category_id", "term_id")
);
CREATE TABLE "matrix_shred_count" (
    "matrix_shred_document_id" integer,
    "term_id" integer,
    "hit_count" integer,
    CONSTRAINT "matrix_shred_count_pkey" PRIMARY KEY ("matrix_shred_document_id", "term_id")
);
CREATE TABLE "matrix_shred_document" (
    "id" serial NOT NULL,
    "matrix_shred_id" integer NOT NULL,
    "position" integer NOT NULL,
    "nextgen_document_id" integer,
    "name" varchar(255) NOT NULL,
    "file_type" varchar(32),
    "status" varchar(16) NOT NULL DEFAULT 'PENDING'::character varying,
    "total_hits" integer NOT NULL DEFAULT 0,
    CONSTRAINT "matrix_shred_document_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "matrix_shred_document_position_uq" UNIQUE ("matrix_shred_id", "position"),
    CONSTRAINT "matrix_shred_document_status" CHECK ((status IN ('PENDING', 'PROCESSED', 'FAILED')))
);
CREATE TABLE "matrix_shred_hit" (
    "matrix_shred_document_id" integer NOT NULL,
    "ordinal" integer NOT NULL,
    "term_id" integer NOT NULL,
    "paragraph_id" integer NOT NULL,
    "start_offset" integer NOT NULL,
    "end_offset" integer NOT NULL,
    CONSTRAINT "matrix_shred_hit_pkey" PRIMARY KEY ("matrix_shred_document_id", "ordinal")
);
CREATE TABLE "matrix_shred_paragraph" (
    "id" serial,
    "matrix_shred_document_id" integer,
    "paragraph_index" integer,
    "page_no" integer,
    "location" text,
    "section_ref" text,
    "text" text,
    "table_id" integer,
    "table_row_index" integer,
    "table_cell_index" integer,
    "table_cell_span" integer,
    CONSTRAINT "matrix_shred_paragraph_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "matrix_shred_term" (
    "id" serial,
    "matrix_shred_id" integer,
    "position" integer,
    "term_uuid" text,
    "name" text,
    "term_type" text,
    "case_sensitive" boolean DEFAULT false,
    "colour" text,
    CONSTRAINT "matrix_shred_term_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "mcp_audit" (
    "id" bigserial NOT NULL,
    "request_id" varchar(36) NOT NULL,
    "principal_username" text,
    "client_id" varchar(255),
    "scope" text,
    "http_method" varchar(10) NOT NULL,
    "endpoint" varchar(1024) NOT NULL,
    "http_status" integer NOT NULL,
    "outcome" varchar(32) NOT NULL,
    "created_at_millis" bigint NOT NULL,
    "event_timestamp" timestamptz NOT NULL DEFAULT now(),
    "prev_hash" varchar(64),
    "row_hash" varchar(64) NOT NULL,
    CONSTRAINT "mcp_audit_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "mcp_signing_key" (
    "kid" varchar(64) NOT NULL,
    "algorithm" varchar(20) NOT NULL,
    "public_key" text NOT NULL,
    "private_key" text NOT NULL,
    "encrypted" boolean NOT NULL DEFAULT false,
    "status" varchar(16) NOT NULL,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "mcp_signing_key_pkey" PRIMARY KEY ("kid")
);
CREATE TABLE "mcp_support_token" (
    "token_id" varchar(36) NOT NULL,
    "capability" varchar(20) NOT NULL,
    "username" varchar(160) NOT NULL,
    "workspace_id" integer NOT NULL,
    "file_upload_id" bigint,
    "expected_chunks" integer,
    "report_id" integer,
    "file_path" text,
    "file_name" varchar(255),
    "content_type" varchar(255),
    "entity_id" integer,
    "entity_type" varchar(50),
    "file_hash" varchar(255),
    "expires_at" timestamptz NOT NULL,
    "created_at" timestamptz NOT NULL,
    CONSTRAINT "mcp_support_token_pkey" PRIMARY KEY ("token_id")
);
CREATE TABLE "mcp_support_upload_chunk" (
    "token_id" varchar(36) NOT NULL,
    "chunk_index" integer NOT NULL,
    CONSTRAINT "mcp_support_upload_chunk_pkey" PRIMARY KEY ("token_id", "chunk_index")
);
CREATE TABLE "mcp_workflow_job" (
    "id" bigserial NOT NULL,
    "user_id" varchar(160) NOT NULL,
    "workspace_id" integer NOT NULL,
    "dictionary_id" integer,
    "document_id" integer,
    "entity_type" varchar(50) NOT NULL,
    "entity_id" integer NOT NULL,
    "status" varchar(50) NOT NULL,
    "shred_name" varchar(255),
    "report_id" integer,
    "file_url" text,
    "message" text,
    "error_description" text,
    "source" varchar(50),
    "next_state" varchar(50),
    "workflow_type" varchar(50),
    "created_at" timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "updated_at" timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT "mcp_workflow_job_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "misc_analysis" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "description" text,
    "created_by" text,
    "created_date" timestamp without time zone DEFAULT now(),
    "updated_date" timestamp without time zone,
    "deleted" boolean DEFAULT false,
    "outline_locked" boolean DEFAULT false,
    "outline_locked_by" text,
    "outline_locked_at" timestamp with time zone,
    "archived_at" timestamp with time zone,
    "archived_by" text,
    "archive_status_id" integer,
    "archive_note" text,
    "style_guide_id" integer,
    CONSTRAINT "misc_analysis_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "misc_analysis_acronym" (
    "misc_analysis_id" integer,
    "acronym_report_id" integer,
    CONSTRAINT "misc_analysis_acronym_pkey" PRIMARY KEY ("misc_analysis_id", "acronym_report_id")
);
CREATE TABLE "misc_analysis_amendment" (
    "misc_analysis_id" integer,
    "amendment_report_id" integer,
    CONSTRAINT "misc_analysis_amendment_pkey" PRIMARY KEY ("misc_analysis_id", "amendment_report_id")
);
CREATE TABLE "misc_analysis_archive_statuses" (
    "id" serial,
    "name" text,
    "workspace_id" integer,
    "is_system" boolean DEFAULT false,
    "created_by" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    CONSTRAINT "misc_analysis_archive_statuses_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "misc_analysis_archive_statuses_workspace_id_name_key" UNIQUE ("workspace_id", "name")
);
CREATE TABLE "misc_analysis_docs" (
    "misc_analysis_id" integer,
    "nextgen_document_id" integer,
    CONSTRAINT "misc_analysis_docs_pkey" PRIMARY KEY ("misc_analysis_id", "nextgen_document_id")
);
CREATE TABLE "misc_analysis_owners" (
    "misc_analysis_id" integer,
    "workspace_user_id" integer,
    "assigned_by" integer,
    "assigned_at" timestamp with time zone,
    CONSTRAINT "misc_analysis_owners_pkey" PRIMARY KEY ("misc_analysis_id", "workspace_user_id")
);
CREATE TABLE "misc_analysis_shredding" (
    "misc_analysis_id" integer,
    "shredding_report_id" integer,
    CONSTRAINT "misc_analysis_shredding_pkey" PRIMARY KEY ("misc_analysis_id", "shredding_report_id")
);
CREATE TABLE "nextgen_document" (
    "id" serial,
    "updated_by" text,
    "name" text,
    "creation_date" timestamp without time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "created_by" text,
    "source" text,
    "word_count" integer,
    "content" bytea,
    "file_type" text,
    "sha256" text,
    "converted_to_vt_editor_at" timestamp with time zone,
    "converted_to_vt_editor_by" text,
    "language_detected" text,
    "analysis" jsonb,
    "paragraph_count" integer,
    "readability_hash" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "workspace_id" integer,
    CONSTRAINT "nextgen_document_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "nextgen_document_cell" (
    "id" serial,
    "nextgen_document_id" integer,
    "sheet_index" integer,
    "row_index" integer,
    "cell_index" integer,
    "stats" jsonb,
    "word_count" integer,
    CONSTRAINT "nextgen_document_cell_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "nextgen_document_editing_presence" (
    "doc_id" integer,
    "last_seen_at" timestamp with time zone DEFAULT now(),
    "username" text,
    "instance_id" uuid,
    "client" text,
    "workspace_id" integer,
    "started_at" timestamp with time zone DEFAULT now(),
    CONSTRAINT "nextgen_document_editing_presence_doc_id_username_instance_id_key" UNIQUE ("doc_id", "username", "instance_id")
);
CREATE TABLE "nextgen_document_image" (
    "id" serial,
    "doc_id" integer,
    "workspace_id" integer,
    "filename" text,
    "mime_type" text,
    "data" bytea,
    "file_size" bigint,
    "created_at" timestamp without time zone DEFAULT now(),
    "created_by" text,
    CONSTRAINT "nextgen_document_image_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "nextgen_document_paragraph" (
    "id" serial,
    "nextgen_document_id" integer,
    "table_id" integer,
    "table_row_index" integer,
    "table_cell_index" integer,
    "index" integer,
    "stats" jsonb,
    "table_cell_span" integer,
    "word_count" integer,
    "sentence_count" integer,
    CONSTRAINT "nextgen_document_paragraph_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "nextgen_document_types" (
    "document_type_id" integer,
    "nextgen_document_id" integer,
    CONSTRAINT "nextgen_document_types_pkey" PRIMARY KEY ("nextgen_document_id", "document_type_id")
);
CREATE TABLE "nextgen_document_version" (
    "id" serial,
    "doc_id" integer,
    "last_modified_at" timestamp without time zone,
    "last_modified_by" text,
    "status" document_editor_status_type,
    "source_reference" text,
    "version_number" integer,
    "content" text,
    "version_comment" text,
    "source_metadata" jsonb,
    "file_size" bigint,
    "checksum" text,
    "vt_scan_status" text,
    "watchword_list_id" integer,
    "vt_scan_result" jsonb,
    "vt_scan_id" bigint,
    "style_guide_fingerprint" text,
    "acronym_fingerprint" text,
    "acronym_result" jsonb,
    "vt_scan_failure_reason" text,
    CONSTRAINT "nextgen_document_version_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "notification" (
    "id" serial,
    "actor_user_id" integer,
    "recipient_user_id" integer NOT NULL,
    "workspace_id" integer NOT NULL,
    "created_at" timestamp with time zone NOT NULL DEFAULT now(),
    "entity_type" varchar(64),
    "entity_id" integer,
    "is_read" boolean NOT NULL DEFAULT false,
    "type" varchar(64) NOT NULL,
    "document_id" integer,
    "system_event" boolean NOT NULL DEFAULT false,
    "message" text,
    "message_segments" jsonb,
    "entity_label" text,
    "target_ref" text,
    "read_at" timestamp with time zone,
    CONSTRAINT "notification_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "notification_deadline_notice" (
    "entity_type" text NOT NULL,
    "entity_id" integer NOT NULL,
    "notice_kind" text NOT NULL,
    "deadline_at" timestamp with time zone NOT NULL,
    CONSTRAINT "notification_deadline_notice_pkey" PRIMARY KEY ("entity_type", "entity_id", "notice_kind", "deadline_at")
);
CREATE TABLE "notification_settings" (
    "workspace_id" integer NOT NULL,
    "updated_by" integer,
    "deadline_lead_time_days" integer,
    "updated_at" timestamp with time zone DEFAULT now(),
    "tracked_opportunity_update_enabled" boolean DEFAULT true,
    "collection_editor_added_enabled" boolean DEFAULT true,
    CONSTRAINT "notification_settings_pkey" PRIMARY KEY ("workspace_id")
);
CREATE TABLE "oauth2_authorization" (
    "id" varchar(100) NOT NULL,
    "registered_client_id" varchar(100) NOT NULL,
    "principal_name" varchar(200) NOT NULL,
    "state" varchar(500),
    "authorization_grant_type" varchar(100) NOT NULL,
    "authorized_scopes" varchar(1000),
    "attributes" text,
    "authorization_code_value" text,
    "authorization_code_issued_at" timestamp,
    "authorization_code_expires_at" timestamp,
    "authorization_code_metadata" text,
    "access_token_value" text,
    "access_token_issued_at" timestamp,
    "access_token_expires_at" timestamp,
    "access_token_metadata" text,
    "access_token_type" varchar(100),
    "access_token_scopes" varchar(1000),
    "oidc_id_token_value" text,
    "oidc_id_token_issued_at" timestamp,
    "oidc_id_token_expires_at" timestamp,
    "oidc_id_token_metadata" text,
    "refresh_token_value" text,
    "refresh_token_issued_at" timestamp,
    "refresh_token_expires_at" timestamp,
    "refresh_token_metadata" text,
    "user_code_value" text,
    "user_code_issued_at" timestamp,
    "user_code_expires_at" timestamp,
    "user_code_metadata" text,
    "device_code_value" text,
    "device_code_issued_at" timestamp,
    "device_code_expires_at" timestamp,
    "device_code_metadata" text,
    CONSTRAINT "oauth2_authorization_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "oauth2_authorization_consent" (
    "registered_client_id" varchar(100) NOT NULL,
    "principal_name" varchar(200) NOT NULL,
    "authorities" varchar(1000) NOT NULL,
    CONSTRAINT "oauth2_authorization_consent_pkey" PRIMARY KEY ("registered_client_id", "principal_name")
);
CREATE TABLE "oauth2_registered_client" (
    "id" varchar(100) NOT NULL,
    "client_id" varchar(100) NOT NULL,
    "client_settings" varchar(2000) NOT NULL,
    "client_id_issued_at" timestamp DEFAULT CURRENT_TIMESTAMP NOT NULL,
    "client_secret" varchar(200),
    "client_secret_expires_at" timestamp,
    "client_name" varchar(200) NOT NULL,
    "client_authentication_methods" varchar(1000) NOT NULL,
    "authorization_grant_types" varchar(1000) NOT NULL,
    "redirect_uris" varchar(1000),
    "post_logout_redirect_uris" varchar(1000),
    "scopes" varchar(1000) NOT NULL,
    "token_settings" varchar(2000) NOT NULL,
    CONSTRAINT "oauth2_registered_client_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "onprem_licenses" (
    "id" serial,
    "number_users" smallint NOT NULL,
    "expiry_date" date,
    "license_type" varchar(50) NOT NULL,
    "customer_name" varchar(255),
    "license_id" varchar(255),
    "uploaded_at" timestamp NOT NULL DEFAULT now(),
    CONSTRAINT "onprem_licenses_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "opportunity" (
    "id" integer NOT NULL DEFAULT nextval('nextgen_entity_id_seq'),
    "archive_status_id" integer,
    "style_guide_id" integer,
    "workspace_id" integer,
    "archived_at" timestamp with time zone,
    "tracked" boolean DEFAULT false,
    "bestfit" boolean DEFAULT false,
    "tracked_by" text,
    "tracked_date" timestamp with time zone,
    "title" text,
    "opportunity_source" entity_source,
    "estimated_value" numeric,
    "estimated_value_currency" text,
    "external_link" text,
    "description" text,
    "opportunity_type" entity_type,
    "archived_by" text,
    "archive_note" text,
    CONSTRAINT "nextgen_entity_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "opportunity_amendment" (
    "amendment_report_id" integer,
    "opportunity_id" integer,
    CONSTRAINT "opportunity_amendment_pkey" PRIMARY KEY ("opportunity_id", "amendment_report_id")
);
CREATE TABLE "opportunity_archive_statuses" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "is_system" boolean DEFAULT false,
    "created_by" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    CONSTRAINT "opportunity_archive_statuses_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "opportunity_archive_statuses_workspace_id_name_key" UNIQUE ("workspace_id", "name")
);
CREATE TABLE "opportunity_business_alignment_ebuy" (
    "opportunity_id" integer NOT NULL,
    "score" integer,
    "agency_score" integer,
    "contract_vehicle_score" integer,
    "contract_type_score" integer,
    "naics_code_score" integer,
    "category_score" integer,
    "sub_agency_score" integer,
    "delivery_score" integer,
    CONSTRAINT "opportunity_business_alignment_ebuy_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_business_alignment_sam_gov" (
    "opportunity_id" integer NOT NULL,
    "score" integer,
    "classification_code_score" integer,
    "type_score" integer,
    "set_aside_score" integer,
    "naics_code_score" integer,
    "department_agency_score" integer,
    "sub_tier_score" integer,
    "office_score" integer,
    "office_location_score" integer,
    "pop_score" integer,
    CONSTRAINT "opportunity_business_alignment_sam_gov_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_business_alignment_uk_tender" (
    "opportunity_id" integer NOT NULL,
    "score" integer,
    "contracting_authority_score" integer,
    "cpv_code_score" integer,
    "notice_type_score" integer,
    "suitability_score" integer,
    "estimated_value_score" integer,
    "delivery_region_score" integer,
    "locality_score" integer,
    "country_score" integer,
    "buyer_type_score" integer,
    "procedure_type_score" integer,
    CONSTRAINT "opportunity_business_alignment_uk_tender_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_details_ebuy" (
    "id" serial,
    "due_date" timestamp with time zone,
    "opportunity_id" integer,
    "request_id" text,
    "u_piid" text,
    "follow_on_requirement" text,
    "previous_rfi_info" text,
    "contract_type" text,
    "delivery" text,
    "award_method" text,
    "category" text,
    "contact_email" text,
    "contact_phone" text,
    "contract_vehicle" text,
    "contact_name" text,
    "competition_type" text,
    "naics_code" text,
    "qa_deadline" timestamp with time zone,
    "value" text,
    "request_title" text,
    "department_agency" text,
    "sub_tier" text,
    CONSTRAINT "opportunity_details_ebuy_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "opportunity_details_manual" (
    "opportunity_id" integer NOT NULL,
    "due_date" timestamp with time zone,
    "customer_id" integer,
    "external_link" text,
    CONSTRAINT "opportunity_details_manual_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_details_ocds" (
    "opportunity_id" integer NOT NULL,
    "submission_deadline" timestamp with time zone,
    "buyer_name" text,
    "published_date" timestamp with time zone,
    "ocid" text,
    "external_id" text,
    "notice_type" text,
    "estimated_value" numeric,
    "currency" text,
    "status" text,
    "latest_release_id" text,
    "latest_release_date" timestamp with time zone,
    "delivery_region" text[],
    "suitability" text[],
    "cpv_code" text,
    "buyer_locality" text,
    "buyer_country" text,
    "buyer_type" text,
    "procedure_type" text,
    "source_code" text,
    "tender_reference" text,
    "enquiry_deadline" timestamp with time zone,
    "procurement_stage" text,
    "procurement_category" text,
    "procurement_method" text,
    "legal_basis" text,
    "above_threshold" text,
    "framework_agreement" boolean,
    "cpv_description" text,
    "additional_cpv_codes" text[],
    "buyer_id" text,
    "buyer_street_address" text,
    "buyer_postal_code" text,
    "buyer_region" text,
    "buyer_website" text,
    "contact_name" text,
    "contact_email" text,
    "contact_telephone" text,
    "delivery_country" text,
    "delivery_location_description" text,
    "number_of_lots" integer,
    "notice_type_description" text,
    "all_tender_references" text[],
    "all_notice_types" text[],
    "all_notice_type_descriptions" text[],
    "documents" jsonb,
    "contracts" jsonb,
    "planning" jsonb,
    "awards" jsonb,
    "lots" jsonb,
    "related_processes" jsonb,
    "tender" jsonb,
    "parties" jsonb,
    "related_process_ocids" text[],
    "link" text,
    "created_date" timestamp with time zone,
    CONSTRAINT "opportunity_details_ocds_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_details_sam_gov" (
    "opportunity_id" integer NOT NULL,
    "response_deadline" timestamp with time zone,
    "department_agency" text,
    "posted_date" timestamp with time zone,
    "external_id" text,
    "link" text,
    "type" text,
    "award_amount" numeric,
    "cgac" text,
    "sub_tier" text,
    "fpds_code" text,
    "office" text,
    "aac_code" text,
    "piee_notice_id" text,
    "created_date" timestamp with time zone,
    "base_type" text,
    "archive_type" text,
    "archive_date" date,
    "set_aside_code" text,
    "set_aside" text,
    "naics_code" text,
    "classification_code" text,
    "pop_street_address" text,
    "pop_city" text,
    "pop_state" text,
    "pop_zip" text,
    "pop_country" text,
    "active" boolean,
    "award_number" text,
    "award_date" date,
    "awardee" text,
    "primary_contact_title" text,
    "primary_contact_fullname" text,
    "primary_contact_email" text,
    "primary_contact_phone" text,
    "primary_contact_fax" text,
    "secondary_contact_title" text,
    "secondary_contact_fullname" text,
    "secondary_contact_email" text,
    "secondary_contact_phone" text,
    "secondary_contact_fax" text,
    "organization_type" text,
    "state" text,
    "city" text,
    "zip_code" text,
    "country_code" text,
    "additional_info_link" text,
    "id" serial,
    CONSTRAINT "opportunity_details_sam_gov_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_docs" (
    "nextgen_document_id" integer,
    "opportunity_id" integer,
    CONSTRAINT "opportunity_docs_pkey" PRIMARY KEY ("opportunity_id", "nextgen_document_id")
);
CREATE TABLE "opportunity_ingest_state" (
    "last_ingested_dataset_date" date,
    "source" text NOT NULL,
    "updated_at" timestamp without time zone DEFAULT now(),
    "updated_by" text,
    "last_rejected_at" timestamp without time zone,
    "last_rejection_reason" text,
    CONSTRAINT "opportunity_ingest_state_pkey" PRIMARY KEY ("source")
);
CREATE TABLE "opportunity_kanban_position" (
    "opportunity_id" integer,
    "column_id" integer,
    "position" integer,
    CONSTRAINT "opportunity_kanban_position_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_owners" (
    "workspace_user_id" integer NOT NULL,
    "opportunity_id" integer NOT NULL,
    "assigned_by" integer,
    "assigned_at" timestamp with time zone DEFAULT now(),
    CONSTRAINT "opportunity_owners_pkey" PRIMARY KEY ("opportunity_id", "workspace_user_id")
);
CREATE TABLE "opportunity_search_business_alignment_ebuy" (
    "workspace_id" integer,
    "request_id" text,
    "score" integer,
    "agency_score" integer,
    "contract_vehicle_score" integer,
    "contract_type_score" integer,
    "naics_code_score" integer,
    "category_score" integer,
    "sub_agency_score" integer,
    "delivery_score" integer,
    CONSTRAINT "opportunity_search_business_alignment_ebuy_uq" UNIQUE ("workspace_id", "request_id")
);
CREATE TABLE "opportunity_search_business_alignment_sam_gov" (
    "notice_id" text,
    "workspace_id" integer,
    "score" integer,
    "classification_code_score" integer,
    "type_score" integer,
    "set_aside_score" integer,
    "naics_code_score" integer,
    "department_agency_score" integer,
    "sub_tier_score" integer,
    "office_score" integer,
    "office_location_score" integer,
    "pop_score" integer,
    CONSTRAINT "opportunity_search_business_alignment_sam_gov_uq" UNIQUE ("workspace_id", "notice_id")
);
CREATE TABLE "opportunity_search_business_alignment_uk_tender" (
    "id" integer,
    "workspace_id" integer,
    "score" integer,
    "contracting_authority_score" integer,
    "cpv_code_score" integer,
    "notice_type_score" integer,
    "suitability_score" integer,
    "estimated_value_score" integer,
    "delivery_region_score" integer,
    "locality_score" integer,
    "country_score" integer,
    "buyer_type_score" integer,
    "procedure_type_score" integer,
    CONSTRAINT "opportunity_search_business_alignment_uk_tender_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "opportunity_search_business_alignment_uk_tender_uq" UNIQUE ("workspace_id", "id")
);
CREATE TABLE "opportunity_search_ebuy" (
    "search_vector" tsvector GENERATED ALWAYS AS (to_tsvector('simple', coalesce(request_title, '') || ' ' || coalesce(request_id, '') || ' ' || coalesce(department_agency, '') || ' ' || coalesce(vehicle_name, ''))) STORED,
    "request_id" text,
    "request_title" text,
    "vehicle_name" text,
    "contract_vehicle" text,
    "contact_name" text,
    "department_agency" text,
    "sub_tier" text,
    "posted_date" timestamp with time zone,
    "due_date" timestamp with time zone
);
CREATE TABLE "opportunity_search_ebuy_workspace" (
    "request_id" text,
    "workspace_id" integer,
    "status" text,
    "updated_at" timestamp with time zone DEFAULT now()
);
CREATE TABLE "opportunity_search_ingest_log" (
    "source_file" text NOT NULL,
    "sha256" text,
    "ingested_at" timestamp with time zone,
    CONSTRAINT "opportunity_search_ingest_log_pkey" PRIMARY KEY ("source_file")
);
CREATE TABLE "opportunity_search_ocds_record" (
    "id" serial,
    "above_threshold" text,
    "additional_cpv_codes" text[],
    "all_notice_types" text[],
    "all_tender_references" text[],
    "buyer_name" text,
    "buyer_region" text,
    "buyer_type" text,
    "cpv_code" text,
    "created_at" timestamp with time zone DEFAULT now(),
    "delivery_region" text[],
    "estimated_value" numeric,
    "is_framework_agreement" boolean DEFAULT false,
    "latest_release_date" timestamp with time zone,
    "notice_type" text,
    "procedure_type" text,
    "procurement_stage" text,
    "published_date" timestamp with time zone,
    "related_process_ocids" text[],
    "search_vector" tsvector GENERATED ALWAYS AS (to_tsvector('simple', coalesce(title, '') || ' ' || coalesce(ocid, '') || ' ' || coalesce(buyer_name, '') || ' ' || coalesce(description, ''))) STORED,
    "source_code" text,
    "ocid" text,
    "status" text,
    "submission_deadline" timestamp with time zone,
    "tender_reference" text,
    "title" text,
    "currency" text,
    "framework_agreement" boolean,
    "latest_release_id" text,
    "documents" jsonb,
    "description" text,
    "enquiry_deadline" timestamp with time zone,
    "procurement_category" text,
    "procurement_method" text,
    "legal_basis" text,
    "cpv_description" text,
    "buyer_id" text,
    "buyer_street_address" text,
    "buyer_locality" text,
    "buyer_postal_code" text,
    "buyer_country" text,
    "buyer_website" text,
    "contact_name" text,
    "contact_email" text,
    "contact_telephone" text,
    "delivery_country" text,
    "delivery_location_description" text,
    "number_of_lots" integer,
    "notice_type_description" text,
    "all_notice_type_descriptions" text[],
    "suitability" text[],
    "contracts" jsonb,
    "planning" jsonb,
    "awards" jsonb,
    "lots" jsonb,
    "related_processes" jsonb,
    "tender" jsonb,
    "parties" jsonb,
    "last_refreshed_at" timestamp with time zone,
    CONSTRAINT "opportunity_search_ocds_record_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "opportunity_search_ocds_record_source_code_ocid_key" UNIQUE ("source_code", "ocid")
);
CREATE TABLE "opportunity_search_ocds_release" (
    "buyer_name" text,
    "cpv_code" text,
    "published_date" timestamp with time zone,
    "release_date" timestamp with time zone,
    "source_code" text,
    "ocid" text,
    "status" text,
    "release_id" text,
    CONSTRAINT "opportunity_search_ocds_release_source_code_release_id_key" UNIQUE ("source_code", "release_id")
);
CREATE TABLE "opportunity_search_sam_gov" (
    "notice_id" text,
    "title" text,
    "sol_number" text,
    "department_agency" text,
    "cgac" text,
    "sub_tier" text,
    "fpds_code" text,
    "office" text,
    "aac_code" text,
    "posted_date" timestamp with time zone,
    "type" text,
    "base_type" text,
    "archive_type" text,
    "archive_date" date,
    "set_aside_code" text,
    "set_aside" text,
    "response_deadline" timestamp with time zone,
    "naics_code" text,
    "classification_code" text,
    "pop_street_address" text,
    "pop_city" text,
    "pop_state" text,
    "pop_zip" text,
    "pop_country" text,
    "active" boolean DEFAULT false,
    "award_number" text,
    "award_date" date,
    "award_amount" numeric,
    "awardee" text,
    "primary_contact_title" text,
    "primary_contact_fullname" text,
    "primary_contact_email" text,
    "primary_contact_phone" text,
    "primary_contact_fax" text,
    "secondary_contact_title" text,
    "secondary_contact_fullname" text,
    "secondary_contact_email" text,
    "secondary_contact_phone" text,
    "secondary_contact_fax" text,
    "organization_type" text,
    "state" text,
    "city" text,
    "zip_code" text,
    "country_code" text,
    "additional_info_link" text,
    "link" text,
    "description" text,
    "created_date" timestamp with time zone DEFAULT now(),
    "search_vector" tsvector GENERATED ALWAYS AS (to_tsvector('simple', coalesce(title, '') || ' ' || coalesce(sol_number, '') || ' ' || coalesce(notice_id, '') || ' ' || coalesce(department_agency, '') || ' ' || coalesce(description, ''))) STORED,
    "source_file" text,
    "origin" text,
    "piee_notice_id" text,
    CONSTRAINT "opportunity_search_sam_gov_notice_id_key" UNIQUE ("notice_id")
);
CREATE TABLE "opportunity_shredding" (
    "opportunity_id" integer,
    "shredding_report_id" integer,
    CONSTRAINT "opportunity_shredding_pkey" PRIMARY KEY ("opportunity_id", "shredding_report_id")
);
CREATE TABLE "opportunity_source_state_sam_gov" (
    "opportunity_id" integer,
    "last_imported_notice_id" text,
    "updated_at" timestamp with time zone DEFAULT now(),
    "last_imported_posted_date" timestamp with time zone,
    "last_imported_origin" text,
    CONSTRAINT "opportunity_source_state_sam_gov_pkey" PRIMARY KEY ("opportunity_id")
);
CREATE TABLE "opportunity_version" (
    "id" bigserial NOT NULL,
    "opportunity_id" integer NOT NULL,
    "version_no" integer NOT NULL,
    "notice_id" varchar(64) NOT NULL,
    "origin" varchar(16) NOT NULL,
    "source_posted_date" timestamptz,
    "recorded_at" timestamptz NOT NULL DEFAULT now(),
    "kind" varchar(20) NOT NULL,
    "snapshot" jsonb NOT NULL,
    "changes" jsonb NOT NULL DEFAULT '[]'::jsonb,
    "import_run_id" uuid,
    CONSTRAINT "opportunity_version_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "opportunity_version_opportunity_version_no_key" UNIQUE ("opportunity_id", "version_no"),
    CONSTRAINT "opportunity_version_kind_check" CHECK ((kind IN ('BACKFILL', 'TRACKED', 'NEW_VERSION', 'FIELD_CHANGE', 'HANDOVER')))
);
CREATE TABLE "organisation_ebuy" (
    "workspace_id" integer NOT NULL,
    "agencies" text[],
    "contract_vehicles" text[],
    "contract_types" text[],
    "naics_codes" text[],
    "categories" text[],
    "sub_agencies" text[],
    "deliveries" text[],
    "enabled_fields" jsonb DEFAULT '["agencies", "contract_vehicles", "contract_types", "naics_codes", "categories"]'::jsonb,
    "last_updated" timestamptz NOT NULL DEFAULT now(),
    "updated_by" text,
    CONSTRAINT "organisation_ebuy_pkey" PRIMARY KEY ("workspace_id")
);
CREATE TABLE "organisation_sam_gov" (
    "workspace_id" integer NOT NULL,
    "department_agencies" text[],
    "naics_codes" text[],
    "classification_codes" text[],
    "contract_types" text[],
    "set_asides" text[],
    "sub_tiers" text[],
    "offices" text[],
    "place_of_performance" text,
    "office_location" text,
    "enabled_fields" jsonb,
    "last_updated" timestamp with time zone NOT NULL DEFAULT now(),
    "updated_by" text,
    CONSTRAINT "organisation_sam_gov_pkey" PRIMARY KEY ("workspace_id")
);
CREATE TABLE "organisation_uk_tender" (
    "workspace_id" integer NOT NULL,
    "contracting_authorities" text[],
    "cpv_codes" text[],
    "notice_types" text[],
    "suitabilities" text[],
    "delivery_regions" text[],
    "localities" text[],
    "countries" text[],
    "buyer_types" text[],
    "procedure_types" text[],
    "estimated_value_min" integer,
    "estimated_value_max" integer,
    "enabled_fields" jsonb,
    "last_updated" timestamp with time zone NOT NULL DEFAULT now(),
    "updated_by" text,
    CONSTRAINT "organisation_uk_tender_pkey" PRIMARY KEY ("workspace_id")
);
CREATE TABLE "outline_document_assignment" (
    "id" serial,
    "document_id" integer,
    "user_id" integer,
    "workspace_id" integer,
    "proposal_outline_id" integer,
    "assigned_by" integer,
    CONSTRAINT "outline_document_assignment_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "outline_run" (
    "proposal_outline_id" integer,
    "workspace_id" integer,
    "started_at" timestamp with time zone,
    "reused_documents" integer,
    "run_trigger" text,
    "finished_at" timestamp with time zone,
    "outcome" text,
    "failed_stage" text,
    "error_code" text,
    "classify_ms" integer,
    "extract_ms" integer,
    "generate_ms" integer,
    "total_ms" integer,
    "documents_count" integer,
    "total_batches" integer,
    "failed_batches" integer,
    "requirements_total" integer,
    "requirements_verified" integer,
    "requirements_fuzzy" integer,
    "requirements_unverified" integer,
    "outline_nodes" integer,
    "outline_max_depth" integer,
    "coverage_ratio" numeric,
    "degrades" jsonb,
    "source_reach" jsonb,
    "prompt_tokens" integer,
    "completion_tokens" integer
);
CREATE TABLE "paragraphs" (
    "id" bigserial,
    "doc_id" bigint,
    "issue_mask" integer,
    "table_id" integer,
    "table_row_index" integer,
    "table_cell_index" integer,
    "index" integer,
    "stats" text,
    "word_count" integer,
    "sentence_counts" integer[],
    CONSTRAINT "paragraphs_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "password_reset_requests" (
    "id" serial,
    "user_name" varchar(255) NOT NULL,
    "token_hash" varchar(64) NOT NULL,
    "created_at" timestamp with time zone NOT NULL,
    "expires_at" timestamp with time zone NOT NULL,
    "used" boolean NOT NULL DEFAULT false,
    CONSTRAINT "password_reset_requests_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "password_reset_requests_token_hash_key" UNIQUE ("token_hash")
);
CREATE TABLE "prompt_categories" (
    "id" serial,
    "updated_by" text,
    "workspace_id" integer,
    "workspace_shared" boolean NOT NULL DEFAULT false,
    "name" text,
    "prompts" jsonb[],
    "description" text,
    "display_contexts" jsonb,
    "order" integer DEFAULT 0,
    "locked" boolean DEFAULT false,
    "last_updated" timestamp,
    CONSTRAINT "prompt_categories_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "prompt_category_shares" (
    "id" serial,
    "category_id" integer NOT NULL,
    "created_by_user_id" integer NOT NULL,
    "shared_with_user_id" integer,
    "created_at" timestamp with time zone DEFAULT now(),
    CONSTRAINT "prompt_category_shares_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proofing_check_overrides" (
    "check_id" text,
    "enabled" boolean DEFAULT false,
    "style_guide_id" integer,
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now()
);
CREATE TABLE "proposal" (
    "id" integer NOT NULL DEFAULT nextval('nextgen_entity_id_seq'),
    "workspace_id" integer,
    "opportunity_id" integer,
    "started_by" text,
    "started_date" timestamp with time zone,
    "status" text,
    "proposal_type" entity_type,
    "title" text,
    "description" text,
    "outline_locked" boolean DEFAULT false,
    "outline_locked_by" text,
    "outline_locked_at" timestamp with time zone,
    "archived_at" timestamp with time zone,
    "archived_by" text,
    "archive_status_id" integer,
    "archive_note" text,
    "style_guide_id" integer,
    CONSTRAINT "proposal_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_acronym" (
    "acronym_report_id" integer,
    "proposal_id" integer,
    CONSTRAINT "proposal_acronym_pkey" PRIMARY KEY ("proposal_id", "acronym_report_id")
);
CREATE TABLE "proposal_amendment" (
    "amendment_report_id" integer,
    "proposal_id" integer,
    CONSTRAINT "proposal_amendment_pkey" PRIMARY KEY ("proposal_id", "amendment_report_id")
);
CREATE TABLE "proposal_archive_statuses" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "is_system" boolean DEFAULT false,
    "created_by" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    CONSTRAINT "proposal_archive_statuses_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "proposal_archive_statuses_workspace_id_name_key" UNIQUE ("workspace_id", "name")
);
CREATE TABLE "proposal_details_ebuy" (
    "proposal_id" integer NOT NULL,
    "due_date" timestamp with time zone,
    "department_agency" text,
    CONSTRAINT "proposal_details_ebuy_pkey" PRIMARY KEY ("proposal_id")
);
CREATE TABLE "proposal_details_manual" (
    "proposal_id" integer NOT NULL,
    "customer_id" integer,
    "due_date" timestamp with time zone,
    CONSTRAINT "proposal_details_manual_pkey" PRIMARY KEY ("proposal_id")
);
CREATE TABLE "proposal_details_ocds" (
    "proposal_id" integer NOT NULL,
    "submission_deadline" timestamp with time zone,
    "estimated_value" numeric,
    "currency" text,
    "buyer_name" text,
    CONSTRAINT "proposal_details_ocds_pkey" PRIMARY KEY ("proposal_id")
);
CREATE TABLE "proposal_details_sam_gov" (
    "proposal_id" integer NOT NULL,
    "response_deadline" timestamp with time zone,
    "department_agency" text,
    "external_id" text,
    "id" serial,
    CONSTRAINT "proposal_details_sam_gov_pkey" PRIMARY KEY ("proposal_id")
);
CREATE TABLE "proposal_docs" (
    "nextgen_document_id" integer,
    "proposal_id" integer,
    CONSTRAINT "proposal_docs_pkey" PRIMARY KEY ("proposal_id", "nextgen_document_id")
);
CREATE TABLE "proposal_kanban_position" (
    "proposal_id" integer,
    "column_id" integer,
    "position" integer,
    "moved_at" timestamp without time zone,
    CONSTRAINT "proposal_kanban_position_pkey" PRIMARY KEY ("proposal_id")
);
CREATE TABLE "proposal_outline" (
    "id" serial,
    "dictionary_id" integer,
    "outline_data" jsonb,
    "owner_type" text,
    "owner_id" integer,
    "processing_status" text,
    "workspace_id" integer,
    "current_attempt_run_id" uuid,
    "error_message" text,
    "modified_date" timestamp with time zone,
    "error_code" text,
    "failed_stage" text,
    "created_date" timestamp with time zone DEFAULT now(),
    "section_mapping" jsonb,
    "risks_and_ambiguities" jsonb,
    "organized_content" jsonb,
    "structure_plan" jsonb,
    "created_by" text,
    "next_requirement_ref" integer,
    "no_dictionary" boolean DEFAULT false,
    CONSTRAINT "proposal_outline_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_outline_clarification" (
    "id" serial,
    "proposal_outline_id" integer,
    "gate" text,
    "workspace_id" integer,
    "round" integer,
    "answers" jsonb,
    "answered_at" timestamp with time zone,
    "asked_at" timestamp with time zone,
    "block" jsonb,
    CONSTRAINT "proposal_outline_clarification_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_outline_document" (
    "id" serial,
    "nextgen_document_id" integer,
    "proposal_outline_id" integer,
    "workspace_id" integer,
    "created_date" timestamp with time zone,
    "characterization" jsonb,
    "confidence" numeric,
    "confirmed_at" timestamp with time zone,
    "confirmed_by" text,
    "doc_type_key" text,
    "doc_type_label" text,
    "is_primary" boolean DEFAULT false,
    "modified_date" timestamp with time zone,
    "user_confirmed" boolean DEFAULT false,
    CONSTRAINT "proposal_outline_document_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_outline_document_theme" (
    "nextgen_document_id" integer,
    "proposal_outline_id" integer
);
CREATE TABLE "proposal_outline_extraction_cache" (
    "id" serial,
    "nextgen_document_id" integer,
    "workspace_id" integer,
    "paragraph_identity" text,
    "frame_hash" text,
    "provider" text,
    "model" text,
    "prompt_version" integer,
    "batch_outcomes" jsonb,
    "total_batches" integer,
    "first_extracted_date" timestamp with time zone,
    "last_used_date" timestamp with time zone,
    CONSTRAINT "proposal_outline_extraction_cache_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_outline_item" (
    "id" serial,
    "nextgen_document_id" integer,
    "parent_id" integer,
    "notes" jsonb,
    "order_index" integer,
    "proposal_outline_id" integer,
    "section_status" text,
    "workspace_id" integer,
    "title" text,
    "level" integer,
    "modified_date" timestamp with time zone,
    "created_by" text,
    "created_date" timestamp with time zone DEFAULT now(),
    CONSTRAINT "proposal_outline_item_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_outline_item_owners" (
    "workspace_user_id" integer,
    "proposal_outline_item_id" integer,
    "assigned_by" integer,
    "assigned_at" timestamp with time zone,
    CONSTRAINT "proposal_outline_item_owners_pkey" PRIMARY KEY ("proposal_outline_item_id", "workspace_user_id")
);
CREATE TABLE "proposal_outline_item_requirement" (
    "requirement_id" integer NOT NULL,
    "outline_item_id" integer NOT NULL,
    "proposal_outline_id" integer,
    "workspace_id" integer,
    CONSTRAINT "proposal_outline_item_requirement_pkey" PRIMARY KEY ("outline_item_id", "requirement_id")
);
CREATE TABLE "proposal_outline_requirement" (
    "id" serial,
    "proposal_outline_id" integer,
    "workspace_id" integer,
    "ref_label" text,
    "order_index" integer,
    "restated_text" text,
    "verbatim_quote" text,
    "source_document_id" integer,
    "paragraph_index_start" integer,
    "paragraph_index_end" integer,
    "section_ref" text,
    "page_number" integer,
    "verification" text,
    "origin" text,
    "status" text,
    "alternate_locations" jsonb,
    "created_by" text,
    "created_date" timestamp with time zone DEFAULT now(),
    "modified_date" timestamp with time zone,
    "relevance" text,
    "requirement_type_id" integer,
    "ai_requirement_type_id" integer,
    "modified_by" text,
    CONSTRAINT "proposal_outline_requirement_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "proposal_owners" (
    "proposal_id" integer,
    "workspace_user_id" integer,
    "assigned_by" integer,
    "assigned_at" timestamp with time zone,
    CONSTRAINT "proposal_owners_pkey" PRIMARY KEY ("proposal_id", "workspace_user_id")
);
CREATE TABLE "proposal_shredding" (
    "proposal_id" integer,
    "shredding_report_id" integer,
    CONSTRAINT "proposal_shredding_pkey" PRIMARY KEY ("proposal_id", "shredding_report_id")
);
CREATE TABLE "public_hostname_settings" (
    "id" smallserial,
    "hostname" text,
    "source" text,
    "updated_at" timestamp with time zone DEFAULT now(),
    "updated_by" text,
    CONSTRAINT "public_hostname_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "rag_document" (
    "id" serial,
    "title" text,
    "source" text,
    "hash" text,
    "status" text,
    "content" bytea,
    "creation_date" timestamp without time zone DEFAULT now(),
    "sharepoint_site_path" text,
    "sharepoint_host" text,
    "sharepoint_file_path_from_site" text,
    "flow_id" text,
    "conversion_failed" boolean DEFAULT false,
    "last_processed" timestamp with time zone,
    CONSTRAINT "rag_document_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "rag_document_status" (
    "rag_document_id" integer NOT NULL,
    "status" text,
    CONSTRAINT "rag_document_status_pkey" PRIMARY KEY ("rag_document_id")
);
CREATE TABLE "readability_configuration" (
    "workspace_id" integer,
    "whitelist" text[],
    "hash" text,
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "id" serial,
    "name" text,
    "description" text,
    "created_by" text,
    "created_on" timestamp without time zone DEFAULT now(),
    "locked_by" text,
    "is_default" boolean DEFAULT false,
    CONSTRAINT "readability_configuration_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "requirement_type" (
    "id" serial,
    "workspace_id" integer,
    "name" text,
    "colour" text,
    "archived" boolean DEFAULT false,
    "merged_into_id" integer,
    "created_by" text,
    "created_at" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    CONSTRAINT "requirement_type_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "roles" (
    "role_id" serial,
    "role_name" text NOT NULL,
    CONSTRAINT "roles_pkey" PRIMARY KEY ("role_id"),
    CONSTRAINT "roles_role_name_key" UNIQUE ("role_name")
);
CREATE TABLE "sam_gov_ingest_state" (
    "id" smallint,
    "updated_at" timestamp without time zone DEFAULT now(),
    "updated_by" text,
    "last_ingested_sam_dataset_date" date,
    "last_rejected_at" timestamp without time zone,
    "last_rejection_reason" text,
    CONSTRAINT "sam_gov_ingest_state_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "sam_gov_settings" (
    "id" serial,
    "workspace_id" integer,
    "settings" jsonb,
    "updated_at" timestamp without time zone,
    "updated_by" text,
    CONSTRAINT "sam_gov_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "saml_consumed_assertion" (
    "assertion_id" text,
    "expires_at" timestamp with time zone,
    CONSTRAINT "saml_consumed_assertion_pkey" PRIMARY KEY ("assertion_id")
);
CREATE TABLE "sharepoint_allowed_sites" (
    "scope_key" text,
    "site_name" text,
    "site_id" integer
);
CREATE TABLE "sharepoint_settings" (
    "scope_key" text NOT NULL,
    "workspace_id" integer,
    "settings" jsonb,
    "updated_at" timestamp with time zone,
    "updated_by" text,
    CONSTRAINT "sharepoint_settings_pkey" PRIMARY KEY ("scope_key")
);
CREATE TABLE "sharepoint_site_policies" (
    "scope_key" text,
    "workspace_id" integer,
    "restricted" boolean DEFAULT false,
    "requires_reselection" boolean DEFAULT false,
    "revision" bigint,
    "created_at" timestamp without time zone,
    "created_by" text,
    "updated_at" timestamp without time zone,
    "updated_by" text
);
CREATE TABLE "shredding_report" (
    "id" serial,
    "name" text,
    "created_date" timestamp with time zone DEFAULT now(),
    "created_by" text,
    "status" text,
    "file_type" text,
    "dictionary_id" integer,
    "dictionary_hash" text,
    "nextgen_document_id" integer,
    "analysis" jsonb,
    "language_detected" text,
    "word_count" integer,
    "paragraph_count" integer,
    "locked" boolean DEFAULT false,
    "updated_by" text,
    "last_updated" timestamp without time zone DEFAULT now(),
    "is_by_paragraph" boolean DEFAULT false,
    "table_layout_version" integer,
    CONSTRAINT "shredding_report_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_cell" (
    "id" serial,
    "shredding_report_id" integer,
    "sheet_index" integer,
    "row_index" integer,
    "cell_index" integer,
    "stats" jsonb,
    "word_count" integer,
    CONSTRAINT "shredding_report_cell_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_cell_value" (
    "id" bigserial,
    "column_id" integer,
    "paragraph_id" integer,
    "sentence_start" integer,
    "value" jsonb,
    "updated_by" text,
    "updated_at" timestamp with time zone DEFAULT now(),
    "cell_id" integer,
    CONSTRAINT "shredding_report_cell_value_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_column" (
    "id" serial NOT NULL,
    "shredding_report_id" integer NOT NULL,
    "group_id" integer,
    "source_column_id" integer,
    "duplicated_from_id" integer,
    "name" varchar(255) NOT NULL,
    "name_key" varchar(255) GENERATED ALWAYS AS (lower(regexp_replace("name", '\s', '', 'g'))) STORED,
    "column_type" varchar(32) NOT NULL,
    "header_color" varchar(32) NOT NULL DEFAULT ''::character varying,
    "position" integer NOT NULL DEFAULT 0,
    "width" integer,
    "number_format" varchar(16),
    "number_unit" varchar(32),
    "number_unit_position" varchar(8),
    "pinned" boolean NOT NULL DEFAULT false,
    "repeatable" boolean NOT NULL DEFAULT false,
    "renamable" boolean NOT NULL DEFAULT false,
    "formula_expr" text,
    CONSTRAINT "shredding_report_column_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "shredding_report_column_report_name_key" UNIQUE ("shredding_report_id", "name_key")
);
CREATE TABLE "shredding_report_column_value" (
    "id" serial NOT NULL,
    "column_id" integer NOT NULL,
    "value" varchar(255) NOT NULL,
    "color" varchar(32) NOT NULL DEFAULT 'gray'::character varying,
    "position" integer NOT NULL DEFAULT 0,
    CONSTRAINT "shredding_report_column_value_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_group" (
    "id" serial,
    "shredding_report_id" integer,
    "source_group_id" integer,
    "name" text,
    "color" text,
    "position" integer,
    "repeatable" boolean DEFAULT false,
    "renamable" boolean DEFAULT false,
    "duplicated_from_id" integer,
    CONSTRAINT "shredding_report_group_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_paragraph" (
    "id" serial,
    "shredding_report_id" integer,
    "stats" jsonb,
    "table_id" integer,
    "table_row_index" integer,
    "table_cell_index" integer,
    "index" integer,
    "word_count" integer,
    "sentence_count" integer,
    "table_cell_span" integer,
    CONSTRAINT "shredding_report_paragraph_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_report_template" (
    "shredding_report_id" integer NOT NULL,
    "template_id" integer,
    "template_name" varchar(255) NOT NULL,
    "page_hidden" boolean NOT NULL DEFAULT false,
    "para_hidden" boolean NOT NULL DEFAULT false,
    "page_width" integer,
    "para_width" integer,
    "content_width" integer,
    "is_template_edited" boolean NOT NULL DEFAULT false,
    CONSTRAINT "shredding_report_template_pkey" PRIMARY KEY ("shredding_report_id")
);
CREATE TABLE "shredding_template_column_values" (
    "id" serial NOT NULL,
    "column_id" integer NOT NULL,
    "value" varchar(255) NOT NULL,
    "color" varchar(32) NOT NULL DEFAULT 'gray'::character varying,
    "position" integer NOT NULL DEFAULT 0,
    CONSTRAINT "shredding_template_column_values_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_template_columns" (
    "id" serial NOT NULL,
    "template_id" integer NOT NULL,
    "group_id" integer,
    "name" varchar(255) NOT NULL,
    "column_type" varchar(32) NOT NULL,
    "header_color" varchar(32) NOT NULL DEFAULT ''::character varying,
    "position" integer NOT NULL DEFAULT 0,
    "width" integer,
    "number_format" varchar(16),
    "number_unit" varchar(32),
    "number_unit_position" varchar(8),
    "pinned" boolean NOT NULL DEFAULT false,
    "repeatable" boolean NOT NULL DEFAULT false,
    "renamable" boolean NOT NULL DEFAULT false,
    "formula_expr" text,
    CONSTRAINT "shredding_template_columns_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_template_groups" (
    "id" serial NOT NULL,
    "template_id" integer NOT NULL,
    "name" varchar(255) NOT NULL,
    "color" varchar(32) NOT NULL DEFAULT 'gray'::character varying,
    "position" integer NOT NULL DEFAULT 0,
    "repeatable" boolean NOT NULL DEFAULT false,
    "renamable" boolean NOT NULL DEFAULT false,
    CONSTRAINT "shredding_template_groups_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_template_migration_issue" (
    "id" bigserial NOT NULL,
    "shredding_report_id" integer NOT NULL,
    "migration" varchar(64) NOT NULL,
    "reason" text NOT NULL,
    "sql_state" varchar(5),
    "logged_at" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT "shredding_template_migration_issue_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "shredding_templates" (
    "id" serial NOT NULL,
    "workspace_id" integer NOT NULL,
    "name" varchar(255) NOT NULL,
    "name_key" varchar(255) GENERATED ALWAYS AS (lower(regexp_replace("name", '\s', '', 'g'))) STORED,
    "description" text,
    "built_in" boolean NOT NULL DEFAULT false,
    "is_default" boolean NOT NULL DEFAULT false,
    "page_hidden" boolean NOT NULL DEFAULT false,
    "para_hidden" boolean NOT NULL DEFAULT false,
    "page_width" integer,
    "para_width" integer,
    "content_width" integer,
    "created_by" varchar(160) NOT NULL,
    "updated_by" varchar(160) NOT NULL,
    "last_updated" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "locked" boolean NOT NULL DEFAULT false,
    "locked_by" varchar(160),
    "created_at" timestamptz NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT "shredding_templates_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "shredding_templates_workspace_name_key" UNIQUE ("workspace_id", "name_key")
);
CREATE TABLE "sse_connections" (
    "id" serial NOT NULL,
    "connection_id" varchar(100) NOT NULL,
    "user_id" varchar(100) NOT NULL,
    "instance_id" varchar(255) NOT NULL,
    "flow_id" varchar(100),
    "is_active" boolean DEFAULT true,
    "created_at" timestamp DEFAULT CURRENT_TIMESTAMP,
    "last_heartbeat" timestamp DEFAULT CURRENT_TIMESTAMP,
    "closed_at" timestamp,
    CONSTRAINT "sse_connections_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "sse_connections_connection_id_key" UNIQUE ("connection_id")
);
CREATE TABLE "sse_event" (
    "run_id" uuid NOT NULL,
    "sequence_no" bigint NOT NULL,
    "event_id" varchar(100) NOT NULL,
    "event_name" varchar(100) NOT NULL,
    "schema_version" integer NOT NULL,
    "payload" jsonb NOT NULL,
    "wire_data" text NOT NULL,
    "idempotency_key" varchar(255),
    "terminal_state" varchar(20),
    "created_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "sse_event_pkey" PRIMARY KEY ("run_id", "sequence_no"),
    CONSTRAINT "sse_event_event_id_key" UNIQUE ("event_id"),
    CONSTRAINT "sse_event_schema_version_check" CHECK ((schema_version > 0)),
    CONSTRAINT "sse_event_sequence_no_check" CHECK ((sequence_no > 0)),
    CONSTRAINT "sse_event_terminal_state_check" CHECK (((terminal_state)::text = ANY (ARRAY[('SUCCEEDED'::character varying)::text, ('FAILED'::character varying)::text, ('CANCELLED'::character varying)::text])))
);
CREATE TABLE "sse_flow_owner" (
    "flow_id" varchar(255) NOT NULL,
    "username" varchar(255) NOT NULL,
    "workspace_id" integer,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "last_used_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "sse_flow_owner_pkey" PRIMARY KEY ("flow_id")
);
CREATE TABLE "sse_message_acknowledgments" (
    "id" serial,
    "message_id" text,
    "connection_id" text,
    "delivered_at" timestamp without time zone,
    "delivery_instance_id" text,
    "retry_count" integer,
    CONSTRAINT "sse_message_acknowledgments_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "sse_messages" (
    "id" serial,
    "message_id" text,
    "connection_id" text,
    "user_id" text,
    "flow_id" text,
    "event_type" text,
    "payload" jsonb,
    "instance_id" text,
    "created_at" timestamp without time zone DEFAULT now(),
    "idempotency_key" text,
    CONSTRAINT "sse_messages_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "sse_messages_message_id_key" UNIQUE ("message_id")
);
CREATE TABLE "sse_run" (
    "run_id" uuid NOT NULL,
    "flow_type" varchar(100) NOT NULL,
    "workspace_id" integer NOT NULL,
    "resource_type" varchar(100) NOT NULL,
    "resource_id" varchar(255) NOT NULL,
    "attempt_key" varchar(255) NOT NULL,
    "audience_mode" varchar(30) NOT NULL,
    "state" varchar(20) NOT NULL DEFAULT 'ACTIVE'::character varying,
    "last_sequence" bigint NOT NULL DEFAULT 0,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "terminal_at" timestamptz,
    "events_expire_at" timestamptz,
    "snapshot_expires_at" timestamptz,
    "terminal_sequence" bigint,
    "terminal_event_id" varchar(100),
    "terminal_event_name" varchar(100),
    "terminal_schema_version" integer,
    "terminal_payload" jsonb,
    "terminal_wire_data" text,
    CONSTRAINT "sse_run_pkey" PRIMARY KEY ("run_id"),
    CONSTRAINT "sse_run_identity_key" UNIQUE ("flow_type", "workspace_id", "resource_type", "resource_id", "attempt_key"),
    CONSTRAINT "sse_run_audience_mode_check" CHECK (((audience_mode)::text = ANY (ARRAY[('RESOURCE_READERS'::character varying)::text, ('USERS'::character varying)::text]))),
    CONSTRAINT "sse_run_last_sequence_check" CHECK ((last_sequence >= 0)),
    CONSTRAINT "sse_run_state_check" CHECK (((state)::text = ANY (ARRAY[('ACTIVE'::character varying)::text, ('SUCCEEDED'::character varying)::text, ('FAILED'::character varying)::text, ('CANCELLED'::character varying)::text]))),
    CONSTRAINT "sse_run_terminal_consistency" CHECK (((((state)::text = 'ACTIVE'::text) AND (terminal_at IS NULL) AND (events_expire_at IS NULL) AND (snapshot_expires_at IS NULL) AND (terminal_sequence IS NULL) AND (terminal_event_id IS NULL) AND (terminal_event_name IS NULL) AND (terminal_schema_version IS NULL) AND (terminal_payload IS NULL) AND (terminal_wire_data IS NULL)) OR (((state)::text <> 'ACTIVE'::text) AND (terminal_at IS NOT NULL) AND (events_expire_at IS NOT NULL) AND (snapshot_expires_at IS NOT NULL) AND (terminal_sequence IS NOT NULL) AND (terminal_sequence = last_sequence) AND (terminal_sequence > 0) AND (terminal_event_id IS NOT NULL) AND (terminal_event_name IS NOT NULL) AND (terminal_schema_version IS NOT NULL) AND (terminal_schema_version > 0) AND (terminal_payload IS NOT NULL) AND (terminal_wire_data IS NOT NULL) AND (events_expire_at > terminal_at) AND (snapshot_expires_at >= events_expire_at))))
);
CREATE TABLE "sse_run_audience" (
    "run_id" uuid NOT NULL,
    "user_id" varchar(100) NOT NULL,
    CONSTRAINT "sse_run_audience_pkey" PRIMARY KEY ("run_id", "user_id")
);
CREATE TABLE "sse_subscription" (
    "subscription_id" uuid NOT NULL,
    "connection_id" varchar(100) NOT NULL,
    "run_id" uuid,
    "workspace_id" integer NOT NULL,
    "user_id" varchar(100) NOT NULL,
    "instance_id" varchar(255) NOT NULL,
    "flow_type" varchar(100) NOT NULL,
    "status" varchar(20) NOT NULL,
    "initial_sequence" bigint NOT NULL DEFAULT 0,
    "last_written_sequence" bigint NOT NULL DEFAULT 0,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "lease_expires_at" timestamptz NOT NULL,
    "closed_at" timestamptz,
    CONSTRAINT "sse_subscription_pkey" PRIMARY KEY ("subscription_id"),
    CONSTRAINT "sse_subscription_connection_id_key" UNIQUE ("connection_id"),
    CONSTRAINT "sse_subscription_initial_sequence_check" CHECK ((initial_sequence >= 0)),
    CONSTRAINT "sse_subscription_progress" CHECK ((last_written_sequence >= initial_sequence)),
    CONSTRAINT "sse_subscription_status_check" CHECK (((status)::text = ANY (ARRAY[('OPEN'::character varying)::text, ('CLOSED'::character varying)::text, ('REVOKED'::character varying)::text])))
);
CREATE TABLE "style_guide" (
    "id" serial,
    "style_guide_uuid" uuid DEFAULT gen_random_uuid(),
    "workspace_id" integer,
    "name" text,
    "is_default" boolean DEFAULT false,
    "document_language" text,
    "created_by" text,
    "created_on" timestamp with time zone DEFAULT now(),
    "updated_by" text,
    "updated_on" timestamp with time zone,
    "description" text,
    "locked" boolean DEFAULT false,
    "locked_by" text,
    CONSTRAINT "style_guide_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "style_guide_style_guide_uuid_key" UNIQUE ("style_guide_uuid")
);
CREATE TABLE "style_guide_acronym_ignore_list" (
    "style_guide_id" integer,
    "list_id" integer,
    CONSTRAINT "style_guide_acronym_ignore_list_pkey" PRIMARY KEY ("style_guide_id", "list_id")
);
CREATE TABLE "style_guide_hyphenation_list" (
    "style_guide_id" integer,
    "list_id" integer,
    CONSTRAINT "style_guide_hyphenation_list_pkey" PRIMARY KEY ("style_guide_id", "list_id")
);
CREATE TABLE "style_guide_readability_ignore_list" (
    "style_guide_id" integer,
    "list_id" integer,
    CONSTRAINT "style_guide_readability_ignore_list_pkey" PRIMARY KEY ("style_guide_id", "list_id")
);
CREATE TABLE "style_guide_threshold" (
    "style_guide_id" integer,
    "prop_name" text,
    "prop_value" text,
    CONSTRAINT "style_guide_threshold_pkey" PRIMARY KEY ("style_guide_id", "prop_name")
);
CREATE TABLE "style_guide_watchword_list" (
    "style_guide_id" integer,
    "watch_word_list_id" uuid,
    CONSTRAINT "style_guide_watchword_list_pkey" PRIMARY KEY ("style_guide_id", "watch_word_list_id")
);
CREATE TABLE "system_ai_feature_toggle" (
    "feature" text,
    "enabled" boolean DEFAULT false,
    "updated_at" timestamp without time zone DEFAULT now(),
    "updated_by" text,
    CONSTRAINT "system_ai_feature_toggle_pkey" PRIMARY KEY ("feature")
);
CREATE TABLE "system_ai_settings" (
    "id" bigserial,
    "framework" text,
    "enabled" boolean DEFAULT false,
    "settings" jsonb,
    "streaming" boolean DEFAULT false,
    "rag_enabled" boolean DEFAULT false,
    "rag_settings" jsonb,
    "created_at" timestamp without time zone DEFAULT now(),
    "updated_at" timestamp without time zone DEFAULT now(),
    "created_by" text,
    "updated_by" text,
    "workspace_id" integer,
    "feature" text,
    CONSTRAINT "system_ai_settings_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "system_props" (
    "prop_name" text,
    "prop_value" text
);
CREATE TABLE "system_roles" (
    "user_name" text,
    "role_id" integer,
    CONSTRAINT "system_roles_pkey" PRIMARY KEY ("user_name", "role_id")
);
CREATE TABLE "ta_analyses" (
    "id" integer NOT NULL DEFAULT nextval('ta_opportunity_id_seq'),
    "owner_id" integer,
    "workspace_id" integer,
    "name" text,
    "description" text,
    "created_by" text,
    "created_at" timestamp with time zone DEFAULT now(),
    "contracts" jsonb,
    "last_score" jsonb,
    "owner_type" ta_owner_type,
    "request_source" text,
    CONSTRAINT "ta_analyses_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "ta_analysis_documents" (
    "ta_analysis_id" integer,
    "nextgen_document_id" integer,
    CONSTRAINT "ta_analysis_documents_pkey" PRIMARY KEY ("ta_analysis_id", "nextgen_document_id")
);
CREATE TABLE "ta_analysis_run" (
    "ta_analyses_id" integer,
    "workspace_id" integer,
    "started_at" timestamp with time zone,
    "calls_missing_usage" integer,
    "completion_tokens" integer,
    "prompt_tokens" integer,
    "documents_count" integer,
    "finished_at" timestamp with time zone,
    "llm_calls" integer,
    "outcome" text,
    "terms_extracted" integer,
    "tokens_by_phase" jsonb
);
CREATE TABLE "ta_analysis_status" (
    "id" serial,
    "ta_analyses_id" integer,
    "started_at" timestamp with time zone,
    "completed_at" timestamp with time zone,
    "processing_status" text,
    "error_message" text,
    "processing_instance_id" text,
    "quartz_job_name" text,
    "quartz_job_group" text,
    "quartz_instance_name" text,
    "error_code" text,
    CONSTRAINT "ta_analysis_status_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "ta_contract_hits" (
    "ta_analyses_id" integer,
    "contract_document_id" integer,
    "contract_paragraph_id" integer,
    "ta_extracted_term_id" integer,
    "paragraph_index" integer,
    "position_in_paragraph" integer,
    "searched_text" text,
    "hit_source" text
);
CREATE TABLE "ta_extracted_terms" (
    "id" serial,
    "ta_analyses_id" integer,
    "hit_details" jsonb,
    "category" text,
    "term" text,
    "frequency_count" integer,
    CONSTRAINT "ta_opportunity_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "unlinked_entity" (
    "id" serial,
    "workspace_id" integer,
    "created_by" text,
    "created_at" timestamp with time zone DEFAULT now(),
    CONSTRAINT "unlinked_entity_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "unlinked_entity_docs" (
    "nextgen_document_id" integer,
    "unlinked_entity_id" integer,
    CONSTRAINT "unlinked_entity_docs_pkey" PRIMARY KEY ("unlinked_entity_id", "nextgen_document_id")
);
CREATE TABLE "usage_dashboard" (
    "workspace_name" text,
    "workspace_id" integer,
    "user_name" text,
    "last_seen" date,
    "sign_ins" bigint,
    "files_uploaded" bigint,
    "num_docs_compared" bigint,
    "num_excel_compared" bigint,
    "simple_shred" bigint,
    "category_shred" bigint,
    "acronym_reports" bigint,
    "annotated_docs_gen" bigint,
    "dictionary_search_export" bigint,
    "discovery_export" bigint,
    "read_pdf_export" bigint,
    "read_excel_export" bigint,
    "dictionary_created" bigint,
    "dictionary_edited" bigint,
    "created_discovery_snapshots" bigint,
    "deleted_discovery_snapshots" bigint
);
CREATE TABLE "user_pinned_sites" (
    "id" bigserial,
    "user_id" text,
    "site_id" text,
    "site_path" text,
    "site_host" text,
    "site_name" text,
    "last_modified" timestamp without time zone,
    "pinned_at" timestamp without time zone,
    CONSTRAINT "user_pinned_sites_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "user_roles" (
    "workspace_user_id" integer,
    "role_id" integer,
    CONSTRAINT "user_roles_pkey" PRIMARY KEY ("workspace_user_id", "role_id")
);
CREATE TABLE "users" (
    "user_name" text,
    "user_pass" text,
    "date_modified" date,
    "first_name" text,
    "last_name" text,
    "web_last_sign_in" date,
    "preferences" text,
    "last_password_change" date,
    "one_time_password" boolean DEFAULT false,
    "default_workspace" integer,
    "addin_last_sign_in" date,
    "addin_autosave_enabled" boolean DEFAULT false,
    CONSTRAINT "users_pkey" PRIMARY KEY ("user_name")
);
CREATE TABLE "users_aup_acceptance" (
    "user_name" text,
    "aup_version" text,
    "accepted_at" timestamp without time zone,
    CONSTRAINT "users_aup_acceptance_pkey" PRIMARY KEY ("user_name", "aup_version")
);
CREATE TABLE "version_analysis" (
    "id" serial,
    "version" text,
    "message" text,
    "document_extension" text[],
    CONSTRAINT "version_analysis_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "visi_conversation" (
    "id" serial NOT NULL,
    "workspace_id" integer NOT NULL,
    "owner_workspace_user_id" integer NOT NULL,
    "surface" varchar(32) NOT NULL,
    "page_id" varchar(100),
    "identity_digest" varchar(64) NOT NULL,
    "title" varchar(200),
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "updated_at" timestamptz NOT NULL DEFAULT now(),
    "page_params" jsonb,
    "clear_revision" integer NOT NULL DEFAULT 0,
    "conversation_key" uuid,
    "snapshot" jsonb,
    "source_selection" jsonb,
    CONSTRAINT "visi_conversation_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "visi_conversation_key_surface_ck" CHECK (((conversation_key IS NULL) OR ((surface)::text = 'WRITER'::text))),
    CONSTRAINT "visi_conversation_writer_payload_ck" CHECK ((((surface)::text <> 'WRITER'::text) OR ((conversation_key IS NOT NULL) AND (NOT ((page_id)::text IS DISTINCT FROM 'writer'::text)) AND (snapshot IS NOT NULL) AND (jsonb_typeof(snapshot) = 'object'::text) AND (source_selection IS NOT NULL) AND (jsonb_typeof(source_selection) = 'object'::text))))
);
CREATE TABLE "visi_conversation_turn" (
    "id" serial NOT NULL,
    "conversation_id" integer NOT NULL,
    "seq" integer NOT NULL,
    "user_prompt" text NOT NULL,
    "assistant_response" text NOT NULL,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    "citations" jsonb,
    "sources" jsonb,
    "clarification_answers" jsonb,
    "graphic" jsonb,
    CONSTRAINT "visi_conversation_turn_pkey" PRIMARY KEY ("id"),
    CONSTRAINT "visi_conversation_turn_seq_uniq" UNIQUE ("conversation_id", "seq"),
    CONSTRAINT "visi_conversation_turn_clarifications_ck" CHECK (((clarification_answers IS NULL) OR (jsonb_typeof(clarification_answers) = 'array'::text))),
    CONSTRAINT "visi_conversation_turn_sources_ck" CHECK (((sources IS NULL) OR (jsonb_typeof(sources) = 'object'::text)))
);
CREATE TABLE "visi_pinned_prompt" (
    "workspace_user_id" integer NOT NULL,
    "category_id" integer NOT NULL,
    "prompt_title" varchar(255) NOT NULL,
    "position" integer NOT NULL,
    CONSTRAINT "visi_pinned_prompt_pkey" PRIMARY KEY ("workspace_user_id", "category_id", "prompt_title")
);
CREATE TABLE "visi_writer_bind_intent" (
    "owner_workspace_user_id" integer NOT NULL,
    "conversation_key" uuid NOT NULL,
    "workspace_id" integer NOT NULL,
    "owner_type" varchar(32) NOT NULL,
    "owner_id" integer NOT NULL,
    "document_id" integer NOT NULL,
    "editor_view" varchar(32) NOT NULL,
    "created_at" timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT "visi_writer_bind_intent_pkey" PRIMARY KEY ("owner_workspace_user_id", "conversation_key")
);
CREATE TABLE "visi_writer_retired_key" (
    "owner_workspace_user_id" integer,
    "conversation_key" uuid,
    "workspace_id" integer,
    "retired_at" timestamp with time zone,
    CONSTRAINT "visi_writer_retired_key_pkey" PRIMARY KEY ("owner_workspace_user_id", "conversation_key")
);
CREATE TABLE "vt_insights_records" (
    "id" serial,
    "username" text,
    "workspace_id" integer,
    "document_id" integer,
    "document_name" text,
    "event_type" text,
    "statistics" text,
    "doc_type" text,
    "language_detected" text,
    "store_date" timestamp without time zone,
    CONSTRAINT "vt_insights_records_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "watch_word_lists" (
    "id" serial,
    "watch_word_list_id" uuid DEFAULT gen_random_uuid(),
    "workspace_id" integer,
    "name" text,
    "description" text,
    "categories" jsonb,
    "default_list" boolean DEFAULT false,
    "locked" boolean DEFAULT false,
    "locked_by" text,
    "created_by" text,
    "created_on" timestamp with time zone DEFAULT now(),
    "updated_by" text,
    "updated_on" timestamp with time zone,
    CONSTRAINT "watch_word_lists_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "watchword_list_categories" (
    "id" serial,
    "watch_word_list_cat_id" uuid,
    "workspace_id" integer,
    "type_name" text,
    "updated_by" text,
    "last_updated" timestamp with time zone DEFAULT now(),
    "locked" boolean DEFAULT false,
    "created_by" text,
    "locked_by" text,
    CONSTRAINT "watchword_list_categories_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "watchword_list_categories_list" (
    "watchword_list_categories_id" integer,
    "watch_word_list_id" integer,
    CONSTRAINT "watchword_list_categories_list_pkey" PRIMARY KEY ("watchword_list_categories_id", "watch_word_list_id")
);
CREATE TABLE "workspace_activity" (
    "id" serial,
    "type_id" integer,
    "event_timestamp" timestamp with time zone DEFAULT now(),
    "user_name" text,
    "workspace_id" integer,
    "description" text,
    "doc_id" integer,
    "folder_id" integer,
    CONSTRAINT "workspace_activity_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "workspace_currency" (
    "id" bigserial,
    "workspace_id" integer,
    "currency_code" text,
    "rate" numeric,
    "is_default" boolean DEFAULT false,
    "created_date" timestamp with time zone DEFAULT now(),
    "updated_date" timestamp with time zone,
    CONSTRAINT "workspace_currency_pkey" PRIMARY KEY ("id")
);
CREATE TABLE "workspace_props" (
    "prop_name" text NOT NULL,
    "workspace_id" integer NOT NULL,
    "prop_value" text,
    CONSTRAINT "workspace_props_pkey" PRIMARY KEY ("workspace_id", "prop_name")
);
CREATE TABLE "workspace_users" (
    "id" serial,
    "user_name" text,
    "workspace_id" integer,
    CONSTRAINT "workspace_users_id_pk" PRIMARY KEY ("id")
);
CREATE TABLE "workspaces" (
    "id" integer NOT NULL DEFAULT nextval('workspaceid_seq'),
    "workspace_name" text,
    "notes" text,
    "active" boolean DEFAULT false,
    "date_modified" date DEFAULT CURRENT_DATE,
    "last_sign_in" date,
    "default_docset_settings" text,
    CONSTRAINT "workspace_id_pk" PRIMARY KEY ("id")
);

CREATE UNIQUE INDEX "acronym_ignore_single_default" ON "acronym_ignore" ("workspace_id") WHERE is_default;
CREATE INDEX "acronym_ignore_workspace_idx" ON "acronym_ignore" ("workspace_id");
CREATE INDEX "activity_log_actor_time_idx" ON "activity_log" ("actor_user_name", "event_timestamp" DESC);
CREATE INDEX "activity_log_area_idx" ON "activity_log" ("area", "sub_area");
CREATE INDEX "activity_log_backfilled_idx" ON "activity_log" ("backfilled");
CREATE INDEX "activity_log_entity_id_idx" ON "activity_log" ("entity_type", "entity_id", "event_timestamp" DESC);
CREATE INDEX "activity_log_login_ws_time_idx" ON "activity_log" ("workspace_id", "event_timestamp" DESC);
CREATE INDEX "activity_log_metadata_gin" ON "activity_log" USING gin ("metadata");
CREATE INDEX "activity_log_owner_idx" ON "activity_log" ("owner_type", "owner_id", "event_timestamp" DESC);
CREATE INDEX "activity_log_time_idx" ON "activity_log" ("event_timestamp" DESC);
CREATE INDEX "activity_log_ws_entity_type_time_idx" ON "activity_log" ("workspace_id", "entity_type", "event_timestamp" DESC);
CREATE INDEX "activity_log_ws_time_idx" ON "activity_log" ("workspace_id", "event_timestamp" DESC);
CREATE INDEX "cells_idx" ON "cells" ("doc_id", "sheet_index", "row_index", "cell_index");
CREATE INDEX "comment_mention_user_idx" ON "comment_mention" ("mentioned_user_name");
CREATE UNIQUE INDEX "comment_one_migrated_per_target_uq" ON "comment" ("target_id") WHERE migrated_from_notes;
CREATE INDEX "comment_parent_idx" ON "comment" ("parent_id");
CREATE UNIQUE INDEX "comment_target_acronym_uq" ON "comment_target" ("acronym_report_id", "surface", "anchor");
CREATE UNIQUE INDEX "comment_target_amendment_uq" ON "comment_target" ("amendment_report_id", "surface", "anchor");
CREATE INDEX "comment_target_id_created_idx" ON "comment" ("target_id", "created_at");
CREATE UNIQUE INDEX "comment_target_matrix_shred_uq" ON "comment_target" ("matrix_shred_id", "surface", "anchor");
CREATE UNIQUE INDEX "comment_target_outline_uq" ON "comment_target" ("proposal_outline_item_id", "surface", "anchor");
CREATE INDEX "comment_target_owner_idx" ON "comment_target" ("owner_type", "owner_id");
CREATE UNIQUE INDEX "comment_target_shredding_uq" ON "comment_target" ("shredding_report_id", "surface", "anchor");
CREATE INDEX "comment_target_workspace_idx" ON "comment_target" ("workspace_id");
CREATE INDEX "contract_style_guide_id_idx" ON "contract" ("style_guide_id");
CREATE INDEX "document_readability_whitelist_document_idx" ON "document_readability_whitelist" ("document_id");
CREATE INDEX "folders_workspace_id_idx" ON "folders" ("workspace_id");
CREATE UNIQUE INDEX "hyphenation_exception_list_single_default" ON "hyphenation_exception_list" ("workspace_id") WHERE is_default;
CREATE INDEX "hyphenation_exception_list_workspace_idx" ON "hyphenation_exception_list" ("workspace_id");
CREATE INDEX "idx_acronym_report_updated_by" ON "acronym_report" ("updated_by");
CREATE INDEX "idx_addin_refresh_token_expires_at" ON "addin_refresh_token" ("expires_at");
CREATE INDEX "idx_addin_sharepoint_token_user_workspace" ON "addin_sharepoint_token" ("user_name", "workspace_id");
CREATE INDEX "idx_amendment_report_updated_by" ON "amendment_report" ("updated_by");
CREATE INDEX "idx_collection_editor_workspace_user" ON "collection_editor" ("workspace_user_id");
CREATE INDEX "idx_contract_amendment_contract" ON "contract_amendment" ("contract_id");
CREATE INDEX "idx_contract_archive_status_id" ON "contract" ("archive_status_id");
CREATE INDEX "idx_contract_archived_at" ON "contract" ("workspace_id", "archived_at");
CREATE INDEX "idx_contract_docs_nextgen_document_id" ON "contract_docs" ("nextgen_document_id");
CREATE INDEX "idx_contract_owners_user" ON "contract_owners" ("workspace_user_id");
CREATE INDEX "idx_contract_parent_id" ON "contract" ("parent_id");
CREATE INDEX "idx_contract_shredding_contract" ON "contract_shredding" ("contract_id");
CREATE INDEX "idx_custom_field_def_ws_entity" ON "custom_field_definitions" ("workspace_id", "entity_type", "field_order");
CREATE INDEX "idx_custom_field_select_opts" ON "custom_field_select_options" ("field_definition_id", "option_order");
CREATE INDEX "idx_custom_field_values_entity" ON "custom_field_values" ("entity_type", "entity_id");
CREATE INDEX "idx_customer_external_reference" ON "customer" ("external_reference");
CREATE INDEX "idx_document_queue_deleted_at" ON "document_queue" ("deleted_at");
CREATE INDEX "idx_document_queue_duplicate_of_nextgen_document" ON "document_queue" ("duplicate_of_nextgen_document_id");
CREATE INDEX "idx_document_queue_entity" ON "document_queue" ("entity_id", "entity_type", "workspace_id");
CREATE INDEX "idx_document_queue_folder_id" ON "document_queue" ("folder_id");
CREATE INDEX "idx_document_queue_processing_queued" ON "document_queue" ("processing_status");
CREATE INDEX "idx_document_queue_run_id" ON "document_queue" ("run_id");
CREATE INDEX "idx_document_queue_status_document_id" ON "document_queue_status" ("document_queue_id");
CREATE INDEX "idx_document_queue_workspace_hash" ON "document_queue" ("workspace_id", "hash");
CREATE INDEX "idx_document_template_workspace" ON "document_template" ("workspace_id");
CREATE INDEX "idx_documents_folder_id" ON "documents" ("folder_id");
CREATE INDEX "idx_ebuy_search_vector" ON "opportunity_search_ebuy" USING gin ("search_vector");
CREATE INDEX "idx_entity_assignment_entity" ON "entity_assignment" ("entity_type", "entity_id");
CREATE INDEX "idx_entity_assignment_user" ON "entity_assignment" ("user_id");
CREATE UNIQUE INDEX "idx_filter_null_unique" ON "filter" ("workspace_id", "name") WHERE user_name IS NULL;
CREATE INDEX "idx_filter_source" ON "filter" ("source");
CREATE UNIQUE INDEX "idx_filter_user_unique_notnull" ON "filter" ("workspace_id", "name", "user_name") WHERE user_name IS NOT NULL;
CREATE INDEX "idx_gate_response_move" ON "kanban_gate_response" ("move_id");
CREATE INDEX "idx_kanban_columns_board_id" ON "kanban_columns" ("board_id");
CREATE INDEX "idx_kanban_columns_position" ON "kanban_columns" ("board_id", "position");
CREATE INDEX "idx_llm_feature_assignment_connection" ON "llm_feature_assignment" ("connection_id");
CREATE INDEX "idx_mapping_collection_id" ON "collection_documents" ("collection_id");
CREATE INDEX "idx_mapping_rag_document_id" ON "collection_documents" ("rag_document_id");
CREATE INDEX "idx_mcp_audit_principal" ON "mcp_audit" ("principal_username", "id");
CREATE UNIQUE INDEX "idx_mcp_signing_key_one_active" ON "mcp_signing_key" ("status") WHERE status = 'ACTIVE';
CREATE INDEX "idx_mcp_workflow_status" ON "mcp_workflow_job" ("status");
CREATE INDEX "idx_misc_analysis_archive_status_id" ON "misc_analysis" ("archive_status_id");
CREATE INDEX "idx_misc_analysis_archived_at" ON "misc_analysis" ("workspace_id", "archived_at");
CREATE INDEX "idx_misc_analysis_created_date" ON "misc_analysis" ("created_date");
CREATE INDEX "idx_misc_analysis_deleted" ON "misc_analysis" ("deleted");
CREATE INDEX "idx_misc_analysis_docs_nextgen_document_id" ON "misc_analysis_docs" ("nextgen_document_id");
CREATE INDEX "idx_misc_analysis_outline_locked_at" ON "misc_analysis" ("outline_locked_at");
CREATE INDEX "idx_misc_analysis_workspace" ON "misc_analysis" ("workspace_id");
CREATE INDEX "idx_misc_owners_user" ON "misc_analysis_owners" ("workspace_user_id");
CREATE INDEX "idx_ndep_doc_last_seen" ON "nextgen_document_editing_presence" ("doc_id", "last_seen_at");
CREATE INDEX "idx_ndv_last_modified_at_desc" ON "nextgen_document_version" ("last_modified_at" DESC);
CREATE INDEX "idx_ndv_last_modified_by" ON "nextgen_document_version" ("last_modified_by");
CREATE INDEX "idx_ndv_status" ON "nextgen_document_version" ("status");
CREATE INDEX "idx_nextgen_document_types_composite" ON "nextgen_document_types" ("nextgen_document_id", "document_type_id");
CREATE INDEX "idx_nextgen_document_updated_by" ON "nextgen_document" ("updated_by");
CREATE INDEX "idx_notification_recipient_created" ON "notification" ("recipient_user_id", "created_at" DESC);
CREATE INDEX "idx_notification_recipient_entity" ON "notification" ("recipient_user_id", "entity_type", "entity_id");
CREATE INDEX "idx_notification_recipient_unread" ON "notification" ("recipient_user_id", "is_read");
CREATE INDEX "idx_oauth2_authorization_principal_name" ON "oauth2_authorization" ("principal_name");
CREATE INDEX "idx_oauth2_authorization_registered_client_id" ON "oauth2_authorization" ("registered_client_id");
CREATE INDEX "idx_oauth2_authorization_state" ON "oauth2_authorization" ("state");
CREATE UNIQUE INDEX "idx_oauth2_registered_client_client_id" ON "oauth2_registered_client" ("client_id");
CREATE INDEX "idx_ocds_record_above_threshold" ON "opportunity_search_ocds_record" ("above_threshold");
CREATE INDEX "idx_ocds_record_additional_cpv_codes_gin" ON "opportunity_search_ocds_record" USING gin ("additional_cpv_codes");
CREATE INDEX "idx_ocds_record_all_notice_types_gin" ON "opportunity_search_ocds_record" USING gin ("all_notice_types");
CREATE INDEX "idx_ocds_record_all_tender_references_gin" ON "opportunity_search_ocds_record" USING gin ("all_tender_references");
CREATE INDEX "idx_ocds_record_buyer_name" ON "opportunity_search_ocds_record" ("buyer_name");
CREATE INDEX "idx_ocds_record_buyer_name_gin" ON "opportunity_search_ocds_record" USING gin ("buyer_name" extensions.gin_trgm_ops);
CREATE INDEX "idx_ocds_record_buyer_region" ON "opportunity_search_ocds_record" ("buyer_region");
CREATE INDEX "idx_ocds_record_buyer_region_gin" ON "opportunity_search_ocds_record" USING gin ("buyer_region" extensions.gin_trgm_ops);
CREATE INDEX "idx_ocds_record_buyer_type" ON "opportunity_search_ocds_record" ("buyer_type");
CREATE INDEX "idx_ocds_record_cpv_code" ON "opportunity_search_ocds_record" ("cpv_code");
CREATE INDEX "idx_ocds_record_created_at" ON "opportunity_search_ocds_record" ("created_at" DESC);
CREATE INDEX "idx_ocds_record_delivery_region_gin" ON "opportunity_search_ocds_record" USING gin ("delivery_region");
CREATE INDEX "idx_ocds_record_estimated_value" ON "opportunity_search_ocds_record" ("estimated_value");
CREATE INDEX "idx_ocds_record_framework" ON "opportunity_search_ocds_record" ("is_framework_agreement");
CREATE INDEX "idx_ocds_record_latest_release_date" ON "opportunity_search_ocds_record" ("latest_release_date" DESC);
CREATE INDEX "idx_ocds_record_notice_type" ON "opportunity_search_ocds_record" ("notice_type");
CREATE INDEX "idx_ocds_record_procedure_type" ON "opportunity_search_ocds_record" ("procedure_type");
CREATE INDEX "idx_ocds_record_procurement_stage" ON "opportunity_search_ocds_record" ("procurement_stage");
CREATE INDEX "idx_ocds_record_published_date" ON "opportunity_search_ocds_record" ("published_date" DESC);
CREATE INDEX "idx_ocds_record_related_process_ocids_gin" ON "opportunity_search_ocds_record" USING gin ("related_process_ocids");
CREATE INDEX "idx_ocds_record_search_vector" ON "opportunity_search_ocds_record" USING gin ("search_vector");
CREATE INDEX "idx_ocds_record_source_ocid" ON "opportunity_search_ocds_record" ("source_code", "ocid");
CREATE INDEX "idx_ocds_record_status" ON "opportunity_search_ocds_record" ("status");
CREATE INDEX "idx_ocds_record_submission_deadline" ON "opportunity_search_ocds_record" ("submission_deadline" DESC);
CREATE INDEX "idx_ocds_record_tender_reference_gin" ON "opportunity_search_ocds_record" USING gin ("tender_reference" extensions.gin_trgm_ops);
CREATE INDEX "idx_ocds_record_title_gin" ON "opportunity_search_ocds_record" USING gin ("title" extensions.gin_trgm_ops);
CREATE INDEX "idx_ocds_release_buyer_name" ON "opportunity_search_ocds_release" ("buyer_name");
CREATE INDEX "idx_ocds_release_cpv_code" ON "opportunity_search_ocds_release" ("cpv_code");
CREATE INDEX "idx_ocds_release_published_date" ON "opportunity_search_ocds_release" ("published_date" DESC);
CREATE INDEX "idx_ocds_release_release_date" ON "opportunity_search_ocds_release" ("release_date" DESC);
CREATE INDEX "idx_ocds_release_source_ocid" ON "opportunity_search_ocds_release" ("source_code", "ocid");
CREATE INDEX "idx_ocds_release_status" ON "opportunity_search_ocds_release" ("status");
CREATE INDEX "idx_opp_details_ebuy_due_date" ON "opportunity_details_ebuy" ("due_date", "opportunity_id");
CREATE INDEX "idx_opp_details_manual_due_date" ON "opportunity_details_manual" ("due_date", "opportunity_id");
CREATE INDEX "idx_opp_details_manual_opportunity" ON "opportunity_details_manual" ("opportunity_id");
CREATE INDEX "idx_opp_details_ocds_deadline" ON "opportunity_details_ocds" ("submission_deadline", "opportunity_id");
CREATE INDEX "idx_opp_details_ocds_opportunity" ON "opportunity_details_ocds" ("opportunity_id");
CREATE INDEX "idx_opp_details_sam_gov_deadline" ON "opportunity_details_sam_gov" ("response_deadline", "opportunity_id");
CREATE INDEX "idx_opp_details_sam_gov_opportunity" ON "opportunity_details_sam_gov" ("opportunity_id");
CREATE INDEX "idx_opp_owners_user" ON "opportunity_owners" ("workspace_user_id");
CREATE INDEX "idx_opp_search_ba_sam_gov_notice_id" ON "opportunity_search_business_alignment_sam_gov" ("notice_id");
CREATE INDEX "idx_opp_search_sam_gov_source_file_notice" ON "opportunity_search_sam_gov" ("source_file", "notice_id");
CREATE INDEX "idx_opportunity_archive_status_id" ON "opportunity" ("archive_status_id");
CREATE INDEX "idx_opportunity_archived_at" ON "opportunity" ("workspace_id", "archived_at");
CREATE INDEX "idx_opportunity_docs_nextgen_document_id" ON "opportunity_docs" ("nextgen_document_id");
CREATE INDEX "idx_opportunity_search_sam_gov_active" ON "opportunity_search_sam_gov" ("active");
CREATE INDEX "idx_opportunity_search_sam_gov_active_posted_date" ON "opportunity_search_sam_gov" ("active", "posted_date" DESC);
CREATE INDEX "idx_opportunity_search_sam_gov_classification_code" ON "opportunity_search_sam_gov" ("classification_code");
CREATE INDEX "idx_opportunity_search_sam_gov_department_agency" ON "opportunity_search_sam_gov" ("department_agency");
CREATE INDEX "idx_opportunity_search_sam_gov_dept_active" ON "opportunity_search_sam_gov" ("department_agency", "active");
CREATE INDEX "idx_opportunity_search_sam_gov_naics_active" ON "opportunity_search_sam_gov" ("naics_code", "active");
CREATE INDEX "idx_opportunity_search_sam_gov_naics_code" ON "opportunity_search_sam_gov" ("naics_code");
CREATE INDEX "idx_opportunity_search_sam_gov_notice_id" ON "opportunity_search_sam_gov" ("notice_id");
CREATE INDEX "idx_opportunity_search_sam_gov_posted_date" ON "opportunity_search_sam_gov" ("posted_date" DESC);
CREATE INDEX "idx_opportunity_search_sam_gov_set_aside" ON "opportunity_search_sam_gov" ("set_aside");
CREATE UNIQUE INDEX "idx_opportunity_version_backfill_notice" ON "opportunity_version" ("opportunity_id", "notice_id") WHERE kind = 'BACKFILL';
CREATE INDEX "idx_outline_document_assignment_document" ON "outline_document_assignment" ("document_id");
CREATE UNIQUE INDEX "uq_outline_document_assignment_document_user" ON "outline_document_assignment" ("document_id", "user_id");
CREATE INDEX "idx_outline_document_assignment_user" ON "outline_document_assignment" ("user_id");
CREATE INDEX "idx_outline_run_outline_id" ON "outline_run" ("proposal_outline_id");
CREATE INDEX "idx_outline_run_workspace_started" ON "outline_run" ("workspace_id", "started_at" DESC);
CREATE INDEX "idx_paragraph_nextgen_document_id" ON "nextgen_document_paragraph" ("nextgen_document_id");
CREATE INDEX "idx_poec_document_id" ON "proposal_outline_extraction_cache" ("nextgen_document_id");
CREATE INDEX "idx_poi_owners_user" ON "proposal_outline_item_owners" ("workspace_user_id");
CREATE INDEX "idx_prompt_categories_updated_by" ON "prompt_categories" ("updated_by");
CREATE INDEX "idx_prop_details_ebuy_due_date" ON "proposal_details_ebuy" ("due_date", "proposal_id");
CREATE INDEX "idx_prop_details_manual_due_date" ON "proposal_details_manual" ("due_date", "proposal_id");
CREATE INDEX "idx_prop_details_manual_proposal" ON "proposal_details_manual" ("proposal_id");
CREATE INDEX "idx_prop_details_ocds_deadline" ON "proposal_details_ocds" ("submission_deadline", "proposal_id");
CREATE INDEX "idx_prop_details_sam_gov_deadline" ON "proposal_details_sam_gov" ("response_deadline", "proposal_id");
CREATE INDEX "idx_prop_details_sam_gov_proposal" ON "proposal_details_sam_gov" ("proposal_id");
CREATE INDEX "idx_prop_owners_user" ON "proposal_owners" ("workspace_user_id");
CREATE INDEX "idx_proposal_archive_status_id" ON "proposal" ("archive_status_id");
CREATE INDEX "idx_proposal_archived_at" ON "proposal" ("workspace_id", "archived_at");
CREATE INDEX "idx_proposal_docs_nextgen_document_id" ON "proposal_docs" ("nextgen_document_id");
CREATE INDEX "idx_proposal_opportunity_id" ON "proposal" ("opportunity_id");
CREATE INDEX "idx_proposal_outline_clarification_outline_gate" ON "proposal_outline_clarification" ("proposal_outline_id", "gate");
CREATE INDEX "idx_proposal_outline_data_gin" ON "proposal_outline" USING gin ("outline_data");
CREATE INDEX "idx_proposal_outline_document_nextgen_document_id" ON "proposal_outline_document" ("nextgen_document_id");
CREATE INDEX "idx_proposal_outline_document_outline_id" ON "proposal_outline_document" ("proposal_outline_id");
CREATE INDEX "idx_proposal_outline_document_theme_outline_id" ON "proposal_outline_document_theme" ("proposal_outline_id");
CREATE INDEX "idx_proposal_outline_item_nextgen_document_id" ON "proposal_outline_item" ("nextgen_document_id");
CREATE INDEX "idx_proposal_outline_item_notes_gin" ON "proposal_outline_item" USING gin ("notes");
CREATE INDEX "idx_proposal_outline_item_parent_id" ON "proposal_outline_item" ("parent_id");
CREATE INDEX "idx_proposal_outline_item_parent_order" ON "proposal_outline_item" ("parent_id", "order_index");
CREATE INDEX "idx_proposal_outline_item_proposal_outline_id" ON "proposal_outline_item" ("proposal_outline_id");
CREATE INDEX "idx_proposal_outline_item_requirement_requirement_id" ON "proposal_outline_item_requirement" ("requirement_id");
CREATE INDEX "idx_proposal_outline_lock_time" ON "proposal" ("outline_locked_at");
CREATE INDEX "idx_proposal_outline_lock_user" ON "proposal" ("outline_locked_by");
CREATE INDEX "idx_proposal_outline_owner" ON "proposal_outline" ("owner_type", "owner_id");
CREATE INDEX "idx_proposal_outline_owner_status" ON "proposal_outline" ("owner_type", "owner_id", "processing_status");
CREATE INDEX "idx_proposal_outline_requirement_outline_id" ON "proposal_outline_requirement" ("proposal_outline_id");
CREATE INDEX "idx_proposal_outline_requirement_outline_status" ON "proposal_outline_requirement" ("proposal_outline_id", "status");
CREATE INDEX "idx_proposal_outline_requirement_source_document_id" ON "proposal_outline_requirement" ("source_document_id");
CREATE INDEX "idx_proposal_outline_requirement_type_id" ON "proposal_outline_requirement" ("requirement_type_id");
CREATE UNIQUE INDEX "requirement_type_workspace_lower_name_key" ON "requirement_type" ("workspace_id", lower("name"));
CREATE INDEX "idx_proposal_outline_status" ON "proposal_outline" ("processing_status");
CREATE INDEX "idx_proposal_outline_workspace" ON "proposal_outline" ("workspace_id");
CREATE INDEX "idx_proposal_position_column" ON "proposal_kanban_position" ("column_id");
CREATE INDEX "idx_proposal_position_proposal" ON "proposal_kanban_position" ("proposal_id");
CREATE INDEX "idx_proposal_shredding_shredding_report_id" ON "proposal_shredding" ("shredding_report_id");
CREATE INDEX "idx_proposal_workspace_id" ON "proposal" ("workspace_id");
CREATE INDEX "idx_rag_document_flow_id_status" ON "rag_document" ("flow_id", "status");
CREATE INDEX "idx_saml_consumed_assertion_expires_at" ON "saml_consumed_assertion" ("expires_at");
CREATE INDEX "idx_shredding_report_dictionary_id" ON "shredding_report" ("dictionary_id");
CREATE INDEX "idx_shredding_report_nextgen_document_id" ON "shredding_report" ("nextgen_document_id");
CREATE INDEX "idx_shredding_report_updated_by" ON "shredding_report" ("updated_by");
CREATE INDEX "idx_sse_ack_connection_id" ON "sse_message_acknowledgments" ("connection_id");
CREATE INDEX "idx_sse_ack_message_id" ON "sse_message_acknowledgments" ("message_id");
CREATE INDEX "idx_sse_connections_active" ON "sse_connections" ("is_active", "last_heartbeat");
CREATE INDEX "idx_sse_connections_flow_id" ON "sse_connections" ("flow_id");
CREATE INDEX "idx_sse_connections_user_id" ON "sse_connections" ("user_id");
CREATE UNIQUE INDEX "idx_sse_event_idempotency" ON "sse_event" ("run_id", "idempotency_key");
CREATE INDEX "idx_sse_flow_owner_last_used_at" ON "sse_flow_owner" ("last_used_at");
CREATE INDEX "idx_sse_messages_connection_id" ON "sse_messages" ("connection_id");
CREATE INDEX "idx_sse_messages_created_at" ON "sse_messages" ("created_at");
CREATE INDEX "idx_sse_messages_flow_id" ON "sse_messages" ("flow_id");
CREATE UNIQUE INDEX "idx_sse_messages_idempotency_key" ON "sse_messages" ("idempotency_key", "user_id");
CREATE INDEX "idx_sse_messages_message_id_id" ON "sse_messages" ("message_id", "id");
CREATE INDEX "idx_sse_messages_user_id" ON "sse_messages" ("user_id");
CREATE INDEX "idx_sse_messages_user_time" ON "sse_messages" ("user_id", "created_at");
CREATE INDEX "idx_sse_run_events_expiry" ON "sse_run" ("events_expire_at");
CREATE INDEX "idx_sse_run_resource" ON "sse_run" ("flow_type", "workspace_id", "resource_type", "resource_id", "created_at" DESC);
CREATE INDEX "idx_sse_run_snapshot_expiry" ON "sse_run" ("snapshot_expires_at");
CREATE INDEX "idx_sse_subscription_local" ON "sse_subscription" ("instance_id", "status", "lease_expires_at");
CREATE INDEX "idx_sse_subscription_run" ON "sse_subscription" ("run_id");
CREATE INDEX "idx_sse_subscription_user" ON "sse_subscription" ("workspace_id", "user_id", "status");
CREATE INDEX "idx_sse_unack_messages" ON "sse_message_acknowledgments" ("message_id", "connection_id");
CREATE INDEX "idx_stage_move_activity" ON "kanban_stage_move" ("board_type", "entity_id", "moved_at");
CREATE INDEX "idx_stage_move_board_scan" ON "kanban_stage_move" ("workspace_id", "board_type", "entity_id", "moved_at");
CREATE INDEX "idx_stage_question_column" ON "kanban_stage_question" ("column_id");
CREATE INDEX "idx_system_ai_settings_feature_enabled" ON "system_ai_settings" ("feature", "workspace_id", "enabled");
CREATE INDEX "idx_system_ai_settings_framework_type" ON "system_ai_settings" ("framework");
CREATE INDEX "idx_ta_analyses_contract_ids" ON "ta_analyses" ("contracts");
CREATE INDEX "idx_ta_analyses_created_by" ON "ta_analyses" ("created_by");
CREATE INDEX "idx_ta_analyses_owner" ON "ta_analyses" ("owner_type", "owner_id", "workspace_id");
CREATE INDEX "idx_ta_analysis_documents_document_id" ON "ta_analysis_documents" ("nextgen_document_id");
CREATE INDEX "idx_ta_analysis_run_analysis" ON "ta_analysis_run" ("ta_analyses_id", "started_at" DESC);
CREATE INDEX "idx_ta_analysis_status_analysis" ON "ta_analysis_status" ("ta_analyses_id");
CREATE INDEX "idx_ta_analysis_status_instance" ON "ta_analysis_status" ("processing_instance_id");
CREATE INDEX "idx_ta_analysis_status_quartz_instance" ON "ta_analysis_status" ("quartz_instance_name");
CREATE INDEX "idx_ta_analysis_status_quartz_job" ON "ta_analysis_status" ("quartz_job_name", "quartz_job_group");
CREATE INDEX "idx_ta_analysis_status_status" ON "ta_analysis_status" ("processing_status");
CREATE INDEX "idx_ta_contract_hits_analysis" ON "ta_contract_hits" ("ta_analyses_id", "contract_document_id");
CREATE INDEX "idx_ta_contract_hits_document" ON "ta_contract_hits" ("contract_document_id");
CREATE INDEX "idx_ta_contract_hits_paragraph" ON "ta_contract_hits" ("contract_paragraph_id");
CREATE INDEX "idx_ta_contract_hits_term" ON "ta_contract_hits" ("ta_extracted_term_id", "contract_document_id");
CREATE INDEX "idx_ta_opportunity_analyses_id" ON "ta_extracted_terms" ("ta_analyses_id");
CREATE INDEX "idx_ta_opportunity_hit_details" ON "ta_extracted_terms" ("hit_details");
CREATE INDEX "idx_unlinked_entity_docs_doc" ON "unlinked_entity_docs" ("nextgen_document_id");
CREATE INDEX "idx_unlinked_entity_workspace_user" ON "unlinked_entity" ("workspace_id", "created_by");
CREATE INDEX "idx_user_id" ON "user_pinned_sites" ("user_id");
CREATE INDEX "idx_user_site" ON "user_pinned_sites" ("user_id", "site_id");
CREATE INDEX "idx_users_aup_acceptance_accepted_at" ON "users_aup_acceptance" ("accepted_at");
CREATE INDEX "idx_visi_conversation_current" ON "visi_conversation" ("owner_workspace_user_id", "surface", "page_id", "identity_digest", "updated_at" DESC);
CREATE INDEX "idx_visi_conversation_owner_activity" ON "visi_conversation" ("owner_workspace_user_id", "updated_at" DESC, "id" DESC);
CREATE INDEX "idx_visi_conversation_turn_conversation" ON "visi_conversation_turn" ("conversation_id", "seq");
CREATE INDEX "idx_visi_conversation_workspace_page" ON "visi_conversation" ("workspace_id", "page_id");
CREATE INDEX "idx_visi_writer_bind_intent_workspace" ON "visi_writer_bind_intent" ("workspace_id");
CREATE INDEX "idx_visi_writer_retired_key_workspace" ON "visi_writer_retired_key" ("workspace_id");
CREATE UNIQUE INDEX "idx_watch_word_lists_uuid" ON "watch_word_lists" ("watch_word_list_id");
CREATE INDEX "idx_watch_word_lists_workspace" ON "watch_word_lists" ("workspace_id");
CREATE INDEX "idx_workspace_currency_workspace_id" ON "workspace_currency" ("workspace_id");
CREATE INDEX "llm_usage_event_occurred_idx" ON "llm_usage_event" ("occurred_at");
CREATE INDEX "llm_usage_event_workspace_occurred_idx" ON "llm_usage_event" ("workspace_id", "occurred_at");
CREATE INDEX "matrix_shred_active_idx" ON "matrix_shred" ("workspace_id", "created_at");
CREATE INDEX "matrix_shred_category_term_term_idx" ON "matrix_shred_category_term" ("term_id");
CREATE UNIQUE INDEX "matrix_shred_contract_building_uq" ON "matrix_shred" ("contract_id") WHERE status IN ('PENDING', 'RUNNING');
CREATE INDEX "matrix_shred_count_term_idx" ON "matrix_shred_count" ("term_id");
CREATE INDEX "matrix_shred_dictionary_idx" ON "matrix_shred" ("dictionary_id");
CREATE INDEX "matrix_shred_document_nextgen_document_idx" ON "matrix_shred_document" ("nextgen_document_id");
CREATE INDEX "matrix_shred_hit_paragraph_idx" ON "matrix_shred_hit" ("paragraph_id");
CREATE INDEX "matrix_shred_hit_term_id_idx" ON "matrix_shred_hit" ("term_id");
CREATE INDEX "matrix_shred_hit_term_idx" ON "matrix_shred_hit" ("matrix_shred_document_id", "term_id", "ordinal");
CREATE UNIQUE INDEX "matrix_shred_misc_analysis_building_uq" ON "matrix_shred" ("misc_analysis_id") WHERE status IN ('PENDING', 'RUNNING');
CREATE UNIQUE INDEX "matrix_shred_opportunity_building_uq" ON "matrix_shred" ("opportunity_id") WHERE status IN ('PENDING', 'RUNNING');
CREATE UNIQUE INDEX "matrix_shred_proposal_building_uq" ON "matrix_shred" ("proposal_id") WHERE status IN ('PENDING', 'RUNNING');
CREATE INDEX "misc_analysis_style_guide_id_idx" ON "misc_analysis" ("style_guide_id");
CREATE INDEX "nextgen_document_cell_idx" ON "nextgen_document_cell" ("nextgen_document_id", "sheet_index", "row_index", "cell_index");
CREATE INDEX "nextgen_document_image_doc_id_idx" ON "nextgen_document_image" ("doc_id");
CREATE INDEX "nextgen_document_image_workspace_id_idx" ON "nextgen_document_image" ("workspace_id");
CREATE INDEX "nextgen_document_paragraph_id_idx" ON "nextgen_document_paragraph" ("nextgen_document_id", "id");
CREATE INDEX "nextgen_document_paragraph_table_data_only_idx" ON "nextgen_document_paragraph" ("nextgen_document_id", "table_id", "table_row_index", "table_cell_index", "index");
CREATE INDEX "opportunity_details_ebuy_opportunity_id_idx" ON "opportunity_details_ebuy" ("opportunity_id");
CREATE INDEX "opportunity_details_ebuy_request_id_idx" ON "opportunity_details_ebuy" ("request_id");
CREATE UNIQUE INDEX "opportunity_search_ebuy_workspace_cloud_idx" ON "opportunity_search_ebuy_workspace" ("request_id", "workspace_id") WHERE workspace_id IS NOT NULL;
CREATE UNIQUE INDEX "opportunity_search_ebuy_workspace_onprem_idx" ON "opportunity_search_ebuy_workspace" ("request_id") WHERE workspace_id IS NULL;
CREATE INDEX "opportunity_style_guide_id_idx" ON "opportunity" ("style_guide_id");
CREATE INDEX "paragraphs_doc_id_idx" ON "paragraphs" ("doc_id", "id");
CREATE INDEX "paragraphs_doc_issue_mask_id_idx" ON "paragraphs" ("doc_id", "issue_mask", "id");
CREATE INDEX "paragraphs_table_data_only_idx" ON "paragraphs" ("doc_id", "table_id", "table_row_index", "table_cell_index", "index");
CREATE INDEX "prompt_categories_workspace_id_idx" ON "prompt_categories" ("workspace_id");
CREATE INDEX "prompt_category_shares_category_id_idx" ON "prompt_category_shares" ("category_id");
CREATE INDEX "prompt_category_shares_created_by_user_id_idx" ON "prompt_category_shares" ("created_by_user_id");
CREATE INDEX "prompt_category_shares_shared_with_user_id_idx" ON "prompt_category_shares" ("shared_with_user_id");
CREATE INDEX "proposal_style_guide_id_idx" ON "proposal" ("style_guide_id");
CREATE INDEX "rag_document_status_document_idx" ON "rag_document_status" ("rag_document_id");
CREATE INDEX "rag_document_status_status_idx" ON "rag_document_status" ("status");
CREATE UNIQUE INDEX "readability_configuration_single_default" ON "readability_configuration" ("workspace_id") WHERE is_default;
CREATE INDEX "readability_whitelist_workspace_idx" ON "readability_configuration" ("workspace_id");
CREATE UNIQUE INDEX "shredding_report_cell_position_uq" ON "shredding_report_cell" ("shredding_report_id", "sheet_index", "row_index", "cell_index");
CREATE INDEX "shredding_report_cell_value_cell_idx" ON "shredding_report_cell_value" ("cell_id");
CREATE UNIQUE INDEX "shredding_report_cell_value_cell_key" ON "shredding_report_cell_value" ("column_id", "cell_id");
CREATE UNIQUE INDEX "shredding_report_cell_value_cell_sentence_key" ON "shredding_report_cell_value" ("column_id", "cell_id", "sentence_start");
CREATE INDEX "shredding_report_cell_value_paragraph_idx" ON "shredding_report_cell_value" ("paragraph_id");
CREATE UNIQUE INDEX "shredding_report_cell_value_paragraph_key" ON "shredding_report_cell_value" ("column_id", "paragraph_id");
CREATE UNIQUE INDEX "shredding_report_cell_value_sentence_key" ON "shredding_report_cell_value" ("column_id", "paragraph_id", "sentence_start");
CREATE INDEX "shredding_report_column_duplicated_from_idx" ON "shredding_report_column" ("duplicated_from_id");
CREATE INDEX "shredding_report_column_group_idx" ON "shredding_report_column" ("group_id");
CREATE INDEX "shredding_report_column_report_idx" ON "shredding_report_column" ("shredding_report_id", "position");
CREATE INDEX "shredding_report_column_value_column_idx" ON "shredding_report_column_value" ("column_id", "position");
CREATE INDEX "shredding_report_group_duplicated_from_idx" ON "shredding_report_group" ("duplicated_from_id");
CREATE INDEX "shredding_report_group_report_idx" ON "shredding_report_group" ("shredding_report_id");
CREATE INDEX "shredding_report_paragraph_id_idx" ON "shredding_report_paragraph" ("shredding_report_id", "id");
CREATE INDEX "shredding_report_paragraph_table_data_only_idx" ON "shredding_report_paragraph" ("shredding_report_id", "table_id", "table_row_index", "table_cell_index", "index");
CREATE INDEX "shredding_template_column_values_column_idx" ON "shredding_template_column_values" ("column_id");
CREATE INDEX "shredding_template_columns_template_idx" ON "shredding_template_columns" ("template_id");
CREATE INDEX "shredding_template_groups_template_idx" ON "shredding_template_groups" ("template_id");
CREATE INDEX "shredding_templates_workspace_idx" ON "shredding_templates" ("workspace_id");
CREATE INDEX "style_guide_acronym_ignore_list_list_idx" ON "style_guide_acronym_ignore_list" ("list_id");
CREATE INDEX "style_guide_hyphenation_list_list_idx" ON "style_guide_hyphenation_list" ("list_id");
CREATE INDEX "style_guide_readability_ignore_list_list_idx" ON "style_guide_readability_ignore_list" ("list_id");
CREATE UNIQUE INDEX "style_guide_single_default" ON "style_guide" ("workspace_id") WHERE is_default;
CREATE INDEX "style_guide_watchword_list_list_idx" ON "style_guide_watchword_list" ("watch_word_list_id");
CREATE UNIQUE INDEX "uq_addin_refresh_token_active_per_user_origin" ON "addin_refresh_token" ("user_name", "client_origin") WHERE revoked_at IS NULL;
CREATE UNIQUE INDEX "uq_addin_refresh_token_hash" ON "addin_refresh_token" ("token_hash");
CREATE UNIQUE INDEX "uq_addin_sharepoint_token_session_workspace" ON "addin_sharepoint_token" ("addin_refresh_token_id", "workspace_id");
CREATE UNIQUE INDEX "uq_llm_feature_assignment_global" ON "llm_feature_assignment" ("feature") WHERE workspace_id IS NULL;
CREATE UNIQUE INDEX "uq_llm_feature_assignment_workspace" ON "llm_feature_assignment" ("feature", "workspace_id") WHERE workspace_id IS NOT NULL;
CREATE UNIQUE INDEX "uq_visi_conversation_owner_key" ON "visi_conversation" ("owner_workspace_user_id", "conversation_key");
CREATE INDEX "vt_insights_records_workspace_id_idx" ON "vt_insights_records" ("workspace_id");
CREATE UNIQUE INDEX "workspace_currency_single_default" ON "workspace_currency" ("workspace_id") WHERE is_default;
CREATE UNIQUE INDEX "workspaces_users_username_workspace_id_index" ON "workspace_users" ("user_name", "workspace_id");

ALTER TABLE "proposal_acronym" ADD CONSTRAINT "proposal_acronym_amendment_report_id_fkey" FOREIGN KEY ("acronym_report_id") REFERENCES "acronym_report" ("id");
ALTER TABLE "proposal_acronym" ADD CONSTRAINT "proposal_acronym_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_amendment" ADD CONSTRAINT "proposal_amendment_amendment_report_id_fkey" FOREIGN KEY ("amendment_report_id") REFERENCES "amendment_report" ("id");
ALTER TABLE "proposal_amendment" ADD CONSTRAINT "proposal_amendment_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_archive_statuses" ADD CONSTRAINT "proposal_archive_statuses_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "proposal_details_ebuy" ADD CONSTRAINT "proposal_details_ebuy_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_details_manual" ADD CONSTRAINT "proposal_details_manual_customer_fkey" FOREIGN KEY ("customer_id") REFERENCES "customer" ("id");
ALTER TABLE "proposal_details_manual" ADD CONSTRAINT "proposal_details_manual_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_details_ocds" ADD CONSTRAINT "proposal_details_ocds_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_details_sam_gov" ADD CONSTRAINT "proposal_details_sam_gov_fk" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_docs" ADD CONSTRAINT "proposal_docs_nextgen_document_id_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_docs" ADD CONSTRAINT "proposal_docs_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_kanban_position" ADD CONSTRAINT "proposal_kanban_position_column_id_fkey" FOREIGN KEY ("column_id") REFERENCES "kanban_columns" ("id");
ALTER TABLE "proposal_kanban_position" ADD CONSTRAINT "proposal_kanban_position_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "proposal_outline" ADD CONSTRAINT "proposal_outline_dictionary_id_fkey" FOREIGN KEY ("dictionary_id") REFERENCES "dictionary" ("id");
ALTER TABLE "proposal_outline_clarification" ADD CONSTRAINT "proposal_outline_clarification_outline_fkey" FOREIGN KEY ("proposal_outline_id") REFERENCES "proposal_outline" ("id");
ALTER TABLE "proposal_outline_document" ADD CONSTRAINT "proposal_outline_document_document_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_outline_document" ADD CONSTRAINT "proposal_outline_document_outline_fkey" FOREIGN KEY ("proposal_outline_id") REFERENCES "proposal_outline" ("id");
ALTER TABLE "proposal_outline_document_theme" ADD CONSTRAINT "proposal_outline_document_theme_document_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_outline_document_theme" ADD CONSTRAINT "proposal_outline_document_theme_outline_fkey" FOREIGN KEY ("proposal_outline_id") REFERENCES "proposal_outline" ("id");
ALTER TABLE "proposal_outline_extraction_cache" ADD CONSTRAINT "poec_document_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_outline_item" ADD CONSTRAINT "proposal_outline_item_nextgen_document_id_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_outline_item" ADD CONSTRAINT "proposal_outline_item_parent_id_fkey" FOREIGN KEY ("parent_id") REFERENCES "proposal_outline_item" ("id");
ALTER TABLE "shredding_report_cell" ADD CONSTRAINT "nextgen_cells_document_id_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_cell_value" ADD CONSTRAINT "shredding_report_cell_value_cell_fkey" FOREIGN KEY ("cell_id") REFERENCES "shredding_report_cell" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_cell_value" ADD CONSTRAINT "shredding_report_cell_value_column_fkey" FOREIGN KEY ("column_id") REFERENCES "shredding_report_column" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_cell_value" ADD CONSTRAINT "shredding_report_cell_value_paragraph_fkey" FOREIGN KEY ("paragraph_id") REFERENCES "shredding_report_paragraph" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_column" ADD CONSTRAINT "shredding_report_column_duplicated_from_fkey" FOREIGN KEY ("duplicated_from_id") REFERENCES "shredding_report_column" ("id");
ALTER TABLE "shredding_report_column" ADD CONSTRAINT "shredding_report_column_group_fkey" FOREIGN KEY ("group_id") REFERENCES "shredding_report_group" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_column" ADD CONSTRAINT "shredding_report_column_report_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_column_value" ADD CONSTRAINT "shredding_report_column_value_column_fkey" FOREIGN KEY ("column_id") REFERENCES "shredding_report_column" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_group" ADD CONSTRAINT "shredding_report_group_duplicated_from_fkey" FOREIGN KEY ("duplicated_from_id") REFERENCES "shredding_report_group" ("id");
ALTER TABLE "shredding_report_group" ADD CONSTRAINT "shredding_report_group_report_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_paragraph" ADD CONSTRAINT "shredding_report_shredding_report_id_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_report_template" ADD CONSTRAINT "shredding_report_template_report_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_template_column_values" ADD CONSTRAINT "shredding_template_column_values_column_fkey" FOREIGN KEY ("column_id") REFERENCES "shredding_template_columns" ("id");
ALTER TABLE "shredding_template_columns" ADD CONSTRAINT "shredding_template_columns_group_fkey" FOREIGN KEY ("group_id") REFERENCES "shredding_template_groups" ("id");
ALTER TABLE "shredding_template_columns" ADD CONSTRAINT "shredding_template_columns_template_fkey" FOREIGN KEY ("template_id") REFERENCES "shredding_templates" ("id");
ALTER TABLE "shredding_template_groups" ADD CONSTRAINT "shredding_template_groups_template_fkey" FOREIGN KEY ("template_id") REFERENCES "shredding_templates" ("id");
ALTER TABLE "shredding_template_migration_issue" ADD CONSTRAINT "shredding_template_migration_issue_report_fkey" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_templates" ADD CONSTRAINT "shredding_templates_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "sse_event" ADD CONSTRAINT "sse_event_run_id_fkey" FOREIGN KEY ("run_id") REFERENCES "sse_run" ("run_id");
ALTER TABLE "sse_message_acknowledgments" ADD CONSTRAINT "sse_message_acknowledgments_connection_id_fkey" FOREIGN KEY ("connection_id") REFERENCES "sse_connections" ("connection_id");
ALTER TABLE "sse_message_acknowledgments" ADD CONSTRAINT "sse_message_acknowledgments_message_id_fkey" FOREIGN KEY ("message_id") REFERENCES "sse_messages" ("message_id");
ALTER TABLE "sse_messages" ADD CONSTRAINT "sse_messages_connection_id_fkey" FOREIGN KEY ("connection_id") REFERENCES "sse_connections" ("connection_id");
ALTER TABLE "sse_run_audience" ADD CONSTRAINT "sse_run_audience_run_id_fkey" FOREIGN KEY ("run_id") REFERENCES "sse_run" ("run_id");
ALTER TABLE "sse_subscription" ADD CONSTRAINT "sse_subscription_run_id_fkey" FOREIGN KEY ("run_id") REFERENCES "sse_run" ("run_id");
ALTER TABLE "style_guide" ADD CONSTRAINT "style_guide_workspace_id_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "style_guide_acronym_ignore_list" ADD CONSTRAINT "style_guide_acronym_ignore_list_list_id_fkey" FOREIGN KEY ("list_id") REFERENCES "acronym_ignore" ("id");
ALTER TABLE "style_guide_acronym_ignore_list" ADD CONSTRAINT "style_guide_acronym_ignore_list_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id") ON DELETE CASCADE;
ALTER TABLE "style_guide_hyphenation_list" ADD CONSTRAINT "style_guide_hyphenation_list_list_id_fkey" FOREIGN KEY ("list_id") REFERENCES "hyphenation_exception_list" ("id");
ALTER TABLE "style_guide_hyphenation_list" ADD CONSTRAINT "style_guide_hyphenation_list_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id") ON DELETE CASCADE;
ALTER TABLE "style_guide_readability_ignore_list" ADD CONSTRAINT "style_guide_readability_ignore_list_list_id_fkey" FOREIGN KEY ("list_id") REFERENCES "readability_configuration" ("id");
ALTER TABLE "style_guide_readability_ignore_list" ADD CONSTRAINT "style_guide_readability_ignore_list_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id") ON DELETE CASCADE;
ALTER TABLE "style_guide_threshold" ADD CONSTRAINT "style_guide_threshold_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id") ON DELETE CASCADE;
ALTER TABLE "style_guide_watchword_list" ADD CONSTRAINT "style_guide_watchword_list_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id") ON DELETE CASCADE;
ALTER TABLE "system_ai_settings" ADD CONSTRAINT "system_ai_settings_workspace_id_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "system_roles" ADD CONSTRAINT "roles_system_roles_fk" FOREIGN KEY ("role_id") REFERENCES "roles" ("role_id");
ALTER TABLE "system_roles" ADD CONSTRAINT "users_system_roles_fk" FOREIGN KEY ("user_name") REFERENCES "users" ("user_name");
ALTER TABLE "ta_analyses" ADD CONSTRAINT "fk_ta_analysis_created_by" FOREIGN KEY ("created_by") REFERENCES "users" ("user_name");
ALTER TABLE "ta_analyses" ADD CONSTRAINT "fk_ta_analysis_workspace" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "ta_analysis_documents" ADD CONSTRAINT "fk_ta_analysis_documents_analysis" FOREIGN KEY ("ta_analysis_id") REFERENCES "ta_analyses" ("id");
ALTER TABLE "ta_analysis_documents" ADD CONSTRAINT "fk_ta_analysis_documents_document" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "ta_analysis_run" ADD CONSTRAINT "fk_ta_analysis_run_analysis" FOREIGN KEY ("ta_analyses_id") REFERENCES "ta_analyses" ("id");
ALTER TABLE "ta_analysis_run" ADD CONSTRAINT "fk_ta_analysis_run_workspace" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "ta_analysis_status" ADD CONSTRAINT "fk_ta_analysis_status_analysis" FOREIGN KEY ("ta_analyses_id") REFERENCES "ta_analyses" ("id");
ALTER TABLE "ta_contract_hits" ADD CONSTRAINT "fk_ta_contract_hits_analysis" FOREIGN KEY ("ta_analyses_id") REFERENCES "ta_analyses" ("id");
ALTER TABLE "ta_contract_hits" ADD CONSTRAINT "fk_ta_contract_hits_contract_document" FOREIGN KEY ("contract_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "ta_contract_hits" ADD CONSTRAINT "fk_ta_contract_hits_contract_paragraph" FOREIGN KEY ("contract_paragraph_id") REFERENCES "nextgen_document_paragraph" ("id");
ALTER TABLE "ta_contract_hits" ADD CONSTRAINT "fk_ta_contract_hits_extracted_terms" FOREIGN KEY ("ta_extracted_term_id") REFERENCES "ta_extracted_terms" ("id");
ALTER TABLE "ta_extracted_terms" ADD CONSTRAINT "fk_ta_extracted_terms_analysis" FOREIGN KEY ("ta_analyses_id") REFERENCES "ta_analyses" ("id");
ALTER TABLE "misc_analysis_owners" ADD CONSTRAINT "fk_misc_owners_misc_analysis" FOREIGN KEY ("misc_analysis_id") REFERENCES "misc_analysis" ("id");
ALTER TABLE "misc_analysis_owners" ADD CONSTRAINT "fk_misc_owners_user" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "misc_analysis_shredding" ADD CONSTRAINT "misc_analysis_shredding_analysis_fk" FOREIGN KEY ("misc_analysis_id") REFERENCES "misc_analysis" ("id");
ALTER TABLE "misc_analysis_shredding" ADD CONSTRAINT "misc_analysis_shredding_report_fk" FOREIGN KEY ("shredding_report_id") REFERENCES "shredding_report" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_cell" ADD CONSTRAINT "nextgen_cells_document_id_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_editing_presence" ADD CONSTRAINT "nextgen_document_editing_presence_doc_fkey" FOREIGN KEY ("doc_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_image" ADD CONSTRAINT "nextgen_document_image_doc_id_fkey" FOREIGN KEY ("doc_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_paragraph" ADD CONSTRAINT "nextgen_paragraph_document_id_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_types" ADD CONSTRAINT "document_type_id_fkey" FOREIGN KEY ("document_type_id") REFERENCES "document_type" ("id");
ALTER TABLE "nextgen_document_types" ADD CONSTRAINT "nextgen_document_id_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "nextgen_document_version" ADD CONSTRAINT "fk_nextgen_document_version_doc_id" FOREIGN KEY ("doc_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "notification" ADD CONSTRAINT "notification_actor_fkey" FOREIGN KEY ("actor_user_id") REFERENCES "workspace_users" ("id") ON DELETE SET NULL;
ALTER TABLE "notification" ADD CONSTRAINT "notification_recipient_fkey" FOREIGN KEY ("recipient_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;
ALTER TABLE "notification" ADD CONSTRAINT "notification_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "notification_settings" ADD CONSTRAINT "notification_settings_updated_by_fkey" FOREIGN KEY ("updated_by") REFERENCES "workspace_users" ("id");
ALTER TABLE "notification_settings" ADD CONSTRAINT "notification_settings_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "oauth2_authorization" ADD CONSTRAINT "fk_oauth2_authorization_client" FOREIGN KEY ("registered_client_id") REFERENCES "oauth2_registered_client" ("id");
ALTER TABLE "oauth2_authorization_consent" ADD CONSTRAINT "fk_oauth2_authorization_consent_client" FOREIGN KEY ("registered_client_id") REFERENCES "oauth2_registered_client" ("id");
ALTER TABLE "opportunity" ADD CONSTRAINT "opportunity_archive_status_id_fkey" FOREIGN KEY ("archive_status_id") REFERENCES "opportunity_archive_statuses" ("id");
ALTER TABLE "opportunity" ADD CONSTRAINT "opportunity_style_guide_id_fkey" FOREIGN KEY ("style_guide_id") REFERENCES "style_guide" ("id");
ALTER TABLE "opportunity" ADD CONSTRAINT "opportunity_workspace_id_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "opportunity_amendment" ADD CONSTRAINT "opportunity_amendment_amendment_report_id_fkey" FOREIGN KEY ("amendment_report_id") REFERENCES "amendment_report" ("id");
ALTER TABLE "opportunity_amendment" ADD CONSTRAINT "opportunity_amendment_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id");
ALTER TABLE "opportunity_archive_statuses" ADD CONSTRAINT "opportunity_archive_statuses_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "collection_categories_collection" ADD CONSTRAINT "collection_categories_id_collection_categories_fkey" FOREIGN KEY ("collection_categories_id") REFERENCES "collection_categories" ("id");
ALTER TABLE "collection_categories_collection" ADD CONSTRAINT "collection_id_collection_fkey" FOREIGN KEY ("collection_id") REFERENCES "collection" ("id") ON DELETE CASCADE;
ALTER TABLE "collection_categories" ADD CONSTRAINT "collection_categories_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "collection_documents" ADD CONSTRAINT "fk_collection_documents_collection" FOREIGN KEY ("collection_id") REFERENCES "collection" ("id") ON DELETE CASCADE;
ALTER TABLE "collection_editor" ADD CONSTRAINT "collection_editor_added_by_fkey" FOREIGN KEY ("added_by") REFERENCES "workspace_users" ("id");
ALTER TABLE "collection_editor" ADD CONSTRAINT "collection_editor_collection_id_fkey" FOREIGN KEY ("collection_id") REFERENCES "collection" ("id") ON DELETE CASCADE;
ALTER TABLE "collection_editor" ADD CONSTRAINT "collection_editor_workspace_user_id_fkey" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "collection" ADD CONSTRAINT "collection_created_by_fk" FOREIGN KEY ("created_by_workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "collection" ADD CONSTRAINT "collection_last_updated_by_fk" FOREIGN KEY ("last_updated_by") REFERENCES "workspace_users" ("id");
ALTER TABLE "collection" ADD CONSTRAINT "collection_owner_user_fk" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "comment_target" ADD CONSTRAINT "comment_target_matrix_shred_fk" FOREIGN KEY ("matrix_shred_id") REFERENCES "matrix_shred" ("id");
ALTER TABLE "custom_field_definitions" ADD CONSTRAINT "custom_field_definitions_workspace_id_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "custom_field_select_options" ADD CONSTRAINT "custom_field_select_options_field_definition_id_fkey" FOREIGN KEY ("field_definition_id") REFERENCES "custom_field_definitions" ("id") ON DELETE CASCADE;
ALTER TABLE "custom_field_values" ADD CONSTRAINT "custom_field_values_field_definition_id_fkey" FOREIGN KEY ("field_definition_id") REFERENCES "custom_field_definitions" ("id") ON DELETE CASCADE;
ALTER TABLE "custom_field_value_persons" ADD CONSTRAINT "custom_field_value_persons_value_id_fkey" FOREIGN KEY ("value_id") REFERENCES "custom_field_values" ("id") ON DELETE CASCADE;
ALTER TABLE "custom_field_value_selections" ADD CONSTRAINT "custom_field_value_selections_option_id_fkey" FOREIGN KEY ("option_id") REFERENCES "custom_field_select_options" ("id") ON DELETE CASCADE;
ALTER TABLE "custom_field_value_selections" ADD CONSTRAINT "custom_field_value_selections_value_id_fkey" FOREIGN KEY ("value_id") REFERENCES "custom_field_values" ("id") ON DELETE CASCADE;
ALTER TABLE "llm_feature_assignment" ADD CONSTRAINT "fk_llm_feature_assignment_connection" FOREIGN KEY ("connection_id") REFERENCES "llm_connection" ("id");
ALTER TABLE "llm_feature_assignment" ADD CONSTRAINT "fk_llm_feature_assignment_workspace" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "llm_usage_event" ADD CONSTRAINT "llm_usage_event_workspace_fk" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "macros" ADD CONSTRAINT "workspace_id_fk" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "matrix_shred_category_term" ADD CONSTRAINT "matrix_shred_category_term_category_fkey" FOREIGN KEY ("category_id") REFERENCES "matrix_shred_category" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_category" ADD CONSTRAINT "matrix_shred_category_matrix_shred_fkey" FOREIGN KEY ("matrix_shred_id") REFERENCES "matrix_shred" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_count" ADD CONSTRAINT "matrix_shred_count_document_fkey" FOREIGN KEY ("matrix_shred_document_id") REFERENCES "matrix_shred_document" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_document" ADD CONSTRAINT "matrix_shred_document_matrix_shred_fkey" FOREIGN KEY ("matrix_shred_id") REFERENCES "matrix_shred" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_document" ADD CONSTRAINT "matrix_shred_document_nextgen_document_fkey" FOREIGN KEY ("nextgen_document_id") REFERENCES "nextgen_document" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_hit" ADD CONSTRAINT "matrix_shred_hit_document_fkey" FOREIGN KEY ("matrix_shred_document_id") REFERENCES "matrix_shred_document" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_hit" ADD CONSTRAINT "matrix_shred_hit_paragraph_fkey" FOREIGN KEY ("paragraph_id") REFERENCES "matrix_shred_paragraph" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_hit" ADD CONSTRAINT "matrix_shred_hit_term_fkey" FOREIGN KEY ("term_id") REFERENCES "matrix_shred_term" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_paragraph" ADD CONSTRAINT "matrix_shred_paragraph_document_fkey" FOREIGN KEY ("matrix_shred_document_id") REFERENCES "matrix_shred_document" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_term" ADD CONSTRAINT "matrix_shred_term_matrix_shred_fkey" FOREIGN KEY ("matrix_shred_id") REFERENCES "matrix_shred" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred" ADD CONSTRAINT "matrix_shred_contract_fkey" FOREIGN KEY ("contract_id") REFERENCES "contract" ("id");
ALTER TABLE "matrix_shred" ADD CONSTRAINT "matrix_shred_dictionary_fkey" FOREIGN KEY ("dictionary_id") REFERENCES "dictionary" ("id");
ALTER TABLE "matrix_shred" ADD CONSTRAINT "matrix_shred_misc_analysis_fkey" FOREIGN KEY ("misc_analysis_id") REFERENCES "misc_analysis" ("id");
ALTER TABLE "matrix_shred" ADD CONSTRAINT "matrix_shred_opportunity_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id");
ALTER TABLE "matrix_shred" ADD CONSTRAINT "matrix_shred_proposal_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id");
ALTER TABLE "mcp_support_upload_chunk" ADD CONSTRAINT "mcp_support_upload_chunk_token_id_fkey" FOREIGN KEY ("token_id") REFERENCES "mcp_support_token" ("token_id");
ALTER TABLE "opportunity_version" ADD CONSTRAINT "opportunity_version_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id");
ALTER TABLE "organisation_ebuy" ADD CONSTRAINT "organisation_ebuy_workspace_id_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "visi_conversation_turn" ADD CONSTRAINT "visi_conversation_turn_conversation_fkey" FOREIGN KEY ("conversation_id") REFERENCES "visi_conversation" ("id");
ALTER TABLE "visi_conversation" ADD CONSTRAINT "visi_conversation_owner_fkey" FOREIGN KEY ("owner_workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "visi_conversation" ADD CONSTRAINT "visi_conversation_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "visi_pinned_prompt" ADD CONSTRAINT "visi_pinned_prompt_category_id_fkey" FOREIGN KEY ("category_id") REFERENCES "prompt_categories" ("id");
ALTER TABLE "visi_pinned_prompt" ADD CONSTRAINT "visi_pinned_prompt_workspace_user_id_fkey" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "visi_writer_bind_intent" ADD CONSTRAINT "visi_writer_bind_intent_owner_fkey" FOREIGN KEY ("owner_workspace_user_id") REFERENCES "workspace_users" ("id");
ALTER TABLE "visi_writer_bind_intent" ADD CONSTRAINT "visi_writer_bind_intent_workspace_fkey" FOREIGN KEY ("workspace_id") REFERENCES "workspaces" ("id");
ALTER TABLE "collection_documents" ADD CONSTRAINT "fk_collection_documents_rag_document" FOREIGN KEY ("rag_document_id") REFERENCES "rag_document" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred_count" ADD CONSTRAINT "matrix_shred_count_term_fkey" FOREIGN KEY ("term_id") REFERENCES "matrix_shred_term" ("id");
ALTER TABLE "matrix_shred_category_term" ADD CONSTRAINT "matrix_shred_category_term_term_fkey" FOREIGN KEY ("term_id") REFERENCES "matrix_shred_term" ("id");
ALTER TABLE "documents" ADD CONSTRAINT "documents_folder_id_fkey" FOREIGN KEY ("folder_id") REFERENCES "folders" ("id") ON DELETE CASCADE;
ALTER TABLE "folders" ADD CONSTRAINT "folders_parent_id_fkey" FOREIGN KEY ("parent_id") REFERENCES "folders" ("id") ON DELETE CASCADE;
ALTER TABLE "paragraphs" ADD CONSTRAINT "paragraphs_doc_id_fkey" FOREIGN KEY ("doc_id") REFERENCES "documents" ("id") ON DELETE CASCADE;
ALTER TABLE "prompt_category_shares" ADD CONSTRAINT "prompt_category_shares_category_id_fkey" FOREIGN KEY ("category_id") REFERENCES "prompt_categories" ("id") ON DELETE CASCADE;
ALTER TABLE "comment" ADD CONSTRAINT "comment_target_id_fkey" FOREIGN KEY ("target_id") REFERENCES "comment_target" ("id") ON DELETE CASCADE;
ALTER TABLE "comment" ADD CONSTRAINT "comment_parent_id_fkey" FOREIGN KEY ("parent_id") REFERENCES "comment" ("id");
ALTER TABLE "comment_mention" ADD CONSTRAINT "comment_mention_comment_id_fkey" FOREIGN KEY ("comment_id") REFERENCES "comment" ("id") ON DELETE CASCADE;
ALTER TABLE "file_upload_chunk" ADD CONSTRAINT "file_upload_chunk_file_upload_id_fkey" FOREIGN KEY ("file_upload_id") REFERENCES "file_upload" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_details_sam_gov" ADD CONSTRAINT "opportunity_details_sam_gov_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_details_ocds" ADD CONSTRAINT "opportunity_details_ocds_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_details_manual" ADD CONSTRAINT "opportunity_details_manual_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_business_alignment_sam_gov" ADD CONSTRAINT "opportunity_business_alignment_sam_gov_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_business_alignment_ebuy" ADD CONSTRAINT "opportunity_business_alignment_ebuy_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_business_alignment_uk_tender" ADD CONSTRAINT "opportunity_business_alignment_uk_tender_opportunity_id_fkey" FOREIGN KEY ("opportunity_id") REFERENCES "opportunity" ("id") ON DELETE CASCADE;
ALTER TABLE "kanban_gate_response" ADD CONSTRAINT "kanban_gate_response_move_id_fkey" FOREIGN KEY ("move_id") REFERENCES "kanban_stage_move" ("id") ON DELETE CASCADE;
ALTER TABLE "kanban_stage_question" ADD CONSTRAINT "kanban_stage_question_column_id_fkey" FOREIGN KEY ("column_id") REFERENCES "kanban_columns" ("id") ON DELETE CASCADE;


