/*
 * Gives the shared read-replica interceptor the SOAP header and parameter names, each as an
 * Optional that is empty when its property is unset or empty.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.impl.common.ReadReplicaSettingRequestInterceptor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SoapReadReplicaSettingRequestInterceptor extends ReadReplicaSettingRequestInterceptor {
  /**
   * Stays null until its setter runs during injection.
   */
  private Optional<String> headerName;
  private Optional<String> paramName;

  @Override
  protected Optional<String> getHeaderName() { return headerName; }

  @Override
  protected Optional<String> getParamName() { return paramName; }


  /**
   * The trailing colon defaults the property to an empty string, which getOptional turns into
   * Optional.empty.
   */
  @Value("${serviceNow.do.soap.readReplicaHeaderName:}")
  public void setHeaderName(String headerName) { this.headerName = getOptional(headerName); }

  @Value("${serviceNow.do.soap.readReplicaParamName:}")
  public void setParamName(String paramName) { this.paramName = getOptional(paramName); }

  private Optional<String> getOptional(String value) {
    if (value == null || value.isEmpty()) {
      return Optional.empty();
    }

    return Optional.of(value);
  }
}
