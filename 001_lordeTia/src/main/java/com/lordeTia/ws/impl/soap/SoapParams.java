/*
 * Builds the three SOAP endpoint suffixes from configuration when it is constructed. It appends
 * the redirect-support and express-transaction parameters when their flags are true, returns one
 * suffix by reference field type, and reports the longest length.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.SncReferenceFieldType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SoapParams {

  public static final String EXPRESS_TRANSACTIONS_PARAMS = "&sysparm_processor=SOAPProcessor.Asynch";
  public static final String REDIRECT_SUPPORT_PARAMS = "&redirectSupported=true";

  private final String doSoap;
  private final String doSoapWithDisplayValues;
  private final String doSoapWithDisplayValuesReplaced;
  private final int length;

  public SoapParams(@Value("${serviceNow.do.soap}") String doSoap,
      @Value("${serviceNow.do.soap.with.dv}") String doSoapWithDisplayValues,
      @Value("${serviceNow.do.soap.with.dv.replaced}") String doSoapWithDisplayValuesReplaced,
      @Value("${serviceNow.redirectSupported}") Boolean redirectSupported,
      @Value("${serviceNow.useExpressTransactions}") Boolean useExpressTransactions) {
    // The same extra suffix goes on all three in fixed order, redirect first: both flags true give
    // "&redirectSupported=true&sysparm_processor=SOAPProcessor.Asynch".
    String extraParams = getExtraDoSoapParams(redirectSupported, useExpressTransactions);
    this.doSoap = doSoap + extraParams;
    this.doSoapWithDisplayValues = doSoapWithDisplayValues + extraParams;
    this.doSoapWithDisplayValuesReplaced = doSoapWithDisplayValuesReplaced + extraParams;
    // The maximum is taken over the finished strings, so the extra parameters count toward it.
    this.length = Math.max(this.doSoap.length(), Math.max(this.doSoapWithDisplayValues.length(),
        this.doSoapWithDisplayValuesReplaced.length()));
  }

  private String getExtraDoSoapParams(Boolean redirectSupported, Boolean useExpressTransactions) {
    String extraParams = "";

    // Both flags are unboxed here, so each property must resolve to true or false.
    if (redirectSupported) {
      extraParams += REDIRECT_SUPPORT_PARAMS;
    }

    if (useExpressTransactions) {
      extraParams += EXPRESS_TRANSACTIONS_PARAMS;
    }

    return extraParams;
  }

  /**
   * BOTH and DISPLAY_VALUES each get their own variant; any other value, null included, gets the
   * plain doSoap string.
   */
  public String get(SncReferenceFieldType referenceFieldType) {
    if (referenceFieldType == SncReferenceFieldType.BOTH) {
      return doSoapWithDisplayValues;
    }
    if (referenceFieldType == SncReferenceFieldType.DISPLAY_VALUES) {
      return doSoapWithDisplayValuesReplaced;
    }
    return doSoap;
  }

  public int getLength() {
    return length;
  }
}
