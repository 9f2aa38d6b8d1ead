/*
 * Wraps the list of advanced configuration entries for a settings response. The list is stored as
 * given, with no copy or null check.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.dto.AdvancedConfigDto;

import java.util.List;

public class GetAdvancedSettingsDto {
  private List<AdvancedConfigDto> advancedSettings;

  public GetAdvancedSettingsDto(List<AdvancedConfigDto> advancedSettings) {
    this.advancedSettings = advancedSettings;
  }

  public List<AdvancedConfigDto> getAdvancedSettings() {
    return advancedSettings;
  }

  public void setAdvancedSettings(List<AdvancedConfigDto> advancedSettings) {
    this.advancedSettings = advancedSettings;
  }
}
