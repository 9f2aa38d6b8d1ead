/*
 * Wraps the list of configuration entries for a settings response, holding the list exactly as
 * passed.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.dto.ConfigDto;

import java.util.List;

public class GetSettingsDto {
  private List<ConfigDto> settings;

  public GetSettingsDto(List<ConfigDto> settings) {
    this.settings = settings;
  }

  public List<ConfigDto> getSettings() {
    return settings;
  }

  public void setSettings(List<ConfigDto> settings) {
    this.settings = settings;
  }
}
