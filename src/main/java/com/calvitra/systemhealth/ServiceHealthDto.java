/*
 * The health of one dependency at the time it was checked: status, the dependency's version
 * when it reports one, and a short, sanitised message when it is down.
 */
package com.calvitra.systemhealth;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceHealthDto {

    private ServiceStatus status;
    private OffsetDateTime lastChecked;
    private String version;
    private String message;
}
