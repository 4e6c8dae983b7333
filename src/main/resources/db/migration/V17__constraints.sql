-- Constraints, cascades and defaults that the code's statements rely on (issue 17).

-- Children whose parent the code deletes by itself go with it (J44, J55, J57, J103, J127, J128 and the sweep):
-- a proposal, an acronym or amendment report, a shredding template and its columns, a Visi conversation,
-- a contract's or proposal's matrix shred, a re-analysed paragraph, an OAuth client, a
-- prompt category, an SSE message or run, a workspace member.
ALTER TABLE "proposal_acronym" DROP CONSTRAINT "proposal_acronym_proposal_id_fkey", ADD CONSTRAINT "proposal_acronym_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_acronym" DROP CONSTRAINT "proposal_acronym_amendment_report_id_fkey", ADD CONSTRAINT "proposal_acronym_amendment_report_id_fkey" FOREIGN KEY ("acronym_report_id") REFERENCES "acronym_report" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_amendment" DROP CONSTRAINT "proposal_amendment_proposal_id_fkey", ADD CONSTRAINT "proposal_amendment_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_amendment" DROP CONSTRAINT "proposal_amendment_amendment_report_id_fkey", ADD CONSTRAINT "proposal_amendment_amendment_report_id_fkey" FOREIGN KEY ("amendment_report_id") REFERENCES "amendment_report" ("id") ON DELETE CASCADE;
ALTER TABLE "opportunity_amendment" DROP CONSTRAINT "opportunity_amendment_amendment_report_id_fkey", ADD CONSTRAINT "opportunity_amendment_amendment_report_id_fkey" FOREIGN KEY ("amendment_report_id") REFERENCES "amendment_report" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_details_ebuy" DROP CONSTRAINT "proposal_details_ebuy_proposal_id_fkey", ADD CONSTRAINT "proposal_details_ebuy_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_details_manual" DROP CONSTRAINT "proposal_details_manual_proposal_id_fkey", ADD CONSTRAINT "proposal_details_manual_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_details_ocds" DROP CONSTRAINT "proposal_details_ocds_proposal_id_fkey", ADD CONSTRAINT "proposal_details_ocds_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_details_sam_gov" DROP CONSTRAINT "proposal_details_sam_gov_fk", ADD CONSTRAINT "proposal_details_sam_gov_fk" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_docs" DROP CONSTRAINT "proposal_docs_proposal_id_fkey", ADD CONSTRAINT "proposal_docs_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "proposal_kanban_position" DROP CONSTRAINT "proposal_kanban_position_proposal_id_fkey", ADD CONSTRAINT "proposal_kanban_position_proposal_id_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred" DROP CONSTRAINT "matrix_shred_proposal_fkey", ADD CONSTRAINT "matrix_shred_proposal_fkey" FOREIGN KEY ("proposal_id") REFERENCES "proposal" ("id") ON DELETE CASCADE;
ALTER TABLE "matrix_shred" DROP CONSTRAINT "matrix_shred_contract_fkey", ADD CONSTRAINT "matrix_shred_contract_fkey" FOREIGN KEY ("contract_id") REFERENCES "contract" ("id") ON DELETE CASCADE;
ALTER TABLE "comment_target" DROP CONSTRAINT "comment_target_matrix_shred_fk", ADD CONSTRAINT "comment_target_matrix_shred_fk" FOREIGN KEY ("matrix_shred_id") REFERENCES "matrix_shred" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_template_groups" DROP CONSTRAINT "shredding_template_groups_template_fkey", ADD CONSTRAINT "shredding_template_groups_template_fkey" FOREIGN KEY ("template_id") REFERENCES "shredding_templates" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_template_columns" DROP CONSTRAINT "shredding_template_columns_template_fkey", ADD CONSTRAINT "shredding_template_columns_template_fkey" FOREIGN KEY ("template_id") REFERENCES "shredding_templates" ("id") ON DELETE CASCADE;
ALTER TABLE "shredding_template_column_values" DROP CONSTRAINT "shredding_template_column_values_column_fkey", ADD CONSTRAINT "shredding_template_column_values_column_fkey" FOREIGN KEY ("column_id") REFERENCES "shredding_template_columns" ("id") ON DELETE CASCADE;
ALTER TABLE "visi_conversation_turn" DROP CONSTRAINT "visi_conversation_turn_conversation_fkey", ADD CONSTRAINT "visi_conversation_turn_conversation_fkey" FOREIGN KEY ("conversation_id") REFERENCES "visi_conversation" ("id") ON DELETE CASCADE;
ALTER TABLE "ta_contract_hits" DROP CONSTRAINT "fk_ta_contract_hits_contract_paragraph", ADD CONSTRAINT "fk_ta_contract_hits_contract_paragraph" FOREIGN KEY ("contract_paragraph_id") REFERENCES "nextgen_document_paragraph" ("id") ON DELETE CASCADE;
ALTER TABLE "oauth2_authorization_consent" DROP CONSTRAINT "fk_oauth2_authorization_consent_client", ADD CONSTRAINT "fk_oauth2_authorization_consent_client" FOREIGN KEY ("registered_client_id") REFERENCES "oauth2_registered_client" ("id") ON DELETE CASCADE;
ALTER TABLE "visi_pinned_prompt" DROP CONSTRAINT "visi_pinned_prompt_category_id_fkey", ADD CONSTRAINT "visi_pinned_prompt_category_id_fkey" FOREIGN KEY ("category_id") REFERENCES "prompt_categories" ("id") ON DELETE CASCADE;
ALTER TABLE "sse_message_acknowledgments" DROP CONSTRAINT "sse_message_acknowledgments_message_id_fkey", ADD CONSTRAINT "sse_message_acknowledgments_message_id_fkey" FOREIGN KEY ("message_id") REFERENCES "sse_messages" ("message_id") ON DELETE CASCADE;
ALTER TABLE "sse_run_audience" DROP CONSTRAINT "sse_run_audience_run_id_fkey", ADD CONSTRAINT "sse_run_audience_run_id_fkey" FOREIGN KEY ("run_id") REFERENCES "sse_run" ("run_id") ON DELETE CASCADE;
ALTER TABLE "sse_subscription" DROP CONSTRAINT "sse_subscription_run_id_fkey", ADD CONSTRAINT "sse_subscription_run_id_fkey" FOREIGN KEY ("run_id") REFERENCES "sse_run" ("run_id") ON DELETE CASCADE;
ALTER TABLE "visi_conversation" DROP CONSTRAINT "visi_conversation_owner_fkey", ADD CONSTRAINT "visi_conversation_owner_fkey" FOREIGN KEY ("owner_workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;
ALTER TABLE "visi_pinned_prompt" DROP CONSTRAINT "visi_pinned_prompt_workspace_user_id_fkey", ADD CONSTRAINT "visi_pinned_prompt_workspace_user_id_fkey" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;
ALTER TABLE "visi_writer_bind_intent" DROP CONSTRAINT "visi_writer_bind_intent_owner_fkey", ADD CONSTRAINT "visi_writer_bind_intent_owner_fkey" FOREIGN KEY ("owner_workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;
ALTER TABLE "collection_editor" DROP CONSTRAINT "collection_editor_workspace_user_id_fkey", ADD CONSTRAINT "collection_editor_workspace_user_id_fkey" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;
ALTER TABLE "misc_analysis_owners" DROP CONSTRAINT "fk_misc_owners_user", ADD CONSTRAINT "fk_misc_owners_user" FOREIGN KEY ("workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE CASCADE;

-- References the code keeps when their target goes: a template column whose group a layout save sweeps
-- before re-pointing it, a shred column or group duplicated from a removed one (ShredColumnChangeApplier
-- makes such copies roots), who created or last changed a row.
ALTER TABLE "shredding_template_columns" DROP CONSTRAINT "shredding_template_columns_group_fkey", ADD CONSTRAINT "shredding_template_columns_group_fkey" FOREIGN KEY ("group_id") REFERENCES "shredding_template_groups" ("id") ON DELETE SET NULL;
ALTER TABLE "shredding_report_column" DROP CONSTRAINT "shredding_report_column_duplicated_from_fkey", ADD CONSTRAINT "shredding_report_column_duplicated_from_fkey" FOREIGN KEY ("duplicated_from_id") REFERENCES "shredding_report_column" ("id") ON DELETE SET NULL;
ALTER TABLE "shredding_report_group" DROP CONSTRAINT "shredding_report_group_duplicated_from_fkey", ADD CONSTRAINT "shredding_report_group_duplicated_from_fkey" FOREIGN KEY ("duplicated_from_id") REFERENCES "shredding_report_group" ("id") ON DELETE SET NULL;
ALTER TABLE "collection" DROP CONSTRAINT "collection_created_by_fk", ADD CONSTRAINT "collection_created_by_fk" FOREIGN KEY ("created_by_workspace_user_id") REFERENCES "workspace_users" ("id") ON DELETE SET NULL;
ALTER TABLE "collection" DROP CONSTRAINT "collection_last_updated_by_fk", ADD CONSTRAINT "collection_last_updated_by_fk" FOREIGN KEY ("last_updated_by") REFERENCES "workspace_users" ("id") ON DELETE SET NULL;
ALTER TABLE "collection_editor" DROP CONSTRAINT "collection_editor_added_by_fkey", ADD CONSTRAINT "collection_editor_added_by_fkey" FOREIGN KEY ("added_by") REFERENCES "workspace_users" ("id") ON DELETE SET NULL;
ALTER TABLE "notification_settings" DROP CONSTRAINT "notification_settings_updated_by_fkey", ADD CONSTRAINT "notification_settings_updated_by_fkey" FOREIGN KEY ("updated_by") REFERENCES "workspace_users" ("id") ON DELETE SET NULL;
ALTER TABLE "ta_analyses" DROP CONSTRAINT "fk_ta_analysis_created_by", ADD CONSTRAINT "fk_ta_analysis_created_by" FOREIGN KEY ("created_by") REFERENCES "users" ("user_name") ON DELETE SET NULL;

-- The unique keys that ON CONFLICT names (J106, J144, SharePoint site policies).
ALTER TABLE "proofing_check_overrides" ADD CONSTRAINT "proofing_check_overrides_style_guide_id_check_id_key" UNIQUE ("style_guide_id", "check_id");
ALTER TABLE "sse_message_acknowledgments" ADD CONSTRAINT "sse_message_acknowledgments_message_id_connection_id_key" UNIQUE ("message_id", "connection_id");
ALTER TABLE "sharepoint_site_policies" ADD CONSTRAINT "sharepoint_site_policies_scope_key_key" UNIQUE ("scope_key");

-- Queue rows and status rows saved without their times are stamped when written (J96, J97): the generated
-- DAO leaves a null in a NOT NULL column with a default to the database.
UPDATE "document_queue" SET "creation_date" = now() WHERE "creation_date" IS NULL;
ALTER TABLE "document_queue" ALTER COLUMN "creation_date" SET NOT NULL;
ALTER TABLE "document_queue_status" ALTER COLUMN "status_timestamp" SET DEFAULT now();
