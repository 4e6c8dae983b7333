/*
 * Enumerates the sources a document edit can come from.
 */
package com.calvitra.nextgen.domain.enums;

public enum DocumentEditorSourceEnum {
	LOCAL,
	SHAREPOINT,
	VT_EDITOR,
	ADDIN,
	MCP
}
