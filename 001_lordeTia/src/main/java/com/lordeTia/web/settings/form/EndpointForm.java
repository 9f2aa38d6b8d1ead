/*
 * Concrete endpoint form that uses AbstractEndpointForm's fields and behavior as they are.
 */
package com.lordeTia.web.settings.form;

public class EndpointForm extends AbstractEndpointForm {

}
