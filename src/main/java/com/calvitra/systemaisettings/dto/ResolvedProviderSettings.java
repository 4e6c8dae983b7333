/*
 * Static checks on whether a resolved settings DTO holds a provider configuration that callers can
 * use, and also name by its model.
 */
package com.calvitra.systemaisettings.dto;

import com.calvitra.systemaisettings.model.AiSettings;

/**
 * Shared gate for resolved AI provider settings consumers.
 */
public final class ResolvedProviderSettings {
	private ResolvedProviderSettings() {}

	public static boolean isUsable(SystemAiSettingsResolvedDto resolved) {
		// Usable requires a framework, settings whose own framework type matches it, and settings
		// that report themselves valid; a null DTO gives false.
		if (resolved == null || resolved.getFramework() == null) {
			return false;
		}
		AiSettings settings = resolved.getSettings();
		return settings != null
				&& settings.getFrameworkType() == resolved.getFramework()
				&& settings.isValid();
	}

	public static boolean isNameable(SystemAiSettingsResolvedDto resolved) {
		if (!isUsable(resolved)) {
			return false;
		}
		String model = resolved.getSettings().getModel();
		return model != null && !model.isBlank();
	}
}
