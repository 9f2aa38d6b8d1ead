/*
 * Holds the list of mirror database entries for a get response. The no-argument constructor and
 * the setter let Jackson also build it from JSON.
 */
package com.lordeTia.web.api.dto;

import java.util.List;

public class MirrorDbGetResponseDto {
    private List<MirrorDbDto> databases;

    public MirrorDbGetResponseDto(){}

    public MirrorDbGetResponseDto(List<MirrorDbDto> databases) {
        this.databases = databases;
    }

    public List<MirrorDbDto> getDatabases() {
        return databases;
    }

    public void setDatabases(List<MirrorDbDto> databases) {
        this.databases = databases;
    }
}
