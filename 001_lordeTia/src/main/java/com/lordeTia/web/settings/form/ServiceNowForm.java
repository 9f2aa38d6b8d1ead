/*
 * Adds nothing to GenericServiceNowForm and only gives the inherited fields their own type name.
 */
package com.lordeTia.web.settings.form;

public class ServiceNowForm extends GenericServiceNowForm {

}
